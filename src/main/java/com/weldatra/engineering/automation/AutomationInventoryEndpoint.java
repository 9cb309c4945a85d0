/*
 * Records an automation link to a container block entity so the link can be checked again on later
 * ticks. capture snapshots the dimension, position, contacted face, provenance, mode and the exact
 * block entity object. resolve later returns a Resolved view only if that same object still sits
 * at the same loaded position in the same dimension. Resolved bundles the container, face, mode
 * and item filters that AutomationInventoryAccess consults before moving items. OrderingKey lets a
 * set of endpoints be sorted the same way on every pass.
 */
package com.weldatra.engineering.automation;

import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageKeyFilter;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AutomationInventoryEndpoint {
    /**
     * Order is the dimension id text first, then x, y and z, then face ordinal, with no face as -1
     * sorting before any face, and then provenance declaration order.
     */
    private static final Comparator<OrderingKey> ORDERING = Comparator
            .comparing(OrderingKey::dimension)
            .thenComparingInt(OrderingKey::x)
            .thenComparingInt(OrderingKey::y)
            .thenComparingInt(OrderingKey::z)
            .thenComparingInt(OrderingKey::faceOrder)
            .thenComparingInt(OrderingKey::provenanceOrder);

    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final Direction contactedFace;
    private final Provenance provenance;
    private final Mode mode;
    /**
     * Kept for the reference comparison in resolve, so a container that was broken and replaced at
     * the same position no longer resolves.
     */
    private final BlockEntity capturedIdentity;

    private AutomationInventoryEndpoint(
            ResourceKey<Level> dimension,
            BlockPos pos,
            Direction contactedFace,
            Provenance provenance,
            Mode mode,
            BlockEntity capturedIdentity
    ) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        // immutable() ensures a mutable position passed by the caller can't later move the
        // endpoint.
        this.pos = Objects.requireNonNull(pos, "pos").immutable();
        // The face may be null. Unsided containers don't need it, but sided ones then expose no
        // slots and refuse every move.
        this.contactedFace = contactedFace;
        this.provenance = Objects.requireNonNull(provenance, "provenance");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.capturedIdentity = Objects.requireNonNull(capturedIdentity, "capturedIdentity");
    }

    public static Optional<AutomationInventoryEndpoint> capture(
            ServerLevel level,
            BlockPos pos,
            Direction contactedFace,
            Provenance provenance,
            Mode mode
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // Checked first so capture does not read an unloaded position. A missing block entity or
        // one that isn't a Container also gives empty.
        if (!level.isLoaded(pos)) {
            return Optional.empty();
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof Container)) {
            return Optional.empty();
        }
        return Optional.of(new AutomationInventoryEndpoint(
                level.dimension(),
                pos,
                contactedFace,
                provenance,
                mode,
                blockEntity
        ));
    }

    public Optional<Resolved> resolve(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // A level from another dimension, or an unloaded position, gives empty rather than a stale
        // container.
        if (!dimension.equals(level.dimension()) || !level.isLoaded(pos)) {
            return Optional.empty();
        }
        BlockEntity current = level.getBlockEntity(pos);
        // Reference comparison: a new block entity at the same spot fails here, even if it is of
        // the same type.
        if (current != capturedIdentity || !(current instanceof Container container)) {
            return Optional.empty();
        }
        // Resolved is built with no filters. With an empty filter list, accepts takes every
        // non-empty stack, because allMatch over an empty stream is true.
        return Optional.of(new Resolved(container, contactedFace, mode));
    }

    /**
     * The dimension is compared as its identifier text, so the order between dimensions is
     * alphabetical.
     */
    public OrderingKey orderingKey() {
        return new OrderingKey(
                dimension.identifier().toString(),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                contactedFace == null ? -1 : contactedFace.ordinal(),
                provenance.ordinal()
        );
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockPos pos() {
        return pos;
    }

    public Direction contactedFace() {
        return contactedFace;
    }

    public Provenance provenance() {
        return provenance;
    }

    public Mode mode() {
        return mode;
    }

    public enum Provenance {
        DIRECT_ADJACENCY,
        REMOTE_LINK,
        PROJECTOR_LINK,
        STATION_DISCOVERY,
        CONFIGURED_UNSIDED
    }

    /**
     * Constructor arguments are extraction first, then insertion. So INPUT permits only extraction
     * from the container, OUTPUT only insertion, and DISABLED refuses both.
     */
    public enum Mode {
        DISABLED(false, false),
        INPUT(true, false),
        OUTPUT(false, true),
        BOTH(true, true);

        private final boolean allowsExtraction;
        private final boolean allowsInsertion;

        Mode(boolean allowsExtraction, boolean allowsInsertion) {
            this.allowsExtraction = allowsExtraction;
            this.allowsInsertion = allowsInsertion;
        }

        public boolean allowsExtraction() {
            return allowsExtraction;
        }

        public boolean allowsInsertion() {
            return allowsInsertion;
        }
    }

    /**
     * Short-lived view of a live container, returned by resolve. The filter list is copied into an
     * unmodifiable list, and a null container, mode or filter list is rejected.
     */
    public record Resolved(
            Container container,
            Direction contactedFace,
            Mode mode,
            List<StorageKeyFilter> filters
    ) {
        public Resolved {
            Objects.requireNonNull(container, "container");
            Objects.requireNonNull(mode, "mode");
            filters = List.copyOf(Objects.requireNonNull(filters, "filters"));
        }

        public Resolved(Container container, Direction contactedFace, Mode mode) {
            this(container, contactedFace, mode, List.of());
        }

        /**
         * Null or empty stacks are always refused; otherwise the stack's StorageKey must pass
         * every filter.
         */
        public boolean accepts(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return false;
            }
            StorageKey key = StorageKey.of(stack);
            return filters.stream().allMatch(filter -> filter.accepts(key));
        }
    }

    /**
     * Comparable sort key for endpoints; compareTo delegates to the outer ORDERING comparator, so
     * the field order above decides precedence.
     */
    public record OrderingKey(
            String dimension,
            int x,
            int y,
            int z,
            int faceOrder,
            int provenanceOrder
    ) implements Comparable<OrderingKey> {
        public OrderingKey {
            Objects.requireNonNull(dimension, "dimension");
        }

        @Override
        public int compareTo(OrderingKey other) {
            return ORDERING.compare(this, other);
        }
    }
}
