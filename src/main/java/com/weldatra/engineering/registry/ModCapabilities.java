/*
 * Registers item capabilities so other code can reach a logistics storage core's item handler,
 * either on the core's own block entity or through any casing block tied to a core. register must
 * receive the RegisterCapabilitiesEvent, and it reads the registered core entity type and casing
 * block from their holders at that time.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.storage.LogisticsStorageTopologyIndex;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ModCapabilities {
    private ModCapabilities() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // Both lambdas ignore the side, so every face and a null side give the same handler. A
        // casing for which resolveCasingOwner finds no core yields null, meaning no capability.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                ModBlockEntities.LOGISTICS_STORAGE_CORE.get(),
                (blockEntity, side) -> blockEntity.resourceHandler()
        );
        // Casings expose the item handler of the storage core that owns them (server side only).
        event.registerBlock(
                Capabilities.Item.BLOCK,
                (level, pos, state, blockEntity, side) -> level instanceof ServerLevel serverLevel
                        ? LogisticsStorageTopologyIndex.resolveCasingOwner(serverLevel, pos)
                        .map(LogisticsStorageCoreBlockEntity::resourceHandler)
                        .map(handler -> handler)
                        .orElse(null)
                        : null,
                ModBlocks.LOGISTICS_STORAGE_CASING.get()
        );
    }
}
