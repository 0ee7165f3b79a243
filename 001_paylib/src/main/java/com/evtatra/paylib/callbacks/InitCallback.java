/*
 * Single-method callback interface used to signal that initialization has finished.
 */
package com.evtatra.paylib.callbacks;

public interface InitCallback {
    void onFinishInit();
}
