/*
 * Holds one script error as Gson reads or writes it under short keys: page address, message,
 * source file, line, column and stack.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A script error in a web page ("jserror").
 */
public class WebViewErrorBean {
    @SerializedName("u")
    public String mUrl;

    @SerializedName("m")
    public String mMessage;

    @SerializedName("f")
    public String mFile;

    @SerializedName("l")
    public int mLine;

    @SerializedName("c")
    public int mColumn;

    @SerializedName("s")
    public String mStack;
}
