/*
 * Recognizes a rectangular portal in a vertical plane: air or field blocks bordered by base and
 * anchor frame blocks, with exactly one anchor on the edges and none on the corners.
 * resolveFromInterior walks from an interior block down and left to the bottom-left cell, measures
 * the width, and checks the frame below; findHeight then scans rows upward to the top frame.
 * resolve starts from an anchor instead. The record derives frame, corner and interior positions
 * from bottomLeft, width and height.
 */
package com.weldatra.engineering.portal;

import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public record TeleportPortalStructure(
        BlockPos anchorPos,
        Direction.Axis axis,
        BlockPos bottomLeft,
        int width,
        int height
) {
    /**
     * Outer sizes are inner sizes plus two frame layers: 2+2=4, 3+2=5, 48+2=50.
     */
    public static final int MIN_OUTER_WIDTH = 4;
    public static final int MIN_OUTER_HEIGHT = 5;
    public static final int MAX_OUTER_SIZE = 50;
    public static final int MIN_INNER_WIDTH = 2;
    public static final int MIN_INNER_HEIGHT = 3;
    public static final int MAX_INNER_SIZE = 48;

    /**
     * Only X or Z planes are accepted, with an interior 2 to 48 wide and 3 to 48 tall;
     * resolveFromInterior checks the same size bounds first.
     */
    public TeleportPortalStructure {
        anchorPos = anchorPos.immutable();
        bottomLeft = bottomLeft.immutable();
        if (axis != Direction.Axis.X && axis != Direction.Axis.Z) {
            throw new IllegalArgumentException("Portal axis must be horizontal");
        }
        if (width < MIN_INNER_WIDTH || width > MAX_INNER_SIZE
                || height < MIN_INNER_HEIGHT || height > MAX_INNER_SIZE) {
            throw new IllegalArgumentException("Portal interior is outside supported bounds");
        }
    }

    /**
     * The anchor sits in the frame, so one of its four in-plane neighbours must be interior. Each
     * axis and neighbour is tried, and a match counts only if the portal found names this exact
     * position as its anchor, which skips an adjacent portal with a different anchor.
     */
    public static Optional<TeleportPortalStructure> resolve(BlockGetter level, BlockPos anchorPos) {
        for (Direction.Axis axis : List.of(Direction.Axis.X, Direction.Axis.Z)) {
            Direction right = right(axis);
            for (Direction direction : List.of(Direction.UP, Direction.DOWN, right, right.getOpposite())) {
                Optional<TeleportPortalStructure> result = resolveFromInterior(level, anchorPos.relative(direction), axis);
                if (result.isPresent() && result.get().anchorPos.equals(anchorPos)) {
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<TeleportPortalStructure> resolveFromInterior(
            BlockGetter level,
            BlockPos interiorPos,
            Direction.Axis axis
    ) {
        if (!isInterior(level.getBlockState(interiorPos))) {
            return Optional.empty();
        }
        Direction right = right(axis);
        BlockPos bottom = interiorPos;
        // Each walk is capped at 48 steps and stops at the first non-interior block.
        for (int descended = 0; descended < MAX_INNER_SIZE && isInterior(level.getBlockState(bottom.below())); descended++) {
            bottom = bottom.below();
        }
        BlockPos bottomLeft = bottom;
        for (int movedLeft = 0; movedLeft < MAX_INNER_SIZE
                && isInterior(level.getBlockState(bottomLeft.relative(right.getOpposite()))); movedLeft++) {
            bottomLeft = bottomLeft.relative(right.getOpposite());
        }
        if (!isFrame(level.getBlockState(bottomLeft.relative(right.getOpposite())))) {
            return Optional.empty();
        }
        // Width may reach 49, so an over-wide interior fails the check below rather than being cut
        // to 48. Example: two interior cells then a frame give width 2, and the block at offset 2
        // passes as the right frame.
        int width = 0;
        while (width <= MAX_INNER_SIZE && isInterior(level.getBlockState(bottomLeft.relative(right, width)))) {
            width++;
        }
        if (width < MIN_INNER_WIDTH || width > MAX_INNER_SIZE
                || !isFrame(level.getBlockState(bottomLeft.relative(right, width)))) {
            return Optional.empty();
        }
        for (int horizontal = 0; horizontal < width; horizontal++) {
            if (!isFrame(level.getBlockState(bottomLeft.relative(right, horizontal).below()))) {
                return Optional.empty();
            }
        }

        int height = findHeight(level, bottomLeft, right, width);
        if (height < MIN_INNER_HEIGHT || height > MAX_INNER_SIZE) {
            return Optional.empty();
        }

        // Only edge positions are counted, so exactly one anchor is required there; an anchor on a
        // corner is not counted, so it is rejected separately below.
        List<BlockPos> anchors = requiredFramePositions(bottomLeft, right, width, height).stream()
                .filter(pos -> level.getBlockState(pos).is(ModBlocks.TELEPORT_ANCHOR.get()))
                .toList();
        if (anchors.size() != 1) {
            return Optional.empty();
        }
        TeleportPortalStructure structure = new TeleportPortalStructure(anchors.getFirst(), axis, bottomLeft, width, height);
        boolean anchorInOptionalCorner = structure.optionalCornerPositions().stream()
                .anyMatch(pos -> level.getBlockState(pos).is(ModBlocks.TELEPORT_ANCHOR.get()));
        return anchorInOptionalCorner ? Optional.empty() : Optional.of(structure);
    }

    // Returns the interior height, or 0 if the side columns or the top row are not a proper frame.
    private static int findHeight(BlockGetter level, BlockPos bottomLeft, Direction right, int width) {
        // A row that is all interior needs frame on both sides before the next row is read, and
        // the first all-frame row is the top, so its index is the height. Example: three interior
        // rows under a frame row return 3. A mixed row, any other block, or no top within 49 rows
        // gives 0.
        for (int vertical = 0; vertical <= MAX_INNER_SIZE; vertical++) {
            boolean sawInterior = false;
            boolean sawFrame = false;
            for (int horizontal = 0; horizontal < width; horizontal++) {
                BlockState state = level.getBlockState(bottomLeft.above(vertical).relative(right, horizontal));
                if (isInterior(state)) {
                    sawInterior = true;
                } else if (isFrame(state)) {
                    sawFrame = true;
                } else {
                    return 0;
                }
            }
            if (sawInterior && sawFrame) {
                return 0;
            }
            if (sawFrame) {
                return vertical;
            }

            BlockPos leftFrame = bottomLeft.above(vertical).relative(right.getOpposite());
            BlockPos rightFrame = bottomLeft.above(vertical).relative(right, width);
            if (!isFrame(level.getBlockState(leftFrame)) || !isFrame(level.getBlockState(rightFrame))) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The 2*width + 2*height edge blocks that must be frame, without the four corners.
     */
    public List<BlockPos> requiredFramePositions() {
        return requiredFramePositions(bottomLeft, right(axis), width, height);
    }

    /**
     * Corners are not required to be frame; resolveFromInterior only rejects an anchor in one.
     */
    public List<BlockPos> optionalCornerPositions() {
        Direction right = right(axis);
        return List.of(
                bottomLeft.below().relative(right.getOpposite()),
                bottomLeft.below().relative(right, width),
                bottomLeft.above(height).relative(right.getOpposite()),
                bottomLeft.above(height).relative(right, width)
        );
    }

    public List<BlockPos> interiorPositions() {
        Direction right = right(axis);
        List<BlockPos> positions = new ArrayList<>(width * height);
        for (int vertical = 0; vertical < height; vertical++) {
            for (int horizontal = 0; horizontal < width; horizontal++) {
                positions.add(bottomLeft.above(vertical).relative(right, horizontal));
            }
        }
        return List.copyOf(positions);
    }

    /**
     * Positions off the portal's plane fail first; then the offsets along the axis and up from
     * bottomLeft must fall in [0, width) and [0, height). Example: with bottomLeft x=10 and width
     * 3 on the X axis, x from 10 to 12 qualifies.
     */
    public boolean containsInterior(BlockPos pos) {
        if ((axis == Direction.Axis.X && pos.getZ() != bottomLeft.getZ())
                || (axis == Direction.Axis.Z && pos.getX() != bottomLeft.getX())) {
            return false;
        }
        int horizontal = pos.get(axis) - bottomLeft.get(axis);
        int vertical = pos.getY() - bottomLeft.getY();
        return horizontal >= 0 && horizontal < width && vertical >= 0 && vertical < height;
    }

    private static List<BlockPos> requiredFramePositions(BlockPos bottomLeft, Direction right, int width, int height) {
        List<BlockPos> positions = new ArrayList<>(width * 2 + height * 2);
        for (int horizontal = 0; horizontal < width; horizontal++) {
            positions.add(bottomLeft.below().relative(right, horizontal));
            positions.add(bottomLeft.above(height).relative(right, horizontal));
        }
        for (int vertical = 0; vertical < height; vertical++) {
            positions.add(bottomLeft.above(vertical).relative(right.getOpposite()));
            positions.add(bottomLeft.above(vertical).relative(right, width));
        }
        return List.copyOf(positions);
    }

    public static boolean isFrame(BlockState state) {
        return state.is(ModBlocks.TELEPORT_BASE.get()) || state.is(ModBlocks.TELEPORT_ANCHOR.get());
    }

    /**
     * Field blocks count as interior alongside air, so a portal already filled with field blocks
     * still resolves.
     */
    public static boolean isInterior(BlockState state) {
        return state.isAir() || state.is(ModBlocks.TELEPORT_FIELD.get());
    }

    /**
     * The positive direction of the axis, east for X and south for Z; every width offset is
     * measured along it.
     */
    public static Direction right(Direction.Axis axis) {
        return axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
    }
}
