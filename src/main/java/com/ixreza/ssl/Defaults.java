package com.ixreza.ssl;

// Holder for the shared handler instance.
final class Defaults {
    /**
     * Built once, when this class is first initialized; every caller shares it.
     */
    static final TransportHandler DEFAULT = new TransportHandler();
}
