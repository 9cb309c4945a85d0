/*
 * Each mode pairs a string id, used for lookup and translation keys, with fixed placement
 * settings. next and previous cycle through the modes in declaration order, wrapping at both ends.
 * byId, fromSettings and forPolicies map values back to a mode, and byIdOrDefault, fromSettings
 * and forPolicies fall back to EMPTY_ONLY. Every mode protects block entities.
 */
package com.weldatra.engineering.projection;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Player-selectable placement modes, each mapped to a fixed combination of
 * placement settings.
 */
public enum ProjectionPlacementMode {
    EMPTY_ONLY(
            "empty_only",
            ProjectionPlacementSettings.EMPTY_ONLY
    ),
    REPLACE_REPLACEABLE(
            "replace_replaceable",
            new ProjectionPlacementSettings(true, true, false, false)
    ),
    REPLACE_REPLACEABLE_AND_FLUIDS(
            "replace_replaceable_fluids",
            new ProjectionPlacementSettings(true, true, false, true)
    ),
    REPLACE_SOLID(
            "replace_solid",
            new ProjectionPlacementSettings(true, true, true, false)
    ),
    REPLACE_SOLID_AND_FLUIDS(
            "replace_solid_fluids",
            new ProjectionPlacementSettings(true, true, true, true)
    );

    private static final String TRANSLATION_PREFIX =
            "tooltip.etg_engineering.projection_blueprint.placement_mode.";

    private final String id;
    private final ProjectionPlacementSettings settings;

    ProjectionPlacementMode(String id, ProjectionPlacementSettings settings) {
        this.id = id;
        this.settings = settings;
    }

    public String id() {
        return id;
    }

    public ProjectionPlacementSettings settings() {
        return settings;
    }

    public String translationKey() {
        return TRANSLATION_PREFIX + id;
    }

    public ProjectionPlacementMode next() {
        ProjectionPlacementMode[] modes = values();
        // Wraps forward; for example, from REPLACE_SOLID_AND_FLUIDS (ordinal 4) the next mode is
        // EMPTY_ONLY.
        return modes[(ordinal() + 1) % modes.length];
    }

    public ProjectionPlacementMode previous() {
        ProjectionPlacementMode[] modes = values();
        // floorMod wraps backward: from EMPTY_ONLY, ordinal minus 1 is -1, which becomes 4,
        // REPLACE_SOLID_AND_FLUIDS; plain % would give -1.
        return modes[Math.floorMod(ordinal() - 1, modes.length)];
    }

    public static Optional<ProjectionPlacementMode> byId(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }

        for (ProjectionPlacementMode mode : values()) {
            // The match is exact and case-sensitive.
            if (mode.id.equals(id)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }

    public static ProjectionPlacementMode byIdOrDefault(String id) {
        return byId(id).orElse(EMPTY_ONLY);
    }

    public static ProjectionPlacementMode fromSettings(
            ProjectionPlacementSettings settings
    ) {
        Objects.requireNonNull(settings, "settings");
        for (ProjectionPlacementMode mode : values()) {
            // Settings that fit no mode, such as ones with protectBlockEntities false, fall
            // through to EMPTY_ONLY.
            if (mode.settings.equals(settings)) {
                return mode;
            }
        }
        return EMPTY_ONLY;
    }

    public static ProjectionPlacementMode forPolicies(
            boolean replaceReplaceableBlocks,
            boolean replaceSolidBlocks,
            boolean allowFluids
    ) {
        // The solid flag takes precedence, and the replaceable flag is ignored when it is set,
        // since both solid modes also replace replaceable blocks.
        if (replaceSolidBlocks) {
            return allowFluids
                    ? REPLACE_SOLID_AND_FLUIDS
                    : REPLACE_SOLID;
        }
        if (replaceReplaceableBlocks) {
            return allowFluids
                    ? REPLACE_REPLACEABLE_AND_FLUIDS
                    : REPLACE_REPLACEABLE;
        }
        return EMPTY_ONLY;
    }

    public static List<String> ids() {
        // Ids come back in declaration order, the same order next follows.
        return Arrays.stream(values()).map(ProjectionPlacementMode::id).toList();
    }
}
