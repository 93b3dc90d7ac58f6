package com.pingan.pad.skyeye.data;

import java.util.LinkedList;

/**
 * Keeps at most the given number of entries, dropping the oldest first.
 */
public class BoundedList<E> {
    private final LinkedList<E> items = new LinkedList<E>();
    private final int max;

    public BoundedList(int max) {
        this.max = max;
    }

    public synchronized boolean add(E item) {
        items.add(item);
        if (items.size() > max) {
            items.removeFirst();
        }
        return true;
    }

    public synchronized boolean contains(E item) {
        return items.contains(item);
    }
}
