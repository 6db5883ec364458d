package com.calvitia.ui;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecyle-aware observable that sends only new updates after subscription.
 *
 * <p>This LiveData only calls the observable if there's an explicit call to setValue() or call().
 *
 * <p>Note that only one observer is going to be notified of changes.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    public static final String TAG = "SingleLiveEvent";

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(@NonNull final LifecycleOwner owner, @NonNull final Observer<? super T> observer) {

        // Observe the internal MutableLiveData
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable final T t) {
                // compareAndSet clears the flag on the first delivery. Only one wrapped observer
                // gets each value, and a new subscriber never gets the stale one.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable final T t) {
        // Must be set before super.setValue, which dispatches to active observers right away.
        // Otherwise they would see pending as false.
        pending.set(true);
        super.setValue(t);
    }

    public void call() {
        // Fires the event with no payload; observers receive null.
        setValue(null);
    }
}
