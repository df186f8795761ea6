/*
 * Has a single method, so a lambda can implement it; the call carries no detail.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Told when the wake word has been detected.
 */
public interface TrulyHandsfreeLintener {
    void onRecognize();
}
