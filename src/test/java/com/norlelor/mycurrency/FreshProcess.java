/*
 * A Robolectric lifecycle plugin that runs before each test's Application is created and uses
 * reflection to reset the static singletons of WorkManager, App Startup, the lifecycle dispatcher
 * and ProcessLifecycleOwner. After the reset, the new application's initialisers and lifecycle
 * callbacks run as on a first launch instead of reusing objects tied to an earlier test's
 * application.
 */
package com.norlelor.mycurrency;

import android.os.Handler;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On Android each start is a new process; under Robolectric the tests share one, and the statics of
 * AndroidX's process-wide singletons outlive a test's application. Before each test's application
 * is created, this gives them the state of a new process. Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            // Both the delegate and the default instance are cleared so that the next getInstance
            // builds WorkManager again for the new application.
            WorkManagerImpl.setDelegate(null);
            set(WorkManagerImpl.class, null, "sDefaultInstance", null);
            set(AppInitializer.class, null, "sInstance", null);
            set(Class.forName("androidx.lifecycle.LifecycleDispatcher"), null, "sInitialized", new AtomicBoolean(false));

            // The singleton object itself is kept, and only its fields are reset below; the cast
            // is needed because get() is declared to return LifecycleOwner.
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            Handler handler = (Handler) get(owner, "mHandler");
            // The handler is null if the owner was never attached; otherwise a delayed pause left
            // over from the previous test is removed so it cannot fire into the new registry.
            if (handler != null) {
                handler.removeCallbacks((Runnable) get(owner, "mDelayedPauseRunnable"));
            }
            set(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
            set(ProcessLifecycleOwner.class, owner, "mStopSent", true);
            set(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the setup loudly instead of leaving stale state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads only fields declared on ProcessLifecycleOwner itself.
     */
    private static Object get(ProcessLifecycleOwner owner, String name) throws ReflectiveOperationException {
        Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A null target sets a static field; otherwise the field of the given object is set.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
