/*
 * Pins one physical projection by dimension, anchor, transform and blueprint reference, and is
 * compared through record equality. Null strings become empty and a negative revision becomes 0,
 * so missing fields and an absent reference compare equal. matches builds a fresh confirmation
 * from the current values and compares every field.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Identity of the exact physical projection composition.
 *
 * It does not include the selected placement policy.
 */
public record ProjectionPlacementConfirmation(
        String dimension,
        BlockPos anchorWorldPos,
        ProjectionTransform transform,
        String blueprintId,
        int revision,
        String checksum
) {
    public ProjectionPlacementConfirmation {
        dimension = dimension == null ? "" : dimension;
        Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
        Objects.requireNonNull(transform, "transform");
        blueprintId = blueprintId == null ? "" : blueprintId;
        // A negative revision becomes 0, the same value used when there is no reference.
        revision = Math.max(0, revision);
        checksum = checksum == null ? "" : checksum;
        // Stored as an immutable position, so later changes to a mutable BlockPos cannot alter
        // equality.
        anchorWorldPos = anchorWorldPos.immutable();
    }

    public static ProjectionPlacementConfirmation of(
            String dimension,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            Optional<ProjectionBlueprintReference> reference
    ) {
        Objects.requireNonNull(reference, "reference");
        return new ProjectionPlacementConfirmation(
                dimension,
                anchorWorldPos,
                transform,
                reference.map(ProjectionBlueprintReference::id).orElse(""),
                reference.map(ProjectionBlueprintReference::revision).orElse(0),
                reference.map(ProjectionBlueprintReference::checksum).orElse("")
        );
    }

    public boolean matches(
            String dimension,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            Optional<ProjectionBlueprintReference> reference
    ) {
        // Equality also depends on ProjectionTransform's own equals.
        return equals(of(dimension, anchorWorldPos, transform, reference));
    }
}
