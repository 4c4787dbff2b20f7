// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process), which is served only
// as an AAR: the app process's lifecycle. It registers activity callbacks on the Application when
// first got (again when the Application changes, as it does from test to test under Robolectric),
// moves to STARTED as the first activity starts and back to CREATED as the last one stops, and
// dispatches ON_START/ON_STOP to its observers at once (the real one waits 700 ms before ON_STOP).
// Observers are adapted by lifecycle-common's Lifecycling, so @OnLifecycleEvent methods are called.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner OWNER = new ProcessLifecycleOwner();
    private static Application application;

    private final ProcessLifecycle lifecycle = new ProcessLifecycle();
    private int started;

    public static ProcessLifecycleOwner get() {
        Application app = ActivityThread.currentApplication();
        synchronized (OWNER) {
            if (app != null && app != application) {
                application = app;
                OWNER.started = 0;
                app.registerActivityLifecycleCallbacks(OWNER.new Callbacks());
            }
        }
        return OWNER;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private final class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity activity) {
            if (started++ == 0) lifecycle.dispatch(Lifecycle.Event.ON_START);
        }
        @Override public void onActivityStopped(Activity activity) {
            if (started > 0 && --started == 0) lifecycle.dispatch(Lifecycle.Event.ON_STOP);
        }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    /** A minimal lifecycle (LifecycleRegistry lives in lifecycle-runtime, an AAR), main thread only. */
    private final class ProcessLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private State state = State.CREATED;

        @Override public void addObserver(LifecycleObserver observer) {
            if (observers.containsKey(observer)) return;
            LifecycleEventObserver adapted = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, adapted);
            // Brought up to the current state, as LifecycleRegistry does.
            adapted.onStateChanged(ProcessLifecycleOwner.this, Event.ON_CREATE);
            if (state == State.STARTED) adapted.onStateChanged(ProcessLifecycleOwner.this, Event.ON_START);
        }

        @Override public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override public State getCurrentState() {
            return state;
        }

        void dispatch(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(observers.values())) {
                observer.onStateChanged(ProcessLifecycleOwner.this, event);
            }
        }
    }
}
