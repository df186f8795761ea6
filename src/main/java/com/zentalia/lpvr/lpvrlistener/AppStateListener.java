/*
 * Paired callbacks without arguments; each app-wide transition calls one of them, not one per
 * activity.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Told when the app's first activity starts and when its last one stops.
 */
public interface AppStateListener {
    void onForeground();

    void onBackground();
}
