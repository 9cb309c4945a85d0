/*
 * Wraps an AE2 MEStorage behind the mod's storage interface. It converts stack-based keys to AE2
 * item keys and the mod's Action to AE2's Actionable. Listing and counting see only item keys,
 * never fluid or other key kinds. Insert and extract first enforce the access mode and reject
 * non-positive amounts. They then forward to AE2 with the stored action source and throw if AE2
 * reports a negative amount or more than was requested. The storage and access identities are kept
 * as given so callers can tell the backing network apart from the path into it.
 */
package com.weldatra.engineering.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Bridges one AE2 storage to the storage contract. Only item keys are exposed,
 * and amounts reported by AE2 are checked against the requested range.
 */
public final class Ae2StorageAdapter implements IdentifiedStorageInterface<StorageKey> {
    private final MEStorage storage;
    private final IActionSource actionSource;
    private final StorageAccessMode mode;
    /**
     * Typically the grid; two adapters reaching the same network through different paths share
     * this value and differ in accessIdentity.
     */
    private final Object storageIdentity;
    private final Object accessIdentity;

    public Ae2StorageAdapter(MEStorage storage, IActionSource actionSource,
                             StorageAccessMode mode, Object storageIdentity,
                             Object accessIdentity) {
        this.storage = Objects.requireNonNull(storage, "storage");
        this.actionSource = Objects.requireNonNull(actionSource, "actionSource");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.storageIdentity = Objects.requireNonNull(storageIdentity, "storageIdentity");
        this.accessIdentity = Objects.requireNonNull(accessIdentity, "accessIdentity");
    }

    @Override
    public Object storageIdentity() {
        return storageIdentity;
    }

    @Override
    public Object accessIdentity() {
        return accessIdentity;
    }

    @Override
    public StorageAccessMode mode() {
        return mode;
    }

    @Override
    public Set<StorageKey> keys() {
        LinkedHashSet<StorageKey> keys = new LinkedHashSet<>();
        for (Object2LongMap.Entry<AEKey> entry : storage.getAvailableStacks()) {
            AEKey key = entry.getKey();
            // Skips non-item keys and zero counts; for example, a fluid key or an item showing 0
            // is left out.
            if (key instanceof AEItemKey itemKey && entry.getLongValue() > 0L) {
                keys.add(StorageKey.of(itemKey.toStack()));
            }
        }
        // Set.copyOf does not keep insertion order, so the linked set here only removes
        // duplicates.
        return Set.copyOf(keys);
    }

    @Override
    public long amount(StorageKey key) {
        Objects.requireNonNull(key, "key");
        // Converts through a one-item stack; AEItemKey.of gives null for an empty stack, which
        // reads as 0.
        AEItemKey aeKey = AEItemKey.of(key.toStack(1));
        // A key absent from the counter reads as 0, and any negative count is clamped to 0.
        return aeKey == null ? 0L : Math.max(0L, storage.getAvailableStacks().get(aeKey));
    }

    @Override
    public long insert(StorageKey key, long amount, Action action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(action, "action");
        // Zero or negative requests and a mode that forbids insertion return 0 without calling
        // AE2.
        if (amount <= 0L || !mode.allowsInsertion()) {
            return 0L;
        }
        AEItemKey aeKey = AEItemKey.of(key.toStack(1));
        if (aeKey == null) {
            return 0L;
        }
        // The stored action source is passed so that AE2 attributes the insertion to this machine
        // or to no actor.
        long accepted = storage.insert(aeKey, amount, actionable(action),
                actionSource);
        // Asking for 64 and getting back 64 or less passes through, while 65 or -1 throws instead
        // of inflating or negating the caller's count.
        return checkedAmount(accepted, amount);
    }

    @Override
    public long extract(StorageKey key, long amount, Action action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(action, "action");
        if (amount <= 0L || !mode.allowsExtraction()) {
            return 0L;
        }
        AEItemKey aeKey = AEItemKey.of(key.toStack(1));
        if (aeKey == null) {
            return 0L;
        }
        long accepted = storage.extract(aeKey, amount, actionable(action),
                actionSource);
        // Applies the same range check as insert, so a reported extraction above the request
        // throws.
        return checkedAmount(accepted, amount);
    }

    private static Actionable actionable(Action action) {
        // Any action other than SIMULATE commits.
        return action == Action.SIMULATE ? Actionable.SIMULATE : Actionable.MODULATE;
    }

    private static long checkedAmount(long reported, long requested) {
        // Accepts only the inclusive range 0 to requested.
        if (reported < 0L || reported > requested) {
            throw new IllegalStateException(
                    "AE2 storage reported an amount outside the requested range");
        }
        return reported;
    }
}
