package com.weldatra.engineering.event;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.storage.LogisticsWarehouseSavedData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Keeps a warehouse core from being dismantled while it still tracks stock, so the stock is not
 * orphaned.
 */
public final class LogisticsWarehouseProtectionEvents {
    private LogisticsWarehouseProtectionEvents() {
    }

    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getState().is(ModBlocks.LOGISTICS_STORAGE_CORE.get())
                || !(level.getBlockEntity(event.getPos()) instanceof LogisticsStorageCoreBlockEntity core)) {
            return;
        }
        // The saved data is asked as well, for stock recorded under this warehouse id.
        if (!core.hasTrackedStock()
                && !LogisticsWarehouseSavedData.get(level.getServer()).hasTrackedStock(core.warehouseId())) {
            return;
        }
        event.setCanceled(true);
        event.getPlayer().sendOverlayMessage(
                Component.translatable("message.etg_engineering.logistics_storage_core.nonempty_break_blocked"));
    }
}
