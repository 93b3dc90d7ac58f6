// Stand-in for React Native's ReadableMapKeySetIterator: walks a map's keys.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
