/*
 * Reports the outcome of sending an event through success, failure and a completion notice.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AvsSendEventCallback {
   public void success();
   public void failure();
   public void complete();
}
