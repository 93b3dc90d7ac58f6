package com.geetest.gt3unbindsdk;

/**
 * Texts the dialogs show for their own errors. The bind dialog shows getOvertime() for the codes
 * "202" and "204" (the page or a request did not answer in time).
 */
public class Gt3GeetestTestMsg {
    private static final String OVERTIME = "网络不给力，请稍后重试";

    public String getOvertime() {
        return OVERTIME;
    }
}
