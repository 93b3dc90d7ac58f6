// Stand-in for the RTC SDK's hang-up code (com.pingan.pfmcwebrtclib, not available): the agent's
// hook reads getCode().
package com.pingan.pfmcwebrtclib.engine;

public class HangupCode {
    private final int code;

    public HangupCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
