/*
 * Holds a two-corner block selection in one dimension plus a cursor distance, as an immutable
 * value: each operation returns a new selection or this unchanged. select sets the corners, undo
 * removes them, and the adjust methods nudge them per axis; volume yields a ProjectionVolume only
 * once both corners exist. The constructor normalizes every instance, so no second corner or
 * dimension survives without a first.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record BlueprintPenSelection(
        String dimension,
        Optional<BlockPos> first,
        Optional<BlockPos> second,
        int cursorDistance
) {
    /**
     * The cursor distance is always clamped to 1..128 blocks, starting at 8.
     */
    public static final int DEFAULT_CURSOR_DISTANCE = 8;
    public static final int MIN_CURSOR_DISTANCE = 1;
    public static final int MAX_CURSOR_DISTANCE = 128;

    /**
     * A null dimension becomes empty, and a missing first corner clears both the dimension and the
     * second corner; a first corner without a non-blank dimension throws. Example: a cursor
     * distance of 500 is stored as 128.
     */
    public BlueprintPenSelection {
        dimension = dimension == null ? "" : dimension;
        first = immutable(first);
        second = immutable(second);
        if (first.isEmpty()) {
            dimension = "";
            second = Optional.empty();
        } else if (dimension.isBlank()) {
            throw new IllegalArgumentException("Blueprint Pen selection dimension is required");
        }
        cursorDistance = Math.clamp(cursorDistance, MIN_CURSOR_DISTANCE, MAX_CURSOR_DISTANCE);
    }

    public static BlueprintPenSelection empty() {
        return new BlueprintPenSelection("", Optional.empty(), Optional.empty(), DEFAULT_CURSOR_DISTANCE);
    }

    /**
     * The first pick, or any pick in another dimension, starts a new selection with that block as
     * the first corner. The next pick in the same dimension sets the second, and once both are set
     * further picks change nothing until undo.
     */
    public BlueprintPenSelection select(BlockPos pos, String selectedDimension) {
        BlockPos immutablePos = Objects.requireNonNull(pos, "pos").immutable();
        String dimensionId = Objects.requireNonNull(selectedDimension, "selectedDimension");
        if (first.isEmpty() || !dimension.equals(dimensionId)) {
            return new BlueprintPenSelection(dimensionId, Optional.of(immutablePos), Optional.empty(), cursorDistance);
        }
        if (second.isEmpty()) {
            return new BlueprintPenSelection(dimension, first, Optional.of(immutablePos), cursorDistance);
        }
        return this;
    }

    /**
     * Removes the second corner if present, otherwise clears the selection; the cursor distance is
     * kept.
     */
    public BlueprintPenSelection undo() {
        if (second.isPresent()) {
            return new BlueprintPenSelection(dimension, first, Optional.empty(), cursorDistance);
        }
        return new BlueprintPenSelection("", Optional.empty(), Optional.empty(), cursorDistance);
    }

    /**
     * Moves only the second corner; no second corner, a zero delta, or a coordinate overflowing
     * int leaves the selection as it is.
     */
    public BlueprintPenSelection adjust(Direction.Axis axis, int delta) {
        Objects.requireNonNull(axis, "axis");
        if (second.isEmpty() || delta == 0) {
            return this;
        }
        Optional<BlockPos> adjusted = move(second.orElseThrow(), axis, delta);
        if (adjusted.isEmpty()) {
            return this;
        }
        return new BlueprintPenSelection(dimension, first, adjusted, cursorDistance);
    }

    /**
     * Moves the first corner, but only once both corners are set.
     */
    public BlueprintPenSelection adjustFirst(Direction.Axis axis, int delta) {
        Objects.requireNonNull(axis, "axis");
        if (first.isEmpty() || second.isEmpty() || delta == 0) {
            return this;
        }
        Optional<BlockPos> adjusted = move(first.orElseThrow(), axis, delta);
        if (adjusted.isEmpty()) {
            return this;
        }
        return new BlueprintPenSelection(dimension, adjusted, second, cursorDistance);
    }

    public BlueprintPenSelection adjust(Adjustment adjustment, int delta) {
        return switch (Objects.requireNonNull(adjustment, "adjustment")) {
            case CURSOR_DISTANCE -> adjustCursorDistance(delta);
            case X -> adjust(Direction.Axis.X, delta);
            case Y -> adjust(Direction.Axis.Y, delta);
            case Z -> adjust(Direction.Axis.Z, delta);
            case FIRST_X -> adjustFirst(Direction.Axis.X, delta);
            case FIRST_Y -> adjustFirst(Direction.Axis.Y, delta);
            case FIRST_Z -> adjustFirst(Direction.Axis.Z, delta);
        };
    }

    /**
     * The sum is taken as a long so extreme deltas cannot wrap before clamping. Example: 126 + 5
     * clamps to 128; at 128 the same call yields 128 again and returns this.
     */
    public BlueprintPenSelection adjustCursorDistance(int delta) {
        int adjustedDistance = Math.clamp(
                (long) cursorDistance + delta,
                MIN_CURSOR_DISTANCE,
                MAX_CURSOR_DISTANCE
        );
        if (adjustedDistance == cursorDistance) {
            return this;
        }
        return new BlueprintPenSelection(dimension, first, second, adjustedDistance);
    }

    public Optional<ProjectionVolume> volume() {
        return first.flatMap(firstPos -> second.map(secondPos -> ProjectionVolume.between(firstPos, secondPos)));
    }

    /**
     * Finds the block that lies distance steps along viewDirection from rayStart; the direction is
     * scaled as given, so only a unit vector gives a true block distance. Example: start (0.5, 64,
     * 0.5), direction (1, 0, 0) and distance 8 give (8.5, 64, 0.5), which is block (8, 64, 0).
     */
    public static BlockPos airCursor(Vec3 rayStart, Vec3 viewDirection, int distance) {
        Objects.requireNonNull(rayStart, "rayStart");
        Objects.requireNonNull(viewDirection, "viewDirection");
        int resolvedDistance = Math.clamp(distance, MIN_CURSOR_DISTANCE, MAX_CURSOR_DISTANCE);
        return BlockPos.containing(rayStart.add(viewDirection.scale(resolvedDistance)));
    }

    private static Optional<BlockPos> immutable(Optional<BlockPos> pos) {
        return Objects.requireNonNull(pos, "pos").map(BlockPos::immutable);
    }

    /**
     * Math.addExact throws on int overflow, and that becomes an empty result so callers keep the
     * old position.
     */
    private static Optional<BlockPos> move(BlockPos pos, Direction.Axis axis, int delta) {
        try {
            return Optional.of(switch (axis) {
                case X -> new BlockPos(Math.addExact(pos.getX(), delta), pos.getY(), pos.getZ());
                case Y -> new BlockPos(pos.getX(), Math.addExact(pos.getY(), delta), pos.getZ());
                case Z -> new BlockPos(pos.getX(), pos.getY(), Math.addExact(pos.getZ(), delta));
            });
        } catch (ArithmeticException exception) {
            return Optional.empty();
        }
    }

    public enum Adjustment {
        CURSOR_DISTANCE,
        X,
        Y,
        Z,
        FIRST_X,
        FIRST_Y,
        FIRST_Z;

        public boolean adjustsFirstCorner() {
            return this == FIRST_X || this == FIRST_Y || this == FIRST_Z;
        }

        /**
         * Cursor distance has no axis, so it throws.
         */
        public String axisName() {
            return switch (this) {
                case CURSOR_DISTANCE -> throw new IllegalStateException("Cursor distance has no axis");
                case X, FIRST_X -> "X";
                case Y, FIRST_Y -> "Y";
                case Z, FIRST_Z -> "Z";
            };
        }

        public static Adjustment forAxis(Direction.Axis axis, boolean firstCorner) {
            Objects.requireNonNull(axis, "axis");
            return switch (axis) {
                case X -> firstCorner ? FIRST_X : X;
                case Y -> firstCorner ? FIRST_Y : Y;
                case Z -> firstCorner ? FIRST_Z : Z;
            };
        }
    }
}
