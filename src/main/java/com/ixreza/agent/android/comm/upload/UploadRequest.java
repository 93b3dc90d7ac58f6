/*
 * Holds one upload's key, target URL and body bytes. The array is stored and returned as is, so
 * changes made by the caller show through, and a null body reports a length of 0.
 */
package com.ixreza.agent.android.comm.upload;

public class UploadRequest {
    private String key;
    private String url;
    private byte[] body;

    public UploadRequest(String key, String url, byte[] body) {
        this.key = key;
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public byte[] getBody() {
        return body;
    }

    public int getBodyLength() {
        if (body == null) {
            return 0;
        } else {
            return body.length;
        }
    }
}
