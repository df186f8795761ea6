/*
 * Keys may be any Object and values are typed as T; the three calls are all that an implementation
 * must provide.
 */
package org.project.common.cache;

/**
 * A keyed store of values.
 */
public interface Cache<T> {
    void store(Object key, T value);

    T fetch(Object key);

    boolean contains(Object key);
}
