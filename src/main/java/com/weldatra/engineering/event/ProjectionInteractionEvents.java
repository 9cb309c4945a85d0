/*
 * While the player sneaks, blocks the normal use of a projectable item on a Projection Marker. The
 * event is canceled with CONSUME, and nothing else happens here.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ProjectionInteractionEvents {
    private ProjectionInteractionEvents() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // Cancelling needs every one of these: sneaking, a non-empty stack that ProjectionPlan
        // accepts as projectable, and a stack that is not the Projection Blueprint, which is left
        // to normal handling.
        if (!event.getEntity().isSecondaryUseActive()
                || stack.isEmpty()
                || stack.is(ModItems.PROJECTION_BLUEPRINT.get())
                || !ProjectionPlan.isProjectableStack(stack)) {
            return;
        }
        if (!event.getLevel().getBlockState(event.getPos()).is(ModBlocks.PROJECTION_MARKER.get())) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }
}
