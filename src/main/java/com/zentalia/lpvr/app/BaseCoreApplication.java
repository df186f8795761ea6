/*
 * Keeps a static handle to the running application. It turns activity lifecycle callbacks into
 * app-wide foreground and background signals by counting started activities. The platform delivers
 * these callbacks on the main thread, so the counter needs no locking.
 */
package com.zentalia.lpvr.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zentalia.lpvr.lpvrlistener.AppStateListener;

/**
 * The SDK's application: reachable as mInstance, and tells its AppStateListener when the app comes
 * to the foreground (first activity started) and goes to the background (last activity stopped).
 */
public class BaseCoreApplication extends Application {
    /**
     * Set in onCreate, so it stays null until the platform has created the application.
     */
    public static BaseCoreApplication mInstance;
    private AppStateListener appStateListener;
    /**
     * Started activities minus stopped ones. When activity A opens B, B starts before A stops, so
     * the count goes 1, 2, 1 and no background is reported.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the count from before this activity, so only the
                // step from 0 to 1 reports foreground. The count advances even with no listener,
                // so a listener set later starts from the right count.
                if (startedActivities++ == 0 && appStateListener != null) {
                    appStateListener.onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0 && appStateListener != null) {
                    appStateListener.onBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * A listener set late hears only later changes; the current state is not replayed to it.
     */
    public void setAppStateListener(AppStateListener appStateListener) {
        this.appStateListener = appStateListener;
    }
}
