/*
 * HttpRequest.execute calls requestSuccess on status 200; any other status, or -1 on an exception,
 * goes to requestError.
 */
package com.pingan.papush.push.net;

public interface HttpCallback {

    void requestSuccess(String data);

    void requestError(int errorCode, Exception e);
}
