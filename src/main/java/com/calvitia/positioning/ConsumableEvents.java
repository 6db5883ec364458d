/*
 * One-shot wrappers for values delivered to observers: get hands the payload out once and
 * afterwards returns null, or false for EmptyEvent, while peek reads the state without consuming
 * it.
 */
package com.calvitia.positioning;

public class ConsumableEvents {

    private ConsumableEvents() {
        // no instance
    }

    public static class Event<T> {
        private boolean consumed = false;
        private final T data;

        public Event(T data) {
            this.data = data;
        }

        public T get() {
            // A null payload also reads as null, so callers cannot tell a consumed event from one
            // that carries null.
            if (!consumed) {
                consumed = true;
                return data;
            } else {
                return null;
            }
        }

        public T peek() {
            if (!consumed) {
                return data;
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return "Event{" +
                    "data=" + data +
                    ", consumed=" + consumed +
                    '}';
        }
    }

    public static class EmptyEvent {
        private boolean consumed = false;

        public boolean get() {
            if (!consumed) {
                consumed = true;
                return true;
            } else {
                return false;
            }
        }
        /**
         * Returns true until get has been called once; peek itself never changes that.
         */
        public boolean peek() {
            return !consumed;
        }

        @Override
        public String toString() {
            return "EmptyEvent{" +
                    "consumed=" + consumed +
                    '}';
        }
    }
}
