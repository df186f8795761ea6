/*
 * Two callbacks without arguments that bracket one period of SCO capture.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Told when the headset's SCO audio link is up for capture, and when it has closed.
 */
public interface HfpLintener {
    void onHfpStart();

    void onHfpStop();
}
