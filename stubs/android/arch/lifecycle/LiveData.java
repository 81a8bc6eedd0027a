/*
 * Stand-in for android.arch.lifecycle 1.1.1 (livedata/viewmodel), which android.support 28
 * needs and no registry serves here: only the members that support 28 calls, written from
 * those calls. See README.md, "stubs/".
 */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/** A value that the observers of active owners (STARTED or later) are told of, on the main thread. */
public abstract class LiveData<T> {

    private final Map<Observer<? super T>, LifecycleOwner> observers = new LinkedHashMap<Observer<? super T>, LifecycleOwner>();
    private T value;
    private int activeCount;

    public void observe(final LifecycleOwner owner, final Observer<? super T> observer) {
        // Any repeat observer is ignored; the library throws IllegalArgumentException if its owner
        // differs.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, owner);
        owner.getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeObserver(observer);
                    source.getLifecycle().removeObserver(this);
                } else if (event == Lifecycle.Event.ON_START) {
                    activeChanged(1);
                    if (observers.containsKey(observer)) {
                        // Runs on each start, even if no value was ever set; the library delivers
                        // only a value the observer has not yet seen.
                        observer.onChanged(value);
                    }
                } else if (event == Lifecycle.Event.ON_STOP) {
                    activeChanged(-1);
                }
            }
        });
    }

    public void removeObserver(Observer<? super T> observer) {
        LifecycleOwner owner = observers.remove(observer);
        if (owner != null && isActive(owner)) {
            activeChanged(-1);
        }
    }

    public T getValue() {
        return value;
    }

    /**
     * No main-thread check here, unlike the library.
     */
    protected void setValue(T value) {
        this.value = value;
        for (Map.Entry<Observer<? super T>, LifecycleOwner> entry : new LinkedHashMap<Observer<? super T>, LifecycleOwner>(observers).entrySet()) {
            if (isActive(entry.getValue())) {
                entry.getKey().onChanged(value);
            }
        }
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    private static boolean isActive(LifecycleOwner owner) {
        return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    private void activeChanged(int change) {
        activeCount += change;
        if (change > 0 && activeCount == 1) {
            onActive();
        } else if (change < 0 && activeCount == 0) {
            onInactive();
        }
    }
}
