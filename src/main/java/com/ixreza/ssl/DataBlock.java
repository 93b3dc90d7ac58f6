package com.ixreza.ssl;

public final class DataBlock {
    public int type;
    public byte[] data;

    /**
     * The array is stored as given, so later changes show through.
     */
    public DataBlock(TransportHandler owner, int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
