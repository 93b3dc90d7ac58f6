/*
 * A process-wide switch and counter that decide whether test data should be made. The switch is
 * read once from the make_data_open property in the ixreza_make_data.properties asset, and callers
 * raise and lower the counter.
 */
package com.ixreza.agent.android.comm.upload;

import com.ixreza.agent.android.util.DataSender;

import java.io.InputStream;
import java.util.Properties;

public class DataMakerTest {
    private int repeatCount = 0;
    private boolean makeDataOpen = false;

    /**
     * Runs on the first getInstance call, so DataSender's context must be available by then. A
     * missing asset, a missing key or any value other than true (case ignored) leaves the switch
     * false.
     */
    private DataMakerTest() {
        try (InputStream in = DataSender.getContext().getAssets().open("ixreza_make_data.properties")) {
            Properties prop = new Properties();
            prop.load(in);
            makeDataOpen = Boolean.parseBoolean(prop.getProperty("make_data_open"));
        } catch (Exception e) {

        }
    }

    public static DataMakerTest getInstance() {
        return Holder.INSTANCE;
    }


    public void setRepeatCount(int repeatCount) {
        if (repeatCount < 0) return;
        this.repeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void resetRepeatCount() {
        this.repeatCount = 0;
    }

    /**
     * Always returns true. A count of 0 becomes 1, and a count of 3 becomes 4.
     */
    public boolean increaseSelf() {
        if (repeatCount <= 0) {
            repeatCount = 1;
        } else {
            repeatCount++;
        }
        return true;
    }

    /**
     * Returns false only when the count was already 0, and leaves it at 0. For example, 1 becomes
     * 0 and returns true, and the next call returns false.
     */
    public boolean reduceSelf() {
        repeatCount--;
        if (repeatCount < 0) {
            repeatCount = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * The counter methods never leave the count negative. So this is true exactly when the switch
     * is on and at least one repeat remains.
     */
    public boolean needMakeData() {
        if (makeDataOpen && repeatCount != 0) {
            return true;
        } else {
            return false;
        }
    }

    // 单例实现：
    private static class Holder {
        private static final DataMakerTest INSTANCE = new DataMakerTest();
    }
}
