/*
 * Turns a right-click on any block of a complete Matter Updater structure into opening that
 * structure's menu. MatterUpdaterStructure resolves the clicked block to a core position, and the
 * core's block entity is fetched. The event is then canceled on both client and server so normal
 * block and item use does not run, and only the server opens the menu.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.machine.MatterUpdaterStructure;
import com.weldatra.engineering.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

public final class MatterUpdaterInteractionEvents {
    private MatterUpdaterInteractionEvents() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Sneaking or holding a Secondary Crystal leaves the click to normal handling.
        if (event.getEntity().isSecondaryUseActive() || event.getItemStack().is(ModItems.SECONDARY_CRYSTAL.get())) {
            return;
        }

        Level level = event.getLevel();
        BlockPos corePos = MatterUpdaterStructure.completeCoreForShellBlock(level, event.getPos());
        // A null core means the clicked block is not part of a complete structure, so the click is
        // left alone.
        if (corePos == null) {
            return;
        }

        MatterUpdaterBlockEntity updater = updaterAt(level, corePos);
        if (updater == null) {
            return;
        }

        // CONSUME on the client and SUCCESS_SERVER on the server report the click as handled on
        // each side.
        event.setCancellationResult(
                level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS_SERVER
        );
        event.setCanceled(true);
        if (level.isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(updater);
        }
    }

    private static @Nullable MatterUpdaterBlockEntity updaterAt(Level level, BlockPos corePos) {
        return level.getBlockEntity(corePos) instanceof MatterUpdaterBlockEntity updater ? updater : null;
    }
}
