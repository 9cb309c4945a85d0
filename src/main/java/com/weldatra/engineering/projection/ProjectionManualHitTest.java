/*
 * Finds which block cell a line segment from rayStart to rayEnd enters first, among a set of
 * candidate positions. Each position is treated as a unit cube and tested with a per-axis slab
 * intersection. The hit with the smallest segment parameter wins, and ties are broken by Y, then
 * Z, then X, so the result does not depend on stream order. The public entry points first filter
 * their cells, keeping queueable preview cells or selectable edit cells, and the edit variants
 * also return the face that was entered.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class ProjectionManualHitTest {
    private ProjectionManualHitTest() {
    }

    public static Optional<BlockPos> closestQueueableCell(
        List<ProjectionPreviewSnapshot.Cell> cells,
        Vec3 rayStart,
        Vec3 rayEnd
    ) {
        return closestCell(
            cells.stream()
                .filter(ProjectionPreviewSnapshot.Cell::queueable)
                .map(ProjectionPreviewSnapshot.Cell::pos),
            rayStart,
            rayEnd
        );
    }

    static Optional<BlockPos> closestCell(Stream<BlockPos> positions, Vec3 rayStart, Vec3 rayEnd) {
        return closestIntersection(positions, rayStart, rayEnd).map(Intersection::pos);
    }

    public static Optional<Hit> closestEditableCell(List<EditCell> cells, Vec3 rayStart, Vec3 rayEnd) {
        Objects.requireNonNull(cells, "cells");
        return closestEditablePositions(cells.stream().filter(EditCell::selectable).map(EditCell::pos), rayStart, rayEnd);
    }

    public static Optional<Hit> closestEditablePositions(Stream<BlockPos> positions, Vec3 rayStart, Vec3 rayEnd) {
        return closestIntersection(Objects.requireNonNull(positions, "positions"), rayStart, rayEnd)
            .map(intersection -> new Hit(intersection.pos(), intersection.face()));
    }

    private static Optional<Intersection> closestIntersection(Stream<BlockPos> positions, Vec3 rayStart, Vec3 rayEnd) {
        Objects.requireNonNull(positions, "positions");
        Objects.requireNonNull(rayStart, "rayStart");
        Objects.requireNonNull(rayEnd, "rayEnd");
        return positions
            .map(pos -> intersection(pos, rayStart, rayEnd))
            .filter(Optional::isPresent)
            .map(Optional::orElseThrow)
            .min(Intersection::compareTo);
    }

    /**
     * The parameter runs from 0 at rayStart to 1 at rayEnd, so only hits within the segment count.
     * Example: a start of (0.5,0.5,-1), an end of (0.5,0.5,3) and a cube at the origin give Z slab
     * values 0.25 and 0.5. That makes near 0.25 with face NORTH, and the X and Y axes are parallel
     * but inside their slabs.
     */
    private static Optional<Intersection> intersection(BlockPos pos, Vec3 rayStart, Vec3 rayEnd) {
        Vec3 direction = rayEnd.subtract(rayStart);
        double near = 0.0D;
        double far = 1.0D;
        Direction face = null;
        double[] origins = new double[]{rayStart.x, rayStart.y, rayStart.z};
        double[] directions = new double[]{direction.x, direction.y, direction.z};
        int[] minimums = new int[]{pos.getX(), pos.getY(), pos.getZ()};
        for (int axis = 0; axis < 3; axis++) {
            double axisDirection = directions[axis];
            // An axis with almost no direction is parallel to its slab. The start must then lie
            // within that slab, boundaries included, or the segment can never hit the cube.
            if (Math.abs(axisDirection) < 1.0E-9D) {
                if (origins[axis] < minimums[axis] || origins[axis] > minimums[axis] + 1.0D) {
                    return Optional.empty();
                }
                continue;
            }
            double first = (minimums[axis] - origins[axis]) / axisDirection;
            double second = (minimums[axis] + 1.0D - origins[axis]) / axisDirection;
            double axisNear = Math.min(first, second);
            // The tolerance means near, and with it the face, change only when an axis enters
            // strictly later. On equal entry times the face of the earlier axis is kept.
            if (axisNear > near + 1.0E-9D) {
                near = axisNear;
                face = entryFace(axis, axisDirection);
            }
            far = Math.min(far, Math.max(first, second));
            if (near > far) {
                return Optional.empty();
            }
        }
        // A face that was never set means no axis entry came after the segment start. This covers
        // a segment starting inside the cube, which is therefore rejected.
        if (near < 0.0D || near > 1.0D || face == null) {
            return Optional.empty();
        }
        return Optional.of(new Intersection(pos.immutable(), near, face));
    }

    /**
     * The entered face is the one opposite the travel direction. Moving toward +X enters through
     * the WEST face.
     */
    private static Direction entryFace(int axis, double axisDirection) {
        return switch (axis) {
            case 0 -> axisDirection > 0.0D ? Direction.WEST : Direction.EAST;
            case 1 -> axisDirection > 0.0D ? Direction.DOWN : Direction.UP;
            case 2 -> axisDirection > 0.0D ? Direction.NORTH : Direction.SOUTH;
            default -> throw new IllegalArgumentException("Projection hit-test axis is invalid");
        };
    }

    public record EditCell(BlockPos pos, boolean visible, boolean manuallyRetired, boolean removed, boolean withinBudget) {
        public EditCell {
            pos = Objects.requireNonNull(pos, "pos").immutable();
        }

        /**
         * A cell can be picked only when it is visible, within budget, not removed and not
         * manually retired.
         */
        public boolean selectable() {
            return visible && !manuallyRetired && !removed && withinBudget;
        }
    }

    public record Hit(BlockPos pos, Direction face) {
        public Hit {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(face, "face");
        }
    }

    /**
     * Orders intersections by distance along the segment, then by Y, Z and X, which gives a total
     * and repeatable order for min.
     */
    private record Intersection(BlockPos pos, double parameter, Direction face) implements Comparable<Intersection> {
        @Override
        public int compareTo(Intersection other) {
            int parameterComparison = Double.compare(parameter, other.parameter);
            if (parameterComparison != 0) {
                return parameterComparison;
            }
            int yComparison = Integer.compare(pos.getY(), other.pos.getY());
            if (yComparison != 0) {
                return yComparison;
            }
            int zComparison = Integer.compare(pos.getZ(), other.pos.getZ());
            return zComparison != 0 ? zComparison : Integer.compare(pos.getX(), other.pos.getX());
        }
    }
}
