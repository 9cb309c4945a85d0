/*
 * Defines the area fill shapes. includes tests whether a position belongs to a shape using only
 * the volume's min and max corners. Patterns are looked up by id and cycled with next and previous
 * in declaration order, and ProjectionAreaPlanner calls includes for each position as it walks a
 * volume.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * 区域填充的形状模式，决定体积内哪些位置被包含。
 */
public enum ProjectionAreaPattern {
    SOLID("solid"),
    HOLLOW("hollow"),
    WALLS("walls"),
    FLOOR("floor"),
    CEILING("ceiling"),
    FRAME("frame");

    private static final String TRANSLATION_PREFIX = "tooltip.etg_engineering.projection_blueprint.area_pattern.";

    private final String id;

    ProjectionAreaPattern(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return TRANSLATION_PREFIX + id;
    }

    /**
     * Wraps around, so FRAME.next() is SOLID; in previous, floorMod makes SOLID.previous() FRAME
     * instead of giving a negative index.
     */
    public ProjectionAreaPattern next() {
        ProjectionAreaPattern[] patterns = values();
        return patterns[(ordinal() + 1) % patterns.length];
    }

    public ProjectionAreaPattern previous() {
        ProjectionAreaPattern[] patterns = values();
        return patterns[Math.floorMod(ordinal() - 1, patterns.length)];
    }

    /**
     * Matching is exact and case-sensitive; null, blank or unknown ids give empty, which
     * byIdOrDefault turns into SOLID.
     */
    public static Optional<ProjectionAreaPattern> byId(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        for (ProjectionAreaPattern pattern : values()) {
            if (pattern.id.equals(id)) {
                return Optional.of(pattern);
            }
        }
        return Optional.empty();
    }

    public static ProjectionAreaPattern byIdOrDefault(String id) {
        return byId(id).orElse(SOLID);
    }

    boolean includes(ProjectionVolume volume, BlockPos pos) {
        Objects.requireNonNull(volume, "volume");
        Objects.requireNonNull(pos, "pos");

        // A position is on an axis boundary when it equals either face on that axis. In a volume
        // one block thick in y, every position is on a y boundary, so HOLLOW, FLOOR and CEILING
        // each include the whole layer.
        boolean xBoundary = pos.getX() == volume.min().getX() || pos.getX() == volume.max().getX();
        boolean yBoundary = pos.getY() == volume.min().getY() || pos.getY() == volume.max().getY();
        boolean zBoundary = pos.getZ() == volume.min().getZ() || pos.getZ() == volume.max().getZ();

        return switch (this) {
            case SOLID -> true;
            case HOLLOW -> xBoundary || yBoundary || zBoundary;
            case WALLS -> xBoundary || zBoundary;
            case FLOOR -> pos.getY() == volume.min().getY();
            case CEILING -> pos.getY() == volume.max().getY();
            // Counting boundary axes keeps only the edges: a corner scores 3 and an edge block 2,
            // while a block inside a face scores 1 and is excluded.
            case FRAME -> (xBoundary ? 1 : 0) + (yBoundary ? 1 : 0) + (zBoundary ? 1 : 0) >= 2;
        };
    }
}
