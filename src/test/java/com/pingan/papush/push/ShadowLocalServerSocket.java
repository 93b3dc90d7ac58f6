package com.pingan.papush.push;

import android.net.LocalServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric has no local sockets: a name is taken until its socket is closed, which is the
 * lock the push service relies on.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<String> names = Collections.synchronizedSet(new HashSet<String>());
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (!names.add(name)) {
            throw new IOException("Address already in use: " + name);
        }
        this.name = name;
    }

    @Implementation
    protected void close() {
        names.remove(name);
    }
}
