/*
 * Checks warehouse storage rules: how a StorageAuthority splits each key's stock into available,
 * reserved and in-transit amounts, how batches are all or nothing, how stock persists in world
 * saved data across a core reload and a codec round trip, and how terminal transfers keep the item
 * count the same between inventory and warehouse. The first and last tests build standalone
 * authorities. The saved-data test reuses the warehouse builder from WarehouseJobsTest on the live
 * test server.
 */
package com.weldatra.engineering.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WarehouseRulesTest {
    private static final StorageKey STONE = StorageKey.of(new ItemStack(Items.STONE));
    private static final StorageKey DIRT = StorageKey.of(new ItemStack(Items.DIRT));
    /**
     * A trillion items, well beyond int range, to show stock is counted as long.
     */
    private static final long TRILLION = 1_000_000_000_000L;

    @Test
    void authorityBatchesAreAllOrNothingAndAmountPlanesStaySeparate() {
        StorageAuthority<StorageKey> authority = new StorageAuthority<>();
        authority.insert(STONE, 100, StorageInterface.Action.COMMIT);
        assertTrue(authority.reserve(STONE, 40).committed());
        assertTrue(authority.beginTransit(STONE, 15).committed());
        // Reserving 40 of 100 leaves 60 available. Starting transit for 15 takes them from the 40
        // reserved, leaving 25, so available stays 60.
        assertEquals(new StorageAmounts(60, 25, 15), authority.amounts(STONE));
        // Only available stock can be withdrawn.
        assertEquals(60, authority.extract(STONE, 100, StorageInterface.Action.COMMIT));
        // Only 15 are in transit, so committing 16 fails with this status.
        assertEquals(StorageAuthority.Status.INSUFFICIENT_IN_TRANSIT, authority.commitTransit(STONE, 16).status());

        // Available stone is 0 after the extract above, so the withdraw fails and the dirt deposit
        // in the same batch is not applied either.
        StorageAuthority.BatchResult refused = authority.applyBatch(List.of(
                StorageMutation.deposit(DIRT, 5), StorageMutation.withdraw(STONE, 1)));
        assertFalse(refused.committed());
        assertEquals(0, authority.amount(DIRT));
        assertEquals(StorageAuthority.Status.INVALID_AMOUNT, authority.reserve(STONE, -1).status());
        // After Long.MAX_VALUE dirt, one more is refused with 0 rather than wrapping the count.
        authority.insert(DIRT, Long.MAX_VALUE, StorageInterface.Action.COMMIT);
        assertEquals(0, authority.insert(DIRT, 1, StorageInterface.Action.COMMIT));
    }

    @Test
    void stockLivesInWorldSavedDataAndSurvivesCoreReload() {
        BlockPos min = new BlockPos(2460, 70, 10);
        LogisticsStorageCoreBlockEntity core = WarehouseJobsTest.warehouse(min);
        core.authority().insert(STONE, TRILLION, StorageInterface.Action.COMMIT);
        // Reserving 400 gives the split the reloaded core must reproduce: TRILLION-400 available
        // and 400 reserved.
        core.authority().reserve(STONE, 400);
        LogisticsWarehouseSavedData data = LogisticsWarehouseSavedData.get(ModTestHost.server());
        assertTrue(data.hasTrackedStock(core.warehouseId()));

        // A fresh block entity gets only the saved custom tag, then its level, then onLoad. It
        // must come back with the same warehouse id and the same amounts.
        CompoundTag saved = core.saveCustomOnly(ModTestHost.level().registryAccess());
        LogisticsStorageCoreBlockEntity reloaded = new LogisticsStorageCoreBlockEntity(min, core.getBlockState());
        reloaded.loadCustomOnly(saved, ModTestHost.level().registryAccess());
        reloaded.setLevel(ModTestHost.level());
        reloaded.onLoad();
        assertEquals(core.warehouseId(), reloaded.warehouseId());
        assertEquals(new StorageAmounts(TRILLION - 400, 400, 0), reloaded.authority().amounts(STONE));

        Tag encoded = LogisticsWarehouseSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        LogisticsWarehouseSavedData restored = LogisticsWarehouseSavedData.CODEC.parse(NbtOps.INSTANCE, encoded).getOrThrow();
        assertEquals(new StorageAmounts(TRILLION - 400, 400, 0),
                restored.snapshot(core.warehouseId()).orElseThrow().get(STONE));
        // A newer schema is not loaded.
        ((CompoundTag) encoded).putInt("schema_version", LogisticsWarehouseSavedData.SCHEMA_VERSION + 1);
        assertFalse(LogisticsWarehouseSavedData.CODEC.parse(NbtOps.INSTANCE, encoded).getOrThrow()
                .hasTrackedStock(core.warehouseId()));
        assertFalse(data.hasTrackedStock(UUID.randomUUID()));
    }

    @Test
    void terminalTransferConservesStockWhenInventoryIsNearlyFull() {
        StorageAuthority<StorageKey> authority = new StorageAuthority<>();
        authority.insert(STONE, 80, StorageInterface.Action.COMMIT);
        SimpleContainer inventory = new SimpleContainer(1);
        inventory.setItem(0, new ItemStack(Items.STONE, 63));
        // The slot holds 63 stone, and a stone stack here tops out at 64, so asking for 64 moves
        // only 1 and the warehouse drops from 80 to 79.
        LogisticsStorageTerminalTransfer.Result withdrawn = LogisticsStorageTerminalTransfer.withdraw(authority, inventory, STONE, 64);
        assertEquals(1, withdrawn.moved());
        assertEquals(79, authority.amount(STONE));
        // Ten leave the slot (64 to 54) and the warehouse gains them (79 to 89).
        LogisticsStorageTerminalTransfer.Result deposited = LogisticsStorageTerminalTransfer.depositSlot(authority, inventory, 0, 10);
        assertEquals(10, deposited.moved());
        assertEquals(54, inventory.getItem(0).getCount());
        assertEquals(89, authority.amount(STONE));
        // A full warehouse (no room for a new key) takes nothing and the slot keeps its stack.
        StorageAuthority<StorageKey> full = new StorageAuthority<>(() -> 1L, () -> { });
        full.insert(DIRT, 1, StorageInterface.Action.COMMIT);
        assertEquals(0, LogisticsStorageTerminalTransfer.depositSlot(full, inventory, 0, 10).moved());
        assertEquals(54, inventory.getItem(0).getCount());
        assertEquals(Map.of(DIRT, new StorageAmounts(1, 0, 0)), full.snapshot());
    }
}
