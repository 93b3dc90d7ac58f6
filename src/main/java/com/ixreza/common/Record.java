package com.ixreza.common;

/**
 * A network record built from the native hook's events: 1 DNS lookup, 2 TCP session.
 */
public interface Record {
    int getType();
}
