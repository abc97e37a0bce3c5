// Stand-in for android.arch.lifecycle.ProcessLifecycleOwner (Android Architecture Components).
package android.arch.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

/**
 * The lifecycle of the whole app: started while any activity is started, resumed while any is
 * resumed.
 */
public class ProcessLifecycleOwner implements LifecycleOwner {

    private static final ProcessLifecycleOwner sInstance = new ProcessLifecycleOwner();

    private LifecycleRegistry mRegistry = new LifecycleRegistry(this);

    private int mStartedCounter;

    private int mResumedCounter;

    private Application mApp;

    // Follows the running app, attached on first use.
    public static LifecycleOwner get() {
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            sInstance.attach(app);
        }
        return sInstance;
    }

    // Each app that is created starts a fresh process lifecycle.
    private void attach(Application app) {
        if (app == mApp) {
            return;
        }
        mApp = app;
        mRegistry = new LifecycleRegistry(this);
        mStartedCounter = 0;
        mResumedCounter = 0;
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (++mStartedCounter == 1) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (++mResumedCounter == 1) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The library waits 700 ms after the last activity pauses or stops before sending
                // ON_PAUSE or ON_STOP, so that an activity recreated by a configuration change
                // sends neither; this stub sends them at once.
                if (--mResumedCounter == 0) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--mStartedCounter == 0) {
                    mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public Lifecycle getLifecycle() {
        return mRegistry;
    }
}
