/*
 * Acts as an endless source for a fixed set of keys, gated by a CreativeSupplyAccess value set at
 * construction. While that value is enabled, it reports INPUT mode, lists the configured keys and
 * reports Long.MAX_VALUE for each. It also grants any positive extraction of those keys in full.
 * While disabled, every query reports nothing and the mode is DISABLED. Insertion returns 0 in
 * every case.
 */
package com.weldatra.engineering.storage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Provides no storage and no insertion. While access is enabled, extraction of
 * configured keys returns the requested amount without mutating any inventory.
 */
public final class CreativeInfiniteSupplyAdapter<K> implements StorageInterface<K> {
    private final Set<K> configuredKeys;
    private final CreativeSupplyAccess access;

    public CreativeInfiniteSupplyAdapter(Set<K> configuredKeys,
                                         CreativeSupplyAccess access) {
        Objects.requireNonNull(configuredKeys, "configuredKeys");
        LinkedHashSet<K> normalized = new LinkedHashSet<>();
        // Null keys are rejected here and duplicates collapse before the set is frozen.
        configuredKeys.forEach(key -> normalized.add(Objects.requireNonNull(key,
                "configured key")));
        this.configuredKeys = Set.copyOf(normalized);
        this.access = Objects.requireNonNull(access, "access");
    }

    @Override
    public StorageAccessMode mode() {
        return access.enabled() ? StorageAccessMode.INPUT : StorageAccessMode.DISABLED;
    }

    @Override
    public Set<K> keys() {
        return access.enabled() ? configuredKeys : Set.of();
    }

    @Override
    public long amount(K key) {
        // Unconfigured keys read as 0 even while access is enabled.
        return access.enabled() && configuredKeys.contains(key) ? Long.MAX_VALUE : 0L;
    }

    @Override
    public long insert(K key, long amount, Action action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(action, "action");
        // Creative supply never accepts insertion.
        return 0L;
    }

    @Override
    public long extract(K key, long amount, Action action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(action, "action");
        // Returns the request unchanged, for example 1000 for 1000, and changes no state, so
        // SIMULATE and any other action give the same result.
        return amount > 0L && access.enabled() && configuredKeys.contains(key)
                ? amount
                : 0L;
    }
}
