/*
 * Keeps up to a fixed number of values in an insertion-ordered map, evicting the earliest-inserted
 * entry whenever a put pushes the size past the limit.
 */
package org.project.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedCache<T> extends LinkedHashMap<Object, T> implements Cache<T> {
    private final int capacity;

    public BoundedCache() {
        this(50000);
    }

    public BoundedCache(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void store(Object key, T value) {
        put(key, value);
    }

    @Override
    public T fetch(Object key) {
        return get(key);
    }

    @Override
    public boolean contains(Object key) {
        return containsKey(key);
    }

    // Drops the oldest inserted entry once the capacity is exceeded
    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, T> eldest) {
        // With capacity 0, each put evicts the entry it just added, so the cache stays empty.
        return size() > this.capacity;
    }
}
