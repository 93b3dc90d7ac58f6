/*
 * Receives the result of a customer push-setting request, either success or error.
 */
package com.pingan.papush.push.net;

public interface CustomerPushSetCallback {

    void customerPushSetSuccess(String response);

    void customerPushSetError(int errorCode, String error);
}
