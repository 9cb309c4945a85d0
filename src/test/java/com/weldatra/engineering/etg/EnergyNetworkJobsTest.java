/*
 * Tests the ETG network: collector prisms feeding crystal cores, pointer linking, core and prism
 * saves, the secondary crystal, chest rewards and access to neighbouring storage. Each test clears
 * a box at its own coordinates before placing blocks, because the shared world keeps blocks from
 * earlier runs. Messages are checked through player.last(), a string made of a translation key
 * followed by its arguments in brackets. ModTestHost.tick drives the block entities between steps.
 */
package com.weldatra.engineering.etg;

import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.clear;
import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.hit;
import static com.weldatra.engineering.etg.EnergyNetworkJobsSupport.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.CollectorPrismBlock;
import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.CrystalCoreItemData;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.SecondaryCrystalChestRewardsSavedData;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class EnergyNetworkJobsTest {
    private static ServerLevel level() {
        return ModTestHost.level();
    }

    /**
     * Sets the block with UPDATE_ALL so its block entity is created, then casts it. A wrong type
     * fails with a ClassCastException.
     */
    private static <T> T place(BlockPos pos, Block block, Class<T> type) {
        level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return type.cast(level().getBlockEntity(pos));
    }

    /**
     * Puts stone on all six faces, which blocks any air path to the block.
     */
    private static void enclose(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            level().setBlock(pos.relative(direction), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    // 1 ETG per 20 ticks, pushed at most 8 per tick to the bound core; a full prism idles.
    @Test
    void collectorPrismGainsEtgAndPushesItToItsBoundCore() {
        BlockPos prismPos = new BlockPos(1000, 64, 0);
        BlockPos corePos = new BlockPos(1002, 64, 0);
        clear(prismPos.offset(-1, -1, -1), corePos.offset(1, 1, 1));
        var prism = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        var core = place(corePos, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        prism.bindCore(corePos);
        assertTrue(prism.isLinkOperational());

        // At 1 ETG per 20 ticks, 41 ticks produce 2, from ticks 20 and 40. Both have already been
        // pushed to the core, so the prism holds none.
        ModTestHost.tick(41);
        assertEquals(2, core.etg().stored());
        assertEquals(0, prism.etg().stored());

        // With 100 in the prism, one tick pushes the cap of 8. The core goes from 2 to 10 and the
        // prism from 100 to 92.
        prism.etg().receive(100, false);
        ModTestHost.tick(1);
        assertEquals(10, core.etg().stored());
        assertEquals(92, prism.etg().stored());

        prism.clearBoundCore();
        // With no core to push to, 92 + 2000 is capped at the prism's 2000. The full prism then
        // stops showing ACTIVE.
        prism.etg().receive(2000, false);
        ModTestHost.tick(25);
        assertEquals(2000, prism.etg().stored());
        assertFalse(level().getBlockState(prismPos).getValue(CollectorPrismBlock.ACTIVE));
    }

    // The periodic recheck pauses a link whose air path got blocked, and nothing is pushed.
    @Test
    void blockedPathPausesTheLinkAtTheNextRecheck() {
        BlockPos prismPos = new BlockPos(1000, 64, 20);
        BlockPos corePos = new BlockPos(1003, 64, 20);
        clear(prismPos.offset(-1, -1, -1), corePos.offset(1, 1, 1));
        var prism = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        var core = place(corePos, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        prism.bindCore(corePos);
        // The stone goes up after binding, so the link was intact when it was made and only the
        // periodic recheck can notice the block.
        enclose(corePos);
        prism.etg().receive(50, false);
        ModTestHost.tick(20);
        assertFalse(prism.isLinkOperational());
        // Whatever was pushed before the recheck is recorded here; the next 5 ticks must not
        // change it.
        int pushed = core.etg().stored();
        ModTestHost.tick(5);
        assertEquals(pushed, core.etg().stored());
        // The binding remains after the pause, so a blocked path pauses the link without clearing
        // it.
        assertTrue(prism.boundCorePos().isPresent());
    }

    // Right-click readouts on the prism and the core.
    @Test
    void prismAndCoreReportTheirStatus() {
        BlockPos prismPos = new BlockPos(1000, 64, 40);
        BlockPos corePos = new BlockPos(1002, 64, 40);
        clear(prismPos.offset(-1, -1, -1), corePos.offset(1, 1, 1));
        var prism = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        var core = place(corePos, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        prism.etg().receive(5, false);
        core.etg().receive(7, false);
        var player = ModTestHost.join("readout");

        // The prism's status shows 5 stored out of 2000 and its link state. The core's status
        // reports 7 out of 100000.
        level().getBlockState(prismPos).useWithoutItem(level(), player, hit(prismPos));
        assertEquals("message.etg_engineering.collector_prism.status[5, 2000, "
                + "message.etg_engineering.collector_prism.unbound]", player.last());
        prism.bindCore(corePos);
        level().getBlockState(prismPos).useWithoutItem(level(), player, hit(prismPos));
        assertEquals("message.etg_engineering.collector_prism.status[5, 2000, "
                + "message.etg_engineering.collector_prism.linked[1002, 64, 40]]", player.last());
        level().getBlockState(corePos).useWithoutItem(level(), player, hit(corePos));
        assertEquals("message.etg_engineering.etg_storage.status[block.etg_engineering.etg_crystal_core, 7, 100000]",
                player.last());
    }

    // The pointer selects a prism, then binds it to a core in range with an air path.
    @Test
    void pointerLinksAPrismToACoreAndRefusesBadLinks() {
        BlockPos prismPos = new BlockPos(1020, 64, 0);
        BlockPos corePos = new BlockPos(1024, 64, 0);
        // Along x, one core is 4 blocks from the prism and one is 7. The link range lies between
        // those. The core 4 blocks along z is in range but walled in.
        BlockPos farCore = new BlockPos(1027, 64, 0);
        BlockPos walledCore = new BlockPos(1020, 64, 4);
        clear(prismPos.offset(-2, -2, -2), new BlockPos(1028, 66, 6));
        var prism = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        place(corePos, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        place(farCore, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        place(walledCore, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        enclose(walledCore);
        var player = ModTestHost.join("pointer");
        ItemStack pointer = new ItemStack(ModItems.POINTER.get());
        PointerItem item = ModItems.POINTER.get();

        // Clicking a core with no prism selected is refused.
        item.useOn(useOn(player, pointer, corePos));
        assertEquals("message.etg_engineering.pointer.select_collector_first", player.last());

        item.useOn(useOn(player, pointer, prismPos));
        item.useOn(useOn(player, pointer, farCore));
        assertEquals("message.etg_engineering.pointer.out_of_range", player.last());
        item.useOn(useOn(player, pointer, walledCore));
        assertEquals("message.etg_engineering.pointer.path_blocked", player.last());
        // Refused targets leave the prism selection in place.
        assertTrue(PointerItem.selection(pointer).isPresent());

        item.useOn(useOn(player, pointer, corePos));
        // The linked message gives the prism's coordinates and then the core's.
        assertEquals("message.etg_engineering.pointer.linked[1020, 64, 0, 1024, 64, 0]", player.last());
        assertTrue(prism.isBoundTo(corePos) && prism.isLinkOperational());
        assertTrue(PointerItem.selection(pointer).isEmpty());

        // A sneaking click on the prism clears its binding.
        player.setShiftKeyDown(true);
        item.useOn(useOn(player, pointer, prismPos));
        player.setShiftKeyDown(false);
        assertEquals("message.etg_engineering.pointer.cleared", player.last());
        assertTrue(prism.boundCorePos().isEmpty());

        // A prism replaced at the same spot has a new id, so the old selection is dropped.
        item.useOn(useOn(player, pointer, prismPos));
        // Breaking and placing the prism again gives a new block entity with a new id. The
        // pointer's stored selection no longer matches it, so the core click reports a missing
        // collector.
        level().setBlock(prismPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        var replaced = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        item.useOn(useOn(player, pointer, corePos));
        assertEquals("message.etg_engineering.pointer.collector_missing", player.last());
        assertTrue(replaced.boundCorePos().isEmpty());
        assertTrue(PointerItem.selection(pointer).isEmpty());
    }

    // A broken core drops itself carrying its ETG.
    @Test
    void brokenCrystalCoreDropKeepsItsEtg() {
        BlockPos corePos = new BlockPos(1040, 64, 0);
        clear(corePos, corePos);
        var core = place(corePos, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        core.etg().receive(1234, false);

        // Passing the block entity lets the drop carry the core's stored ETG.
        List<ItemStack> drops = Block.getDrops(level().getBlockState(corePos), level(), corePos, core);

        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().is(ModBlocks.ETG_CRYSTAL_CORE.get().asItem()));
        assertEquals(1234, CrystalCoreItemData.storedEtg(drops.getFirst()));
        assertEquals(0, CrystalCoreItemData.storedEtg(new ItemStack(ModBlocks.ETG_CRYSTAL_CORE.get().asItem())));

        // Placed again, the core has its charge back.
        level().setBlock(corePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Stone below serves as support, and clicking its top face places the core back at
        // corePos.
        level().setBlock(corePos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        var player = ModTestHost.join("core_drop");
        ItemStack drop = drops.getFirst();
        drop.useOn(useOn(player, drop, corePos.below()));
        assertEquals(1234, ((CrystalCoreBlockEntity) level().getBlockEntity(corePos)).etg().stored());
    }

    // The prism's save keeps charge, id and binding; a missing bind flag or a bad id load safely.
    @Test
    void collectorPrismSaveRoundTrips() {
        BlockPos prismPos = new BlockPos(1040, 64, 20);
        clear(prismPos, prismPos);
        var prism = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        prism.etg().receive(37, false);
        // Nothing stands three blocks east, but the binding is saved anyway.
        prism.bindCore(prismPos.east(3));
        CompoundTag tag = prism.saveCustomOnly(level().registryAccess());

        var loaded = new CollectorPrismBlockEntity(prismPos, prism.getBlockState());
        loaded.loadCustomOnly(tag, level().registryAccess());
        assertEquals(37, loaded.etg().stored());
        assertEquals(prism.collectorId(), loaded.collectorId());
        assertTrue(loaded.isBoundTo(prismPos.east(3)));

        // Without the bind flag the binding is dropped. An unparsable id gives a different id from
        // the original, and 5000 ETG is capped to the capacity of 2000.
        tag.remove("HasBoundCore");
        tag.putString("CollectorId", "not-a-uuid");
        tag.putInt("Etg", 5000);
        loaded.loadCustomOnly(tag, level().registryAccess());
        assertTrue(loaded.boundCorePos().isEmpty());
        assertFalse(prism.collectorId().equals(loaded.collectorId()));
        assertEquals(2000, loaded.etg().stored());
    }

    // The crystal takes ETG from a prism and fills any other ETG block, capped at 2000.
    @Test
    void secondaryCrystalChargesFromAPrismAndDischargesIntoACore() {
        BlockPos prismPos = new BlockPos(1050, 64, 0);
        BlockPos corePos = new BlockPos(1052, 64, 0);
        clear(prismPos, corePos);
        var prism = place(prismPos, ModBlocks.COLLECTOR_PRISM.get(), CollectorPrismBlockEntity.class);
        var core = place(corePos, ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        var player = ModTestHost.join("crystal");
        SecondaryCrystalItem item = ModItems.SECONDARY_CRYSTAL.get();
        ItemStack crystal = new ItemStack(item);
        prism.etg().receive(50, false);

        // The crystal takes all 50 ETG from the prism.
        item.onItemUseFirst(crystal, useOn(player, crystal, prismPos));
        assertEquals(50, SecondaryCrystalItem.storedEtg(crystal));
        assertEquals(0, prism.etg().stored());
        assertEquals("message.etg_engineering.secondary_crystal.absorbed[50, 50, 2000]", player.last());

        item.onItemUseFirst(crystal, useOn(player, crystal, corePos));
        assertEquals(50, core.etg().stored());
        assertEquals(0, SecondaryCrystalItem.storedEtg(crystal));
        item.onItemUseFirst(crystal, useOn(player, crystal, corePos));
        assertEquals("message.etg_engineering.secondary_crystal.empty", player.last());

        ItemStack nearlyFull = SecondaryCrystalItem.chargedStack(1990);
        prism.etg().receive(50, false);
        // A crystal holding 1990 has room for only 10 of the prism's 50, leaving 40 in the prism.
        // A second use reports the crystal as full.
        item.onItemUseFirst(nearlyFull, useOn(player, nearlyFull, prismPos));
        assertEquals(2000, SecondaryCrystalItem.storedEtg(nearlyFull));
        assertEquals(40, prism.etg().stored());
        item.onItemUseFirst(nearlyFull, useOn(player, nearlyFull, prismPos));
        assertEquals("message.etg_engineering.secondary_crystal.full[2000, 2000]", player.last());
    }

    private static ChestBlockEntity chest(BlockPos pos) {
        clear(pos, pos);
        return place(pos, Blocks.CHEST, ChestBlockEntity.class);
    }

    /**
     * Posts a right click on the chest, waits the given number of ticks, opens a three-row chest
     * menu on the chest, and closes it. The reward is inserted into the chest.
     */
    private static void clickAndOpen(ModTestHost.Tester player, ChestBlockEntity chest, int waitTicks) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                chest.getBlockPos(), hit(chest.getBlockPos())));
        ModTestHost.tick(waitTicks);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, chest),
                Component.literal("chest")));
        player.closeContainer();
    }

    private static long crystals(ChestBlockEntity chest) {
        long count = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            // Counts only crystals charged to full capacity.
            if (SecondaryCrystalItem.storedEtg(chest.getItem(slot)) == SecondaryCrystalItem.CAPACITY) {
                count++;
            }
        }
        return count;
    }

    // Opening a just-clicked chest inserts a full crystal, once per chest and 3 in total.
    @Test
    void chestRewardIsGivenOncePerChestAndThreeTimesInTotal() {
        var player = ModTestHost.join("chests");
        ChestBlockEntity[] chests = new ChestBlockEntity[4];
        for (int i = 0; i < chests.length; i++) {
            chests[i] = chest(new BlockPos(1060 + 2 * i, 64, 0));
        }

        // The first chest gets one crystal, and the message reports 1 of 3. Opening the same chest
        // again adds none.
        clickAndOpen(player, chests[0], 0);
        assertEquals(1, crystals(chests[0]));
        assertEquals("message.etg_engineering.secondary_crystal.chest_reward[1, 3]", player.last());
        clickAndOpen(player, chests[0], 0);
        assertEquals(1, crystals(chests[0]));

        // Waiting 3 ticks after the click gives no reward. After a fresh click and a 1-tick wait
        // the reward comes, so the window is shorter than 3 ticks.
        clickAndOpen(player, chests[1], 3);
        assertEquals(0, crystals(chests[1]));
        clickAndOpen(player, chests[1], 1);
        // The third reward goes to chest 2, and chest 3 gets nothing once three have been given.
        clickAndOpen(player, chests[2], 0);
        clickAndOpen(player, chests[3], 0);
        assertEquals(1, crystals(chests[1]));
        assertEquals(1, crystals(chests[2]));
        assertEquals(0, crystals(chests[3]));
    }

    // The reward record survives a save, and data from a newer schema is not interpreted.
    @Test
    void chestRewardRecordsRoundTripThroughTheirCodec() {
        var data = new SecondaryCrystalChestRewardsSavedData();
        UUID playerId = UUID.randomUUID();
        var chest = new SecondaryCrystalChestRewardsSavedData.ChestKey("minecraft:overworld", new BlockPos(1, 2, 3));
        // A player's first claim on a chest succeeds; a repeat claim is refused.
        assertTrue(data.claimReward(playerId, chest));
        assertFalse(data.claimReward(playerId, chest));

        var encoded = SecondaryCrystalChestRewardsSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        var decoded = SecondaryCrystalChestRewardsSavedData.CODEC
                .parse(NbtOps.INSTANCE, encoded).getOrThrow();
        assertEquals(1, decoded.rewardCount(playerId));
        // The decoded data still refuses the same claim.
        assertFalse(decoded.claimReward(playerId, chest));

        ((CompoundTag) encoded).putInt("schema_version", 2);
        var newer = SecondaryCrystalChestRewardsSavedData.CODEC
                .parse(NbtOps.INSTANCE, encoded).getOrThrow();
        // With schema_version raised to 2, the decoded record shows no rewards. The cast assumes
        // the codec encodes to a compound tag.
        assertEquals(0, newer.rewardCount(playerId));
    }

    // Neighbour access: a shortfall takes nothing; a draw goes through faces in Direction order.
    @Test
    void adjacentAccessTakesAllOrNothingWhenAskedTo() {
        BlockPos center = new BlockPos(1040, 64, 40);
        clear(center.offset(-1, -1, -1), center.offset(1, 1, 1));
        var below = place(center.below(), ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        var above = place(center.above(), ModBlocks.ETG_CRYSTAL_CORE.get(), CrystalCoreBlockEntity.class);
        below.etg().receive(3, false);
        above.etg().receive(4, false);

        // The cores below and above the centre hold 3 and 4, for 7 in total.
        assertEquals(7, AdjacentEtgAccess.available(level(), center));
        // Asking for 8 when 7 is available takes nothing from either core.
        assertFalse(AdjacentEtgAccess.extractIfAvailable(level(), center, 8));
        assertEquals(7, below.etg().stored() + above.etg().stored());
        // Taking 5 goes through the faces in Direction order, DOWN first. The core below gives all
        // 3 and the one above gives 2, leaving it with 2.
        assertTrue(AdjacentEtgAccess.extractIfAvailable(level(), center, 5));
        assertEquals(0, below.etg().stored());
        assertEquals(2, above.etg().stored());
        // extract takes what it can. Asked for 9, it returns the 2 that remain.
        assertEquals(2, AdjacentEtgAccess.extract(level(), center, 9));
    }
}
