package com.alnetro.utils;

/**
 * An Iterable that holds resources until it is closed.
 */
public interface CloseableIterable<T> extends Iterable<T> {
    void close();
}
