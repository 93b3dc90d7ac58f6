// Stand-in for the RTC SDK's error code (com.pingan.pfmcbase, not available): the agent's hook
// reads getCode().
package com.pingan.pfmcbase.state;

public class PFMCErrCode {
    private final int code;

    public PFMCErrCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
