/*
 * Mutable holder pairing an integer status with a byte payload, both set once by the constructor.
 */
package com.ixreza.ssl;

public final class DataBlock {
    public int status;
    public byte[] data;

    public DataBlock(TransportHandler owner, int status, byte[] data) {
        this.status = status;
        this.data = data;
    }
}
