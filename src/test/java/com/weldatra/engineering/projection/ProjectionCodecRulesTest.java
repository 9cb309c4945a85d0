/*
 * Checks that a two-block plan with the clicked-block placement mode is equal to itself after
 * writePlan and readPlan. It also checks that write, hasEmbeddedPlan, clear and read agree on one
 * root tag, so that after clear, read returns empty.
 */
package com.weldatra.engineering.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ProjectionCodecRulesTest {
    @Test
    void blueprintPlanSurvivesAnNbtRoundTripAndAMissingPlanReadsEmpty() {
        // Makes sure the test server is running before block states are built and encoded.
        ModTestHost.server();
        // The plan is 3×2×1, and the planks entry at (2,1,0) sits in the far corner of that size.
        ProjectionBlueprintData plan = new ProjectionBlueprintData(3, 2, 1, new BlockPos(1, 0, 0), List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(2, 1, 0, Blocks.OAK_PLANKS.defaultBlockState())))
                .withPlacementAnchorMode(ProjectionBlueprintData.PlacementAnchorMode.CLICKED_BLOCK);
        CompoundTag tag = ProjectionBlueprintCodec.writePlan(plan);
        assertEquals(plan, ProjectionBlueprintCodec.readPlan(tag).orElseThrow());
        CompoundTag root = new CompoundTag();
        ProjectionBlueprintCodec.write(root, plan);
        assertTrue(ProjectionBlueprintCodec.hasEmbeddedPlan(root));
        // Clear removes what write embedded, so read on the same root finds no plan.
        ProjectionBlueprintCodec.clear(root);
        assertTrue(ProjectionBlueprintCodec.read(root).isEmpty());
    }
}
