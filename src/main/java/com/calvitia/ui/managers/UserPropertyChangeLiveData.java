/*
 * Publishes the user's indoor or outdoor state as a single process-wide LiveData, emitting only
 * when the state actually changes. goInside and goOutdoor compare a proposed transition with
 * currentTransition and post only on a difference; transitions compare by value, so the same
 * indoor level is not re-sent. postValue lets these run from any thread.
 */
package com.calvitia.ui.managers;

import androidx.lifecycle.LiveData;

import java.util.Objects;

public class UserPropertyChangeLiveData extends LiveData<UserPropertyChangeLiveData.Transition> {

    interface Transition { }

    private static UserPropertyChangeLiveData instance;

    private UserPropertyChangeLiveData() {
    }

    public static synchronized UserPropertyChangeLiveData getInstance() {
        if (instance == null) {
            instance = new UserPropertyChangeLiveData();
        }
        return instance;
    }


    /**
     * Starts outdoors without posting a value, so observers get nothing until the first real
     * change.
     */
    public Transition currentTransition = new TransitionOutside();

    public void goInside(int level) {
        Transition proposedTransition = new TransitionInside(level);
        // For example, goInside(2) twice posts once, and a later goInside(3) posts again because
        // the levels differ.
        if (currentTransition.equals(proposedTransition)) {
            return;
        }

        currentTransition = proposedTransition;
        // postValue hands delivery to the main thread; several posts before it runs reach
        // observers only as the last one.
        postValue(proposedTransition);
    }

    public void goOutdoor() {
        if (currentTransition instanceof TransitionOutside) {
            return;
        }

        currentTransition = new TransitionOutside();
        postValue(currentTransition);
    }



    public static class TransitionInside implements Transition {
        int level;

        public TransitionInside(int level) {
            this.level = level;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TransitionInside)) return false;
            TransitionInside that = (TransitionInside) o;
            return level == that.level;
        }

        @Override
        public int hashCode() {
            return Objects.hash(level);
        }
    }

    public static class TransitionOutside implements Transition {
        @Override
        public boolean equals(Object o) {
            return o instanceof TransitionOutside;
        }
    }
}
