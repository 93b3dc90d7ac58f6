/*
 * Wraps one script error's JSON string unchanged so it can travel as a Parcelable.
 * WebViewErrorReporter parses it only when it reports the error, and drops the event if the parse
 * gives no bean.
 */
package com.ixreza.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A script error as the injected script reports it (JSON).
 */
public class JsErrorEvent implements Parcelable {
    public final String json;

    public JsErrorEvent(String json) {
        this.json = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string is the only field written, so createFromParcel reads exactly one string back.
        dest.writeString(json);
    }

    public static final Creator<JsErrorEvent> CREATOR = new Creator<JsErrorEvent>() {
        @Override
        public JsErrorEvent createFromParcel(Parcel in) {
            return new JsErrorEvent(in.readString());
        }

        @Override
        public JsErrorEvent[] newArray(int size) {
            return new JsErrorEvent[size];
        }
    };
}
