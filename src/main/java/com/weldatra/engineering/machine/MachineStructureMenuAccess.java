/*
 * Opens a machine menu for a clicked block. It uses the block's own menu-providing block entity,
 * or, if there is none, the block entity at the controller of a complete structure that contains
 * the block.
 */
package com.weldatra.engineering.machine;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class MachineStructureMenuAccess {
    private MachineStructureMenuAccess() {
    }

    public static InteractionResult open(Level level, BlockPos selectedPos, Player player) {
        Optional<MenuProvider> menu = directMenu(level, selectedPos)
                .or(() -> EtgMachineStructureProfiles.ALL.resolveComplete(level, selectedPos)
                        .flatMap(structure -> directMenu(level, structure.controllerPos())));
        if (menu.isEmpty()) {
            return resultForResolvedMenu(false);
        }
        // The client reports success without opening anything. Only the server opens the menu, and
        // only for a ServerPlayer; otherwise PASS is returned.
        if (level.isClientSide()) {
            return resultForResolvedMenu(true);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(menu.get());
            return resultForResolvedMenu(true);
        }
        return InteractionResult.PASS;
    }

    /**
     * Maps resolution to SUCCESS or PASS, so the interaction is consumed only when a menu was
     * found.
     */
    static InteractionResult resultForResolvedMenu(boolean menuResolved) {
        return menuResolved ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    private static Optional<MenuProvider> directMenu(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MenuProvider menuProvider
                ? Optional.of(menuProvider)
                : Optional.empty();
    }
}
