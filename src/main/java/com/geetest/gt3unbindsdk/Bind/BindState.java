/*
 * Keeps one enabled flag in a static field, shared by every instance.
 */
package com.geetest.gt3unbindsdk.Bind;

public class BindState {
    private static boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
