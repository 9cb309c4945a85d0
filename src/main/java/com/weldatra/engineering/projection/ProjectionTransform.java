/*
 * Maps positions, block states and directions between a blueprint's anchor-relative frame and the
 * world. It mirrors X and/or Z first, then turns a quarter-turn multiple about the vertical axis,
 * then adds the offset to the anchor in world space. Each forward method has an inverse that
 * undoes the steps in reverse order. volumeAtAnchor reuses apply to bound a whole transformed
 * volume. Instances are immutable records with no other state.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public record ProjectionTransform(
        ProjectionRotation rotation,
        boolean mirrorX,
        boolean mirrorZ,
        BlockPos offset
) {
    /**
     * No-op transform: apply returns anchorWorldPos plus relativeToAnchor, and states and
     * directions pass through unchanged.
     */
    public static final ProjectionTransform IDENTITY = new ProjectionTransform(ProjectionRotation.NONE, false, false, BlockPos.ZERO);

    /**
     * A null rotation becomes NONE, so the switches below never see null. offset must be non-null
     * and is stored as an immutable BlockPos, so a mutable position passed in cannot alter the
     * record later.
     */
    public ProjectionTransform {
        rotation = rotation == null ? ProjectionRotation.NONE : rotation;
        Objects.requireNonNull(offset, "offset");
        offset = offset.immutable();
    }

    /**
     * Negates the flagged relative axes, rotates the result about Y, then adds it to
     * anchorWorldPos shifted by offset; the offset itself is not rotated, and Y passes through.
     * Example with CLOCKWISE_90, no mirrors and zero offset: relative (1, 0, 0) becomes (0, 0, 1),
     * one block south, and (0, 0, -1) becomes (1, 0, 0), one block east.
     */
    public BlockPos apply(BlockPos anchorWorldPos, BlockPos relativeToAnchor) {
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(relativeToAnchor, "relativeToAnchor");
        int x = mirrorX ? -relativeToAnchor.getX() : relativeToAnchor.getX();
        int y = relativeToAnchor.getY();
        int z = mirrorZ ? -relativeToAnchor.getZ() : relativeToAnchor.getZ();
        return switch (rotation) {
            case NONE -> anchorWorldPos.offset(offset).offset(x, y, z);
            case CLOCKWISE_90 -> anchorWorldPos.offset(offset).offset(-z, y, x);
            case CLOCKWISE_180 -> anchorWorldPos.offset(offset).offset(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> anchorWorldPos.offset(offset).offset(z, y, -x);
        };
    }

    /**
     * Reverses apply: subtracts anchor plus offset, applies the opposite rotation, then negates
     * the mirrored axes again. It uses exact arithmetic, so int overflow throws
     * ArithmeticException. Example with CLOCKWISE_90 and everything at zero: world (0, 0, 1) gives
     * mirroredX 1 and mirroredZ 0, which is relative (1, 0, 0) again.
     */
    public BlockPos inverseApply(BlockPos anchorWorldPos, BlockPos worldPos) {
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(worldPos, "worldPos");
        BlockPos transformedAnchor = anchorWorldPos.offset(offset);
        int worldX = Math.subtractExact(worldPos.getX(), transformedAnchor.getX());
        int y = Math.subtractExact(worldPos.getY(), transformedAnchor.getY());
        int worldZ = Math.subtractExact(worldPos.getZ(), transformedAnchor.getZ());
        int mirroredX;
        int mirroredZ;
        switch (rotation) {
            case NONE -> {
                mirroredX = worldX;
                mirroredZ = worldZ;
            }
            case CLOCKWISE_90 -> {
                mirroredX = worldZ;
                mirroredZ = Math.negateExact(worldX);
            }
            case CLOCKWISE_180 -> {
                mirroredX = Math.negateExact(worldX);
                mirroredZ = Math.negateExact(worldZ);
            }
            case COUNTERCLOCKWISE_90 -> {
                mirroredX = Math.negateExact(worldZ);
                mirroredZ = worldX;
            }
            default -> throw new IllegalStateException("Unhandled projection rotation " + rotation);
        }
        return new BlockPos(
                mirrorX ? Math.negateExact(mirroredX) : mirroredX,
                y,
                mirrorZ ? Math.negateExact(mirroredZ) : mirroredZ
        );
    }

    /**
     * Mirrors on each flagged axis before rotating, the same order apply uses for coordinates.
     */
    public BlockState applyState(BlockState state) {
        Objects.requireNonNull(state, "state");
        BlockState transformed = state;
        if (mirrorX) {
            transformed = transformed.mirror(xMirror());
        }
        if (mirrorZ) {
            transformed = transformed.mirror(zMirror());
        }
        return transformed.rotate(blockRotation());
    }

    /**
     * Sends the direction's unit step vector through the same mirror-then-rotate steps as apply,
     * with no offset, then looks the vector up again. UP and DOWN have zero X and Z, so they come
     * back unchanged. Example: NORTH (0, 0, -1) under CLOCKWISE_90 becomes (1, 0, 0), which is
     * EAST.
     */
    public Direction applyDirection(Direction localDirection) {
        Objects.requireNonNull(localDirection, "localDirection");
        int x = mirrorX ? -localDirection.getStepX() : localDirection.getStepX();
        int y = localDirection.getStepY();
        int z = mirrorZ ? -localDirection.getStepZ() : localDirection.getStepZ();
        int transformedX;
        int transformedZ;
        switch (rotation) {
            case NONE -> {
                transformedX = x;
                transformedZ = z;
            }
            case CLOCKWISE_90 -> {
                transformedX = -z;
                transformedZ = x;
            }
            case CLOCKWISE_180 -> {
                transformedX = -x;
                transformedZ = -z;
            }
            case COUNTERCLOCKWISE_90 -> {
                transformedX = z;
                transformedZ = -x;
            }
            default -> throw new IllegalStateException("Unhandled projection rotation " + rotation);
        }
        return directionForSteps(transformedX, y, transformedZ);
    }

    /**
     * Tries all six directions through applyDirection. Mirroring and quarter turns map the six
     * unit vectors onto one another one-to-one, so exactly one matches.
     */
    public Direction inverseDirection(Direction worldDirection) {
        Objects.requireNonNull(worldDirection, "worldDirection");
        for (Direction localDirection : Direction.values()) {
            if (applyDirection(localDirection) == worldDirection) {
                return localDirection;
            }
        }
        throw new IllegalStateException("Projection transform did not map a local direction");
    }

    /**
     * Reverses applyState: it undoes the rotation first, then the Z and X mirrors in the opposite
     * order. Each mirror is simply applied again, because flipping twice restores the original.
     */
    public BlockState inverseState(BlockState state) {
        Objects.requireNonNull(state, "state");
        BlockState transformed = state.rotate(inverseBlockRotation());
        if (mirrorZ) {
            transformed = transformed.mirror(zMirror());
        }
        if (mirrorX) {
            transformed = transformed.mirror(xMirror());
        }
        return transformed;
    }

    public Rotation blockRotation() {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * The two 90-degree turns swap with each other, while NONE and CLOCKWISE_180 are their own
     * inverses.
     */
    private Rotation inverseBlockRotation() {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
        };
    }

    /**
     * FRONT_BACK swaps east and west, matching the X negation in apply.
     */
    public Mirror xMirror() {
        return mirrorX ? Mirror.FRONT_BACK : Mirror.NONE;
    }

    /**
     * LEFT_RIGHT swaps north and south, matching the Z negation in apply.
     */
    public Mirror zMirror() {
        return mirrorZ ? Mirror.LEFT_RIGHT : Mirror.NONE;
    }

    /**
     * Cell (x, y, z) sits at relative (x, y, z) minus anchorOffset. Mirrors, quarter turns and
     * shifts send box corners to box corners, so the component-wise min and max of the eight
     * transformed corners are exact inclusive bounds. Example: sizes 3, 1, 2, zero offsets,
     * CLOCKWISE_90: X spans {0, -1} and Z spans {0, 2}, so min is anchor+(-1, 0, 0) and max is
     * anchor+(0, 0, 2).
     */
    public ProjectionVolume volumeAtAnchor(BlockPos anchorWorldPos, int xSize, int ySize, int zSize, BlockPos anchorOffset) {
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(anchorOffset, "anchorOffset");
        if (xSize <= 0 || ySize <= 0 || zSize <= 0) {
            throw new IllegalArgumentException("Transformed volume dimensions must be positive");
        }
        BlockPos min = null;
        BlockPos max = null;
        for (int x : new int[] {0, xSize - 1}) {
            for (int y : new int[] {0, ySize - 1}) {
                for (int z : new int[] {0, zSize - 1}) {
                    BlockPos transformed = apply(anchorWorldPos, new BlockPos(
                            x - anchorOffset.getX(),
                            y - anchorOffset.getY(),
                            z - anchorOffset.getZ()
                    ));
                    min = min == null ? transformed : minPosition(min, transformed);
                    max = max == null ? transformed : maxPosition(max, transformed);
                }
            }
        }
        return new ProjectionVolume(min, max);
    }

    private static BlockPos minPosition(BlockPos first, BlockPos second) {
        return new BlockPos(
                Math.min(first.getX(), second.getX()),
                Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ())
        );
    }

    private static BlockPos maxPosition(BlockPos first, BlockPos second) {
        return new BlockPos(
                Math.max(first.getX(), second.getX()),
                Math.max(first.getY(), second.getY()),
                Math.max(first.getZ(), second.getZ())
        );
    }

    /**
     * Any vector that is not one of the six axial unit vectors throws.
     */
    private static Direction directionForSteps(int x, int y, int z) {
        for (Direction direction : Direction.values()) {
            if (direction.getStepX() == x && direction.getStepY() == y && direction.getStepZ() == z) {
                return direction;
            }
        }
        throw new IllegalArgumentException("Projection direction vector is not axial");
    }
}
