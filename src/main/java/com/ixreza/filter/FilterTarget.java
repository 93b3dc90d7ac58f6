package com.ixreza.filter;

/**
 * Something the white and black lists are matched against.
 */
public interface FilterTarget {
    Object getPayload();
}
