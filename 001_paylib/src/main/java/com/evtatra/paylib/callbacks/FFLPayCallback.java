/*
 * Receives a payment's outcome as a result code and a message.
 */
package com.evtatra.paylib.callbacks;

public interface FFLPayCallback {
    void onPayResuilt(int result, String msg);
}
