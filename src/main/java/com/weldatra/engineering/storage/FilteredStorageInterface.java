/*
 * Wraps another storage with a key predicate. Keys the predicate rejects are dropped from
 * listings, and amount, insert and extract return 0 for them without calling the delegate.
 * Accepted keys pass straight through to the delegate. The mode is always the delegate's, whatever
 * the filter does.
 */
package com.weldatra.engineering.storage;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Hides and refuses every key the filter rejects; accepted keys go to the delegate. */
public final class FilteredStorageInterface<K> implements StorageInterface<K> {
    private final StorageInterface<K> delegate;
    private final Predicate<K> filter;

    public FilteredStorageInterface(StorageInterface<K> delegate, Predicate<K> filter) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.filter = Objects.requireNonNull(filter, "filter");
    }

    @Override
    public StorageAccessMode mode() {
        return delegate.mode();
    }

    @Override
    public Set<K> keys() {
        // Runs the filter over the delegate's keys on every call and returns an unmodifiable set.
        return delegate.keys().stream().filter(filter).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public long amount(K key) {
        // The predicate runs before delegation, so the delegate is never queried for a rejected
        // key.
        return filter.test(key) ? delegate.amount(key) : 0L;
    }

    @Override
    public long insert(K key, long amount, Action action) {
        return filter.test(key) ? delegate.insert(key, amount, action) : 0L;
    }

    @Override
    public long extract(K key, long amount, Action action) {
        return filter.test(key) ? delegate.extract(key, amount, action) : 0L;
    }
}
