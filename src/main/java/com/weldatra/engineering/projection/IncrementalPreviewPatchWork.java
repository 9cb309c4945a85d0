/*
 * Queues per-cell world-presence updates for a projection preview and drains them in bounded
 * slices. Changed positions are expanded to each cell plus its face neighbours through lazy set
 * views. Each position is resolved through a caller-supplied Resolver and stored in an
 * insertion-ordered map, so re-enqueuing a queued cell overwrites its value without moving it.
 * enqueueChanged and enqueueAffected admit a whole batch or nothing against the maxPending cap,
 * while enqueueNext admits a partial slice from an iterator. advance hands queued updates to a
 * worker in queue order, removing each one after the worker returns.
 */
package com.weldatra.engineering.projection;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/**
 * Coalesces and bounds world-presence patch work while preserving the latest state per cell.
 */
public final class IncrementalPreviewPatchWork<T> {
    public static final int DEFAULT_MAX_PENDING = 4096;
    /**
     * Orders positions by Y, then X, then Z, so batches are admitted layer by layer; for example
     * (5,1,0) sorts before (0,2,0). The binary searches in AffectedPositionSet.contains only work
     * because its roots are sorted by this same comparator.
     */
    private static final Comparator<BlockPos> POSITION_ORDER =
            Comparator.comparingInt(BlockPos::getY).thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ);

    private final int maxPending;
    /**
     * Keyed by immutable position; an empty Optional records that the resolver returned null for
     * that cell. Insertion order is the drain order for advance, and a put on an existing key
     * keeps that key's original slot.
     */
    private final LinkedHashMap<BlockPos, Optional<T>> pending = new LinkedHashMap<>();

    public IncrementalPreviewPatchWork() {
        this(DEFAULT_MAX_PENDING);
    }

    public IncrementalPreviewPatchWork(int maxPending) {
        // Zero is accepted: no new cell can then be admitted, though an empty batch still succeeds
        // in enqueueAffected.
        if (maxPending < 0) {
            throw new IllegalArgumentException("Projection preview patch work budget must be non-negative");
        }
        this.maxPending = maxPending;
    }

    /** Atomically admits a finite dependency-consistent snapshot, replacing duplicate cells in place. */
    public boolean enqueueChanged(Set<BlockPos> changedPositions, Resolver<T> resolver) {
        // Each changed cell expands to itself and its face neighbours before the all-or-nothing
        // admission, so one changed cell can need up to seven free slots, fewer when some of those
        // cells are already queued.
        return enqueueAffected(affectedPositions(changedPositions), resolver);
    }

    /** Atomically admits an already-expanded finite dependency snapshot. */
    public boolean enqueueAffected(Set<BlockPos> affectedPositions, Resolver<T> resolver) {
        Objects.requireNonNull(affectedPositions, "affectedPositions");
        Objects.requireNonNull(resolver, "resolver");
        List<BlockPos> orderedPositions = affectedPositions.stream()
                .map(position -> Objects.requireNonNull(position, "affected position").immutable())
                .sorted(POSITION_ORDER)
                .toList();
        // Only positions not yet queued count against the cap, since re-putting a queued key does
        // not grow the map. Example: with maxPending 10, 8 queued, and a batch of 4 of which 2 are
        // already queued, 8 + 2 = 10 is admitted; a third new position would reject the whole
        // batch.
        long newPositions = orderedPositions.stream().filter(position -> !pending.containsKey(position)).count();
        if (pending.size() + newPositions > maxPending) {
            // Rejection happens before any resolver call, so the queue is left exactly as it was
            // and the caller can retry or split the batch.
            return false;
        }
        for (BlockPos pos : orderedPositions) {
            // New positions are appended in POSITION_ORDER; already queued ones get the fresh
            // value but keep their earlier place in the drain order.
            pending.put(pos, Optional.ofNullable(resolver.resolve(pos)));
        }
        return true;
    }

    /** Incrementally coalesces affected cells from an existing deterministic ordered iterator. */
    public int enqueueNext(Iterator<BlockPos> affectedPositions, int admissionBudget, Resolver<T> resolver) {
        Objects.requireNonNull(affectedPositions, "affectedPositions");
        Objects.requireNonNull(resolver, "resolver");
        // Returns before touching the iterator when nothing can be admitted, so no position is
        // pulled from it and lost.
        if (admissionBudget <= 0 || pending.size() >= maxPending) {
            return 0;
        }
        int admitted = 0;
        // The cap is checked before next(), so a full queue stops consumption without dropping an
        // element. A position that was already queued is only refreshed, yet it still counts
        // toward admitted and the budget.
        while (admitted < admissionBudget && pending.size() < maxPending && affectedPositions.hasNext()) {
            BlockPos pos = Objects.requireNonNull(affectedPositions.next(), "affected position").immutable();
            pending.put(pos, Optional.ofNullable(resolver.resolve(pos)));
            admitted++;
        }
        return admitted;
    }

    /** Deterministic immutable dependency-closed snapshot for a finite patch batch. */
    public static Set<BlockPos> affectedPositions(Set<BlockPos> changedPositions) {
        // Walks the lazy view once and copies it in emission order, giving a fixed set whose size
        // no longer has to be recomputed.
        Set<BlockPos> affected = new LinkedHashSet<>();
        affectedPositionSet(changedPositions).forEach(affected::add);
        return Collections.unmodifiableSet(affected);
    }

    /** Lazy dependency-closed iteration over the changed positions and their neighbours. */
    public static Set<BlockPos> affectedPositionSet(Set<BlockPos> changedPositions) {
        Objects.requireNonNull(changedPositions, "changedPositions");
        // Sorting is required because AffectedPositionSet.contains binary-searches the roots with
        // POSITION_ORDER.
        List<BlockPos> roots = changedPositions.stream()
                .map(pos -> Objects.requireNonNull(pos, "changed position").immutable())
                .sorted(POSITION_ORDER)
                .toList();
        // Empty input yields an immutable empty set instead of a view with no roots.
        return roots.isEmpty() ? Set.of() : new AffectedPositionSet(roots);
    }

    /** Creates a mutable set ordered by the deterministic position order. */
    static NavigableSet<BlockPos> newPositionSet() {
        // A set built here iterates in the same Y, X, Z order as the sorted roots of
        // affectedPositionSet(Set), so both views emit the same cells in the same order.
        return new TreeSet<>(POSITION_ORDER);
    }

    /** Lazily expands a retained finite dependency closure without copying the given set. */
    static Set<BlockPos> affectedPositionSet(NavigableSet<BlockPos> orderedPositions) {
        Objects.requireNonNull(orderedPositions, "orderedPositions");
        // The view reads the given set on every contains and each new iterator, so later changes
        // to that set show through there.
        return orderedPositions.isEmpty() ? Set.of() : new NavigableAffectedPositionSet(orderedPositions);
    }

    /** Apply up to the supplied budget, removing only the updates handed to the worker. */
    public int advance(int workBudget, Consumer<Update<T>> worker) {
        Objects.requireNonNull(worker, "worker");
        if (workBudget <= 0 || pending.isEmpty()) {
            return 0;
        }
        int processed = 0;
        // Adding a new key to this queue from inside the worker is a structural change during
        // iteration, which this fail-fast iterator rejects with ConcurrentModificationException.
        var iterator = pending.entrySet().iterator();
        while (processed < workBudget && iterator.hasNext()) {
            var entry = iterator.next();
            worker.accept(new Update<>(entry.getKey(), entry.getValue()));
            // Removal follows the worker call, so if the worker throws, that update and all later
            // ones stay queued.
            iterator.remove();
            processed++;
        }
        return processed;
    }

    public boolean complete() {
        return pending.isEmpty();
    }

    public int remaining() {
        return pending.size();
    }

    public void clear() {
        pending.clear();
    }

    /**
     * Carries one drained cell; the compact constructor stores an immutable copy of the position
     * and rejects a null Optional, so an absent value is always Optional.empty().
     */
    public record Update<T>(BlockPos pos, Optional<T> value) {
        public Update {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(value, "value");
        }
    }

    @FunctionalInterface
    public interface Resolver<T> {
        /**
         * May return null; callers wrap the result with Optional.ofNullable, so the queued update
         * then carries an empty value.
         */
        @Nullable T resolve(BlockPos pos);
    }

    /**
     * Read-only view of the sorted roots plus each root's face neighbours, computed on demand
     * rather than stored.
     */
    private static final class AffectedPositionSet extends AbstractSet<BlockPos> {
        private static final Direction[] DIRECTIONS = Direction.values();
        private final List<BlockPos> roots;
        /**
         * Null until size() first runs; the roots list is fixed after construction, so the cached
         * count stays valid.
         */
        private Integer cachedSize;

        private AffectedPositionSet(List<BlockPos> roots) {
            this.roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        }

        @Override
        public boolean contains(Object candidate) {
            if (!(candidate instanceof BlockPos pos)) {
                return false;
            }
            // A position belongs to the set if it is a root or if one step from it in some
            // direction reaches a root; face adjacency is symmetric, so this agrees with what the
            // iterator emits without walking it.
            if (Collections.binarySearch(roots, pos, POSITION_ORDER) >= 0) {
                return true;
            }
            for (Direction direction : DIRECTIONS) {
                if (Collections.binarySearch(roots, pos.relative(direction), POSITION_ORDER) >= 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Iterator<BlockPos> iterator() {
            return new Iterator<>() {
                // Holds every cell returned so far, so a neighbour shared by two roots, or a root
                // that is also a neighbour of an earlier root, is emitted once; it grows to the
                // full result size over one pass.
                private final Set<BlockPos> emitted = new LinkedHashSet<>();
                private int rootIndex;
                private int candidateIndex;
                // Computed one step ahead at construction, so hasNext has no side effects and next
                // only advances.
                private @Nullable BlockPos next = findNext();

                @Override
                public boolean hasNext() {
                    return next != null;
                }

                @Override
                public BlockPos next() {
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    BlockPos value = next;
                    next = findNext();
                    return value;
                }

                private @Nullable BlockPos findNext() {
                    while (rootIndex < roots.size()) {
                        BlockPos root = roots.get(rootIndex);
                        // candidateIndex 0 selects the root itself, and 1 through
                        // DIRECTIONS.length select its neighbours in Direction.values() order.
                        BlockPos candidate = candidateIndex == 0 ? root : root.relative(DIRECTIONS[candidateIndex - 1]);
                        candidateIndex++;
                        // After the last neighbour the cursor moves to the next root; the
                        // candidate taken above is still tested before the loop goes on.
                        if (candidateIndex > DIRECTIONS.length) {
                            rootIndex++;
                            candidateIndex = 0;
                        }
                        if (emitted.add(candidate)) {
                            return candidate;
                        }
                    }
                    return null;
                }
            };
        }

        @Override
        public int size() {
            if (cachedSize == null) {
                int count = 0;
                // Counts by a full iteration. Example: roots (0,0,0) and (1,0,0) give 7 cells for
                // the first root; for the second, itself and its westward neighbour were already
                // emitted, leaving 5 new ones, so size is 12.
                for (BlockPos ignored : this) {
                    count++;
                }
                cachedSize = count;
            }
            return cachedSize;
        }
    }

    /**
     * Same cells and emission order as AffectedPositionSet, but it keeps a reference to the
     * caller's navigable set instead of a sorted copy and walks it with an iterator instead of an
     * index.
     */
    private static final class NavigableAffectedPositionSet extends AbstractSet<BlockPos> {
        private static final Direction[] DIRECTIONS = Direction.values();
        private final NavigableSet<BlockPos> roots;
        private Integer cachedSize;

        private NavigableAffectedPositionSet(NavigableSet<BlockPos> roots) {
            this.roots = Objects.requireNonNull(roots, "roots");
        }

        @Override
        public boolean contains(Object candidate) {
            if (!(candidate instanceof BlockPos pos)) {
                return false;
            }
            // Membership here comes from the backing set's own contains, which for a TreeSet from
            // newPositionSet follows POSITION_ORDER.
            if (roots.contains(pos)) {
                return true;
            }
            for (Direction direction : DIRECTIONS) {
                if (roots.contains(pos.relative(direction))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Iterator<BlockPos> iterator() {
            return new Iterator<>() {
                private final Iterator<BlockPos> rootIterator = roots.iterator();
                private final Set<BlockPos> emitted = new LinkedHashSet<>();
                private @Nullable BlockPos root;
                // Starting past the last direction makes the first findNext call load the first
                // root before it builds any candidate.
                private int candidateIndex = DIRECTIONS.length + 1;
                private @Nullable BlockPos next = findNext();

                @Override
                public boolean hasNext() {
                    return next != null;
                }

                @Override
                public BlockPos next() {
                    if (next == null) {
                        throw new NoSuchElementException();
                    }
                    BlockPos result = next;
                    next = findNext();
                    return result;
                }

                private @Nullable BlockPos findNext() {
                    while (true) {
                        if (candidateIndex > DIRECTIONS.length) {
                            if (!rootIterator.hasNext()) {
                                return null;
                            }
                            root = rootIterator.next();
                            candidateIndex = 0;
                        }

                        // root is non-null here because candidateIndex is reset to 0 only together
                        // with loading a root.
                        BlockPos candidate = candidateIndex == 0
                                ? root
                                : root.relative(DIRECTIONS[candidateIndex - 1]);
                        candidateIndex++;
                        if (emitted.add(candidate)) {
                            return candidate;
                        }
                    }
                }
            };
        }

        @Override
        public int size() {
            // Counted once on first call; unlike contains and the iterator, the cached number does
            // not follow later changes to the backing set.
            if (cachedSize == null) {
                int count = 0;
                for (BlockPos ignored : this) {
                    count++;
                }
                cachedSize = count;
            }
            return cachedSize;
        }
    }
}
