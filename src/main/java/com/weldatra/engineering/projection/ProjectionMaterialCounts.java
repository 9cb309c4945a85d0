/*
 * Keeps a running count per key in the order keys first appear, and adds together repeated amounts
 * for an equal key. It then compares a required set against available, reserved and
 * already-satisfied counts to give one balance per required key. Entries sit in a list that is
 * searched linearly with equals, so each key occurs at most once. Because Entry is immutable, an
 * update replaces the entry in place.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class ProjectionMaterialCounts<T> {
    private final List<Entry<T>> entries = new ArrayList<>();

    void add(T key, long count) {
        Objects.requireNonNull(key, "key");
        // Zero or negative amounts are dropped without error, so the list only ever holds positive
        // counts, which Entry also enforces.
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry<T> entry = entries.get(i);
            if (!entry.key().equals(key)) {
                continue;
            }

            // The summed entry replaces the old one at the same index, so the key keeps its first
            // position; for example, adding 3 to an entry of 5 stores 8 there.
            entries.set(i, new Entry<>(entry.key(), entry.count() + count));
            return;
        }
        entries.add(new Entry<>(key, count));
    }

    List<Entry<T>> entries() {
        return List.copyOf(entries);
    }

    long count(T key) {
        Objects.requireNonNull(key, "key");
        for (Entry<T> entry : entries) {
            if (entry.key().equals(key)) {
                return entry.count();
            }
        }
        // Absent keys read as zero, so balancesAgainst works even when the other sets lack a
        // required key.
        return 0;
    }

    List<Balance<T>> balancesAgainst(
            ProjectionMaterialCounts<T> available,
            ProjectionMaterialCounts<T> reserved,
            ProjectionMaterialCounts<T> alreadySatisfied
    ) {
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(reserved, "reserved");
        Objects.requireNonNull(alreadySatisfied, "alreadySatisfied");

        List<Balance<T>> balances = new ArrayList<>();
        // Only keys in this required set produce balances; keys that exist only in the other three
        // sets are ignored.
        for (Entry<T> entry : entries) {
            balances.add(new Balance<>(
                    entry.key(),
                    entry.count(),
                    available.count(entry.key()),
                    reserved.count(entry.key()),
                    alreadySatisfied.count(entry.key())
            ));
        }
        return List.copyOf(balances);
    }

    int distinctCount() {
        return entries.size();
    }

    long totalCount() {
        long total = 0;
        for (Entry<T> entry : entries) {
            total += entry.count();
        }
        return total;
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    record Entry<T>(T key, long count) {
        Entry {
            Objects.requireNonNull(key, "key");
            if (count <= 0) {
                throw new IllegalArgumentException("Material count must be positive");
            }
        }
    }

    record Balance<T>(T key, long required, long available, long reserved, long alreadySatisfied) {
        Balance {
            Objects.requireNonNull(key, "key");
            required = Math.max(0, required);
            available = Math.max(0, available);
            reserved = Math.max(0, reserved);
            alreadySatisfied = Math.max(0, alreadySatisfied);
        }

        /**
         * Subtracts every kind of supply from the requirement and floors the result at zero; for
         * example, required 10, available 4, reserved 3 and satisfied 1 leaves 2 missing, while
         * any surplus gives 0.
         */
        long missing() {
            return Math.max(0, required - available - reserved - alreadySatisfied);
        }
    }
}
