/*
 * Holds one WebView load failure and flattens it into a Parcel field by field.
 * WebViewErrorReporter turns it into a WebView network result. The short constructor is for
 * failures without a response: it leaves the response header and MIME type empty and the response
 * header size at 0. Whatever is passed as the message or the request header ends up in
 * errorMessage.
 */
package com.ixreza.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A failed load in a WebView: the URL, the error or HTTP status code, the request headers (with the
 * view's addresses) as errorMessage, and for HTTP errors the response headers and MIME type.
 */
public class WebViewErrorEvent implements Parcelable {
    public final String url;
    public final int code;
    public final String errorMessage;
    public final int requestHeaderSize;
    public final String responseHeader;
    public final int responseHeaderSize;
    public final String mimeType;

    public WebViewErrorEvent(String url, int code, String message, int requestHeaderSize) {
        this(url, code, message, requestHeaderSize, "", 0, "");
    }

    public WebViewErrorEvent(String url, int code, String requestHeader, int requestHeaderSize,
                             String responseHeader, int responseHeaderSize, String mimeType) {
        this.url = url;
        this.code = code;
        // The requestHeader argument is stored as errorMessage, and the reporter copies this field
        // into the result's request header.
        this.errorMessage = requestHeader;
        this.requestHeaderSize = requestHeaderSize;
        this.responseHeader = responseHeader;
        this.responseHeaderSize = responseHeaderSize;
        this.mimeType = mimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are positional, so createFromParcel must read these seven fields in this
        // same order and type, or every later field shifts.
        dest.writeString(url);
        dest.writeInt(code);
        dest.writeString(errorMessage);
        dest.writeInt(requestHeaderSize);
        dest.writeString(responseHeader);
        dest.writeInt(responseHeaderSize);
        dest.writeString(mimeType);
    }

    public static final Creator<WebViewErrorEvent> CREATOR = new Creator<WebViewErrorEvent>() {
        @Override
        public WebViewErrorEvent createFromParcel(Parcel in) {
            return new WebViewErrorEvent(in.readString(), in.readInt(), in.readString(), in.readInt(),
                    in.readString(), in.readInt(), in.readString());
        }

        @Override
        public WebViewErrorEvent[] newArray(int size) {
            return new WebViewErrorEvent[size];
        }
    };
}
