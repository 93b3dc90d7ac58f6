/*
 * Carries one page's JSON with the view name and URL the bridge gave it. WebViewErrorReporter
 * parses the JSON and then sets the bean's URL and view name from these two fields.
 */
package com.ixreza.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page's data as the injected script returns it (JSON), with the page's URL and view name.
 */
public class WebViewPage implements Parcelable {
    public final String viewName;
    public final String url;
    public final String json;

    public WebViewPage(String viewName, String url, String json) {
        this.viewName = viewName;
        this.url = url;
        this.json = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as three strings in field order; createFromParcel passes them back to the
        // constructor in that same order, which the parameter order must match.
        dest.writeString(viewName);
        dest.writeString(url);
        dest.writeString(json);
    }

    public static final Creator<WebViewPage> CREATOR = new Creator<WebViewPage>() {
        @Override
        public WebViewPage createFromParcel(Parcel in) {
            return new WebViewPage(in.readString(), in.readString(), in.readString());
        }

        @Override
        public WebViewPage[] newArray(int size) {
            return new WebViewPage[size];
        }
    };
}
