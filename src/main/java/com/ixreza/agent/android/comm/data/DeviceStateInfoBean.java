/*
 * Gson names each field by its short SerializedName key. Usage and free amounts are floats,
 * battery and orientation are ints, and the switch states are booleans.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * One device state snapshot ("ds" values): CPU in percent, memory and storage in MB.
 */
public class DeviceStateInfoBean {
    @SerializedName("ac")
    public float mAppUsedCpu;

    @SerializedName("sc")
    public float mSystemUsedCpu;

    @SerializedName("ame")
    public float mAppUsedMemory;

    @SerializedName("sa")
    public float mSystemUsableMemory;

    @SerializedName("sas")
    public float mUsableStorage;

    @SerializedName("sab")
    public int mBattery;

    @SerializedName("ot")
    public int mOrientation;

    @SerializedName("io")
    public boolean mOrientationLockOpen;

    @SerializedName("ib")
    public boolean mBluetoothOpen;

    @SerializedName("igo")
    public boolean mGpsIsOpen;
}
