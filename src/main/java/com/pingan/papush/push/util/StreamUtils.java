/*
 * Closes input and output streams while ignoring a null stream and any failure of close.
 */
package com.pingan.papush.push.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void closeStream(InputStream is) {
        if(is != null){
            try {
                // An IOException from close is swallowed, so callers can use this in cleanup paths
                // without their own handling.
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeStream(OutputStream os) {
        if(os != null){
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }
}
