/*
 * Holds an immutable per-item material summary. Each Entry carries the required, available,
 * reserved, already-satisfied and missing amounts, plus a split of the available amount between
 * projector storage and adjacent containers. Each totals method sums one of these fields over all
 * entries. Source records describe where units are held, by kind and optional position. The entry
 * list is copied when the report is built, and each Entry normalises its own values in its
 * constructor.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ProjectionMaterialReport {
    private final List<Entry> entries;

    /**
     * Package-private, so reports are built only within this package; the copy means later changes
     * to the caller's list are not seen.
     */
    ProjectionMaterialReport(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<Entry> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Relies on each entry's stored missing amount rather than recomputing it from required
     * against supply.
     */
    public boolean hasMissing() {
        return totalMissing() > 0;
    }

    public long totalRequired() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.required();
        }
        return total;
    }

    public long totalAvailable() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.available();
        }
        return total;
    }

    public long totalProjectorStored() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.projectorStored();
        }
        return total;
    }

    public long totalAdjacentContainers() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.adjacentContainers();
        }
        return total;
    }

    public long totalReserved() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.reserved();
        }
        return total;
    }

    public long totalAlreadySatisfied() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.alreadySatisfied();
        }
        return total;
    }

    public long totalMissing() {
        long total = 0;
        for (Entry entry : entries) {
            total += entry.missing();
        }
        return total;
    }

    public record Source(
            ItemStack stack,
            SourceKind kind,
            @Nullable BlockPos pos,
            long count
    ) {
        public Source {
            Objects.requireNonNull(stack, "stack");
            Objects.requireNonNull(kind, "kind");
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Material source stack must not be empty");
            }
            if (count <= 0) {
                throw new IllegalArgumentException("Material source count must be positive");
            }
            // The stack is kept at count 1 so it names the item, while the count field holds the
            // amount; the position is made immutable so a mutable BlockPos cannot shift
            // afterwards.
            stack = stack.copyWithCount(1);
            pos = pos == null ? null : pos.immutable();
        }
    }

    public enum SourceKind {
        PROJECTOR,
        ADJACENT_CONTAINER,

        // Materials held in reservation (escrow), distinct from currently available inventory.
        RESERVED
    }

    public record Entry(
            ItemStack stack,
            long required,
            long available,
            long reserved,
            long alreadySatisfied,
            long missing,
            long projectorStored,
            long adjacentContainers,
            List<Source> sources
    ) {
        // Treats the whole available amount as Projector stock.
        public Entry(
                ItemStack stack,
                long required,
                long available,
                long reserved,
                long alreadySatisfied,
                long missing
        ) {
            // Uses available as projectorStored, zero adjacent containers and no sources.
            this(
                    stack,
                    required,
                    available,
                    reserved,
                    alreadySatisfied,
                    missing,
                    available,
                    0,
                    List.of()
            );
        }

        public Entry(
                ItemStack stack,
                long required,
                long available,
                long reserved,
                long alreadySatisfied,
                long missing,
                long projectorStored,
                long adjacentContainers
        ) {
            // Delegates with an empty source list.
            this(
                    stack,
                    required,
                    available,
                    reserved,
                    alreadySatisfied,
                    missing,
                    projectorStored,
                    adjacentContainers,
                    List.of()
            );
        }

        public Entry {
            Objects.requireNonNull(stack, "stack");
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Material report entry stack must not be empty");
            }
            required = Math.max(0, required);
            available = Math.max(0, available);
            reserved = Math.max(0, reserved);
            alreadySatisfied = Math.max(0, alreadySatisfied);
            // Missing is kept as given, clamped at zero, and is not derived from the other fields,
            // so callers must keep it consistent.
            missing = Math.max(0, missing);
            // The projector share is capped at the available amount; for example, available 5 with
            // projectorStored 8 stores 5.
            projectorStored = Math.min(Math.max(0, projectorStored), available);
            // Adjacent containers only get what is left after the projector share, so the two
            // never exceed available together; for example, available 5, projector 3 and adjacent
            // 4 gives adjacent 2.
            adjacentContainers = Math.min(
                    Math.max(0, adjacentContainers),
                    available - projectorStored
            );
            // A null source list is treated as empty, and the copy keeps the record immutable.
            sources = List.copyOf(sources == null ? List.of() : sources);
            stack = stack.copyWithCount(1);
        }
    }
}
