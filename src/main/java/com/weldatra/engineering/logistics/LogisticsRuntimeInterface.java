/*
 * Wraps one loaded logistics interface and the storage endpoints resolved for it, so collection
 * and delivery see one key set and one insert and extract across all of them. The group is read
 * from the block entity on every call rather than stored. A transfer walks the endpoints in list
 * order, asks each only for what is still unmoved, and returns the sum.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageNetworkEndpoint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** One loaded logistics interface and the storage endpoints it resolved. */
final class LogisticsRuntimeInterface {
    private final UUID endpointId;
    private final LogisticsInterfaceBlockEntity host;
    private final List<StorageNetworkEndpoint<StorageKey>> storages;

    LogisticsRuntimeInterface(
            UUID endpointId,
            LogisticsInterfaceBlockEntity host,
            List<StorageNetworkEndpoint<StorageKey>> storages) {
        this.endpointId = Objects.requireNonNull(endpointId, "endpointId");
        this.host = Objects.requireNonNull(host, "host");
        // Held as an unmodifiable list so the endpoint order used by transfer is fixed for this
        // object.
        this.storages = List.copyOf(storages);
    }

    UUID endpointId() {
        return endpointId;
    }

    /**
     * Read live from the block entity, so a group change is seen immediately.
     */
    String group() {
        return host.storageGroup();
    }

    /**
     * Union of keys across all endpoints; the LinkedHashSet drops duplicates, and Set.copyOf
     * returns an unmodifiable set whose order is unspecified, which is why collect sorts it.
     */
    Set<StorageKey> keys() {
        Set<StorageKey> keys = new LinkedHashSet<>();
        for (StorageNetworkEndpoint<StorageKey> storage : storages) {
            keys.addAll(storage.storage().keys());
        }
        return Set.copyOf(keys);
    }

    long insert(StorageKey key, long amount, StorageInterface.Action action) {
        return transfer(key, amount, action, false);
    }

    long extract(StorageKey key, long amount, StorageInterface.Action action) {
        return transfer(key, amount, action, true);
    }

    /**
     * A request of 100 where the first endpoint moves 60 asks the second for 40; if it moves 40,
     * the loop stops and 100 is returned.
     */
    private long transfer(
            StorageKey key,
            long requested,
            StorageInterface.Action action,
            boolean extraction) {
        // A negative request is treated as zero, which returns 0 without calling any storage.
        long remaining = Math.max(0L, requested);
        long moved = 0L;
        for (StorageNetworkEndpoint<StorageKey> endpoint : storages) {
            if (remaining <= 0L) {
                break;
            }
            StorageInterface<StorageKey> storage = endpoint.storage();
            long reported = extraction
                    ? storage.extract(key, remaining, action)
                    : storage.insert(key, remaining, action);
            // Each endpoint's answer is checked against what it was asked for, so one bad report
            // stops the transfer.
            if (reported < 0L || reported > remaining) {
                throw new IllegalStateException("Storage Adapter reported an amount outside the request");
            }
            moved = saturatingAdd(moved, reported);
            remaining -= reported;
        }
        return moved;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping negative.
     */
    private static long saturatingAdd(long first, long second) {
        try {
            return Math.addExact(first, second);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }
}
