package com.weldatra.engineering.projection;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Existing-block policy for one Projector placement request.
 *
 * Air can always be filled. Fluids are replaced only when allowed. Replaceable
 * and solid blocks are each governed by their own flag.
 */
public record ProjectionPlacementSettings(
        boolean protectBlockEntities,
        boolean replaceReplaceableBlocks,
        boolean replaceSolidBlocks,
        boolean allowFluids
) {
    public static final ProjectionPlacementSettings EMPTY_ONLY =
            new ProjectionPlacementSettings(true, false, false, false);

    /**
     * Checks run in order: air first, then fluids, then the replaceable flag, and only then the
     * solid flag.
     */
    public boolean canReplace(BlockState existingState) {
        if (existingState.isAir()) {
            return true;
        }
        // An allowed fluid still falls through to the replaceable check instead of being accepted
        // outright.
        if (existingState.liquid() && !allowFluids) {
            return false;
        }
        if (existingState.canBeReplaced()) {
            return replaceReplaceableBlocks;
        }
        return replaceSolidBlocks;
    }
}
