/*
 * Routes right-clicks on the shell blocks of a completed comprehensive station to the station's
 * menu instead of letting the clicked block handle them. The handler reads three facts about the
 * click, asks shouldForwardToStation whether to take over, then resolves the core position through
 * ComprehensiveStationStructure and looks up the block entity there. Only when both lookups
 * succeed is the event cancelled, on both sides, and the menu opened on the server.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

public final class ComprehensiveStationInteractionEvents {
    private ComprehensiveStationInteractionEvents() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        boolean ioPort = event.getLevel().getBlockState(event.getPos()).is(ModBlocks.COMPREHENSIVE_IO_PORT.get());
        boolean secondaryUse = event.getEntity().isSecondaryUseActive();
        boolean placingBlock = event.getItemStack().getItem() instanceof BlockItem;
        if (!shouldForwardToStation(ioPort, secondaryUse, placingBlock)) {
            return;
        }
        Level level = event.getLevel();
        BlockPos corePos = ComprehensiveStationStructure.completeCoreForShellBlock(level, event.getPos());
        if (corePos == null) {
            return;
        }
        ComprehensiveStationBlockEntity station = stationAt(level, corePos);
        if (station == null) {
            return;
        }
        // Cancelling with a set result stops the clicked block and the held item from acting; the
        // client reports CONSUME and the server reports SUCCESS_SERVER, so both sides agree the
        // click was handled.
        event.setCancellationResult(level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS_SERVER);
        event.setCanceled(true);
        // Menus are opened by the server only, so the client stops here after cancelling.
        if (level.isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(station);
        }
    }

    /**
     * Without sneaking, every shell block except an IO port forwards. With sneaking, only an IO
     * port forwards, and only when the held item is not a block. For example, sneaking on an IO
     * port while holding a block returns false, so the block is placed normally.
     */
    static boolean shouldForwardToStation(boolean ioPort, boolean secondaryUse, boolean placingBlock) {
        if (!secondaryUse) {
            return !ioPort;
        }
        return ioPort && !placingBlock;
    }

    /**
     * Returns null when the core holds no block entity or one of another type, and the caller then
     * leaves the event alone.
     */
    private static @Nullable ComprehensiveStationBlockEntity stationAt(Level level, BlockPos corePos) {
        return level.getBlockEntity(corePos) instanceof ComprehensiveStationBlockEntity station ? station : null;
    }
}
