package com.pingan.pad.skyeye.data;

import android.os.Bundle;

/**
 * The network thread returns the response to each of
 * the message owners.
 */
public final class ResponseMessage {

    public Bundle extras              = new Bundle();
    public Object tag                 = null;
    public int    code                = 0;

}
