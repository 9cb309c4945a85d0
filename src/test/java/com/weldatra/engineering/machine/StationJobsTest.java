/*
 * Tests the comprehensive station: a multiblock with a frame shell, an IO port, a north-facing
 * core and processing and storage matrices inside. It records processing blueprints, queues orders
 * from a locked blueprint library and crafts them with ETG from a nearby crystal core. Helpers
 * build the station, place chests and the ETG source, make an oak-planks blueprint and send right
 * clicks through the NeoForge event bus. The tests check which clicks open the core's menu, the
 * record, clear, lock and queue buttons, a production run from an input chest to an output chest,
 * and the JEI record packet that stamps a blueprint from the player's hand.
 */
package com.weldatra.engineering.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.menu.ComprehensiveStationMenu;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import com.weldatra.engineering.network.JeiBlueprintRecordPayload;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class StationJobsTest {
    /**
     * Every helper and the core's facing use this direction, so all positions below are laid out
     * relative to north.
     */
    private static final Direction FRONT = Direction.NORTH;

    /**
     * Puts a frame on every shell position, turns the first into the IO port, and sets the core
     * facing FRONT.
     */
    static ComprehensiveStationBlockEntity station(BlockPos core) {
        ServerLevel level = ModTestHost.level();
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(core, FRONT);
        for (BlockPos pos : shell) {
            level.setBlockAndUpdate(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get().defaultBlockState());
        }
        level.setBlockAndUpdate(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get().defaultBlockState());
        level.setBlockAndUpdate(core, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, FRONT));
        // Interior cells other than the core are filled in the order interiorPositions lists them:
        // the first 8 with processing matrices, the next 4 with storage matrices and any others
        // with air.
        int members = 0;
        for (BlockPos pos : ComprehensiveStationStructure.interiorPositions(core, FRONT)) {
            if (pos.equals(core)) continue;
            int n = members++;
            level.setBlockAndUpdate(pos, n < 8 ? ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get().defaultBlockState()
                    : n < 12 ? ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get().defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        return (ComprehensiveStationBlockEntity) level.getBlockEntity(core);
    }

    static Container chest(BlockPos pos) {
        ModTestHost.level().setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        return (Container) ModTestHost.level().getBlockEntity(pos);
    }

    /** An ETG crystal core with 1000 ETG beside the station's east wall. */
    static void etgSource(BlockPos core) {
        // Clockwise from north is east, so the crystal sits three blocks east of the core.
        BlockPos pos = core.relative(FRONT.getClockWise(), 3);
        ModTestHost.level().setBlockAndUpdate(pos, ModBlocks.ETG_CRYSTAL_CORE.get().defaultBlockState());
        ((CrystalCoreBlockEntity) ModTestHost.level().getBlockEntity(pos)).etg().receive(1_000, false);
    }

    static ItemStack planksBlueprint() {
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        // A 25-slot pattern with one oak log in slot 0 and every other slot empty, yielding four
        // planks.
        List<ItemStack> pattern = new java.util.ArrayList<>(java.util.Collections.nCopies(25, ItemStack.EMPTY));
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                "minecraft:oak_planks", pattern, new ItemStack(Items.OAK_PLANKS, 4)));
        return blueprint;
    }

    /**
     * Sets sneaking and the held item, closes any open menu so each click starts from the player's
     * inventory menu, then posts the right click and returns whether a handler cancelled it, which
     * the tests read as the click being taken over.
     */
    private static boolean click(ServerPlayer player, BlockPos pos, boolean sneak, ItemStack held) {
        player.setShiftKeyDown(sneak);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.closeContainer();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                pos, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    @Test
    void shellOpensCoreMenuAndIoPortOnlyOnSneakUse() {
        BlockPos core = new BlockPos(2010, 70, 10);
        station(core);
        ServerPlayer player = ModTestHost.join("shell");
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(core, FRONT);
        // shell.get(5) is an ordinary frame, while the first shell position is the port.
        BlockPos frame = shell.get(5);
        BlockPos port = shell.getFirst();

        assertTrue(click(player, frame, false, ItemStack.EMPTY));
        assertInstanceOf(ComprehensiveStationMenu.class, player.containerMenu);
        // A plain click on the port is not taken over, and the player stays on the inventory menu.
        assertFalse(click(player, port, false, ItemStack.EMPTY));
        assertSame(player.inventoryMenu, player.containerMenu);
        // A sneak click with an empty hand is what opens the menu from the port.
        assertTrue(click(player, port, true, ItemStack.EMPTY));
        assertInstanceOf(ComprehensiveStationMenu.class, player.containerMenu);
        // Sneak-placing a block against the port, or sneaking on a frame, is left to normal handling.
        assertFalse(click(player, port, true, new ItemStack(Items.OAK_LOG)));
        assertFalse(click(player, frame, true, ItemStack.EMPTY));
        // A broken shell no longer forwards.
        ModTestHost.level().setBlockAndUpdate(shell.getLast(), Blocks.AIR.defaultBlockState());
        assertNull(ComprehensiveStationStructure.completeCoreForShellBlock(ModTestHost.level(), frame));
        assertFalse(click(player, frame, false, ItemStack.EMPTY));
    }

    @Test
    void recordClearAndLockThroughMenuButtons() {
        BlockPos core = new BlockPos(2030, 70, 10);
        ComprehensiveStationBlockEntity station = station(core);
        ServerPlayer player = ModTestHost.join("record");
        player.openMenu(station);
        ComprehensiveStationMenu menu = (ComprehensiveStationMenu) player.containerMenu;
        // A blank blueprint in the record slot is needed by both the record and clear buttons.
        station.setItem(ComprehensiveStationBlockEntity.BLUEPRINT_RECORD_SLOT, new ItemStack(ModItems.PROCESSING_BLUEPRINT.get()));

        // Empty grid: nothing to record, and nothing recorded yet to clear.
        assertFalse(menu.clickMenuButton(player, ComprehensiveStationMenu.RECORD_BUTTON_ID));
        assertFalse(menu.clickMenuButton(player, ComprehensiveStationMenu.CLEAR_RECORD_BLUEPRINT_BUTTON_ID));

        // One oak log in slot 7 shows four planks in the record output slot; the recorded pattern
        // holds the log at the same index 7.
        station.setItem(7, new ItemStack(Items.OAK_LOG));
        assertTrue(ItemStack.matches(new ItemStack(Items.OAK_PLANKS, 4),
                station.getItem(ComprehensiveStationBlockEntity.RECORD_OUTPUT_SLOT)));
        assertTrue(menu.clickMenuButton(player, ComprehensiveStationMenu.RECORD_BUTTON_ID));
        ItemStack blueprint = station.getItem(ComprehensiveStationBlockEntity.BLUEPRINT_RECORD_SLOT);
        ComprehensiveStationRecipe recipe = ProcessingBlueprintItem.recipe(blueprint);
        assertEquals("minecraft:oak_planks", recipe.id());
        assertTrue(recipe.output().is(Items.OAK_PLANKS));
        assertEquals(4, recipe.output().getCount());
        assertTrue(recipe.pattern().get(7).is(Items.OAK_LOG));

        // Clearing strips the recipe from the same blueprint stack, leaving it blank.
        assertTrue(menu.clickMenuButton(player, ComprehensiveStationMenu.CLEAR_RECORD_BLUEPRINT_BUTTON_ID));
        assertFalse(ProcessingBlueprintItem.hasRecipe(blueprint));

        assertFalse(station.blueprintLocked());
        assertTrue(menu.clickMenuButton(player, ComprehensiveStationMenu.TOGGLE_BLUEPRINT_LOCK_BUTTON_ID));
        assertTrue(station.blueprintLocked());
        // The synthesis page is refused without a plugin; unknown ids do nothing.
        assertFalse(menu.clickMenuButton(player, ComprehensiveStationMenu.PAGE_BUTTON_ID_BASE + ComprehensiveStationMenu.PAGE_SYNTHESIS));
        assertFalse(menu.clickMenuButton(player, 99));
    }

    @Test
    void orderQueueEditsThroughMenuButtons() {
        BlockPos core = new BlockPos(2050, 70, 10);
        ComprehensiveStationBlockEntity station = station(core);
        ModTestHost.tick(1);
        ServerPlayer player = ModTestHost.join("queue");
        player.openMenu(station);
        ComprehensiveStationMenu menu = (ComprehensiveStationMenu) player.containerMenu;
        // The first library slot holds the planks blueprint for every order here.
        int slot = ComprehensiveStationBlockEntity.BLUEPRINT_LIBRARY_SLOT_START;
        station.setItem(slot, planksBlueprint());

        // Orders only come from a locked library.
        assertEquals(ComprehensiveStationBlockEntity.BlueprintQueueResult.INVALID_REQUEST,
                station.addQueueFromBlueprintSlotWithResult(slot, 2, 1));
        menu.clickMenuButton(player, ComprehensiveStationMenu.TOGGLE_BLUEPRINT_LOCK_BUTTON_ID);
        assertEquals(ComprehensiveStationBlockEntity.BlueprintQueueResult.INVALID_REQUEST,
                station.addQueueFromBlueprintSlotWithResult(slot, 0, 1));
        assertTrue(station.queueCapacity() >= 32);
        // Orders of 2, 5 and 7 make three rows totalling 14.
        assertTrue(station.addQueueFromBlueprintSlot(slot, 2, 1));
        assertTrue(station.addQueueFromBlueprintSlot(slot, 5, 1));
        assertTrue(station.addQueueFromBlueprintSlot(slot, 7, 1));
        assertEquals(3, station.queuedOrderRows());
        assertEquals(14, station.craftQueue());

        // The id encodes source row × 256 plus a destination; destination 200 is past the last
        // row, so row 0 moves to the end, giving 5, 7, 2.
        menu.clickMenuButton(player, ComprehensiveStationMenu.QUEUE_MOVE_TO_BUTTON_ID_BASE + 0 * 256 + 200);
        assertEquals(List.of(5, 7, 2), List.of(station.queueCount(0), station.queueCount(1), station.queueCount(2)));
        // Moving row 1 up swaps it with row 0, so 7 leads.
        menu.clickMenuButton(player, ComprehensiveStationMenu.QUEUE_MOVE_UP_BUTTON_ID_BASE + 1);
        assertEquals(7, station.queueCount(0));
        // Decrements take one off the last row: 2 becomes 1, then at 0 the row disappears, leaving
        // two rows.
        menu.clickMenuButton(player, ComprehensiveStationMenu.QUEUE_DECREMENT_BUTTON_ID_BASE + 2);
        assertEquals(1, station.queueCount(2));
        menu.clickMenuButton(player, ComprehensiveStationMenu.QUEUE_DECREMENT_BUTTON_ID_BASE + 2);
        assertEquals(2, station.queuedOrderRows());
        // Clearing row 0 removes the 7, so the 5 moves to the front.
        menu.clickMenuButton(player, ComprehensiveStationMenu.QUEUE_CLEAR_BUTTON_ID_BASE + 0);
        assertEquals(5, station.queueCount(0));
        menu.clickMenuButton(player, ComprehensiveStationMenu.TOGGLE_MAINTAIN_BUTTON_ID);
        assertTrue(station.maintainStock());
        // With maintain stock on, clearing all still empties the queue.
        menu.clickMenuButton(player, ComprehensiveStationMenu.QUEUE_CLEAR_ALL_BUTTON_ID);
        assertEquals(0, station.craftQueue());

        // On the queue page a blueprint in the player's own inventory is picked up, not queued.
        menu.clickMenuButton(player, ComprehensiveStationMenu.PAGE_BUTTON_ID_BASE + ComprehensiveStationMenu.PAGE_QUEUE);
        // Inventory slot 27 is menu slot PLAYER_INVENTORY_START + 18, since the menu lists the
        // main inventory from index 9 on; the pickup puts the blueprint on the cursor instead of
        // queueing it.
        player.getInventory().setItem(27, planksBlueprint());
        menu.clicked(ComprehensiveStationMenu.PLAYER_INVENTORY_START + 18, 0, ContainerInput.PICKUP, player);
        assertEquals(0, station.craftQueue());
        assertTrue(ProcessingBlueprintItem.hasRecipe(menu.getCarried()));
    }

    @Test
    void productionTickCraftsFromNeighbourChestIntoOutputChest() {
        BlockPos core = new BlockPos(2070, 70, 10);
        ComprehensiveStationBlockEntity station = station(core);
        // The input chest is two blocks in front of the core and the output chest four behind it.
        BlockPos inputPos = core.relative(FRONT, 2);
        Container input = chest(inputPos);
        Container output = chest(core.relative(FRONT.getOpposite(), 4));
        etgSource(core);
        // Two logs cover only two of the three crafts ordered below.
        input.setItem(0, new ItemStack(Items.OAK_LOG, 2));
        int slot = ComprehensiveStationBlockEntity.BLUEPRINT_LIBRARY_SLOT_START;
        station.setItem(slot, planksBlueprint());
        // New endpoints start disabled; the menu cycles them (rows in Y, X, Z order).
        ModTestHost.tick(1);
        assertEquals(inputPos, station.containerPos(0));
        assertEquals(ComprehensiveStationBlockEntity.CONTAINER_MODE_DISABLED, station.containerMode(0));
        ServerPlayer player = ModTestHost.join("production");
        player.openMenu(station);
        ComprehensiveStationMenu menu = (ComprehensiveStationMenu) player.containerMenu;
        // Endpoint 0 goes from disabled to input with one press; endpoint 1 is pressed twice with
        // a tick between, going through input to output.
        menu.clickMenuButton(player, ComprehensiveStationMenu.CYCLE_CONTAINER_BUTTON_ID_BASE);
        menu.clickMenuButton(player, ComprehensiveStationMenu.CYCLE_CONTAINER_BUTTON_ID_BASE + 1);
        ModTestHost.tick(1); // a new mode shows after the next rescan
        menu.clickMenuButton(player, ComprehensiveStationMenu.CYCLE_CONTAINER_BUTTON_ID_BASE + 1);
        ModTestHost.tick(1);
        assertEquals(ComprehensiveStationBlockEntity.CONTAINER_MODE_INPUT, station.containerMode(0));
        assertEquals(ComprehensiveStationBlockEntity.CONTAINER_MODE_OUTPUT, station.containerMode(1));
        // The lock comes only now, as orders are refused from an unlocked library.
        station.toggleBlueprintLock();
        assertTrue(station.addQueueFromBlueprintSlot(slot, 3, 1));

        // Thirty ticks without the running flag leave the station paused and both logs untouched.
        ModTestHost.tick(30);
        assertEquals(ComprehensiveStationBlockEntity.WORK_STATUS_PAUSED, station.workStatus());
        assertEquals(2, input.getItem(0).getCount());

        station.toggleRunning();
        ModTestHost.tick(80);
        assertTrue(station.structureComplete());
        // 2 logs × 4 planks gives 8, summed over the first two output slots because the planks may
        // be split between them.
        assertEquals(8, output.getItem(0).getCount() + output.getItem(1).getCount());
        assertTrue(output.getItem(0).is(Items.OAK_PLANKS));
        assertTrue(input.getItem(0).isEmpty());
        // Two crafts done; the third waits for logs.
        assertEquals(1, station.craftQueue());
        assertEquals(ComprehensiveStationBlockEntity.WORK_STATUS_MISSING_INPUT, station.workStatus());
    }

    @Test
    void jeiRecordStampsOneBlankBlueprintInMainHand() {
        ServerPlayer player = ModTestHost.join("jei");
        // The hand holds a stack of 3 blank blueprints.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PROCESSING_BLUEPRINT.get(), 3));
        // An unknown recipe id stamps nothing, so all 3 stay.
        NetworkRegistry.deliver(new JeiBlueprintRecordPayload(Identifier.parse("test:missing"), List.of()), player, false);
        assertEquals(3, player.getMainHandItem().getCount());

        // A known id takes one blank, leaving 2 blank in hand; the stamped copy is found by
        // scanning the whole inventory for a blueprint with a recipe.
        NetworkRegistry.deliver(new JeiBlueprintRecordPayload(Identifier.parse("minecraft:oak_planks"), List.of()), player, false);
        assertEquals(2, player.getMainHandItem().getCount());
        assertFalse(ProcessingBlueprintItem.hasRecipe(player.getMainHandItem()));
        ItemStack stamped = java.util.stream.IntStream.range(0, player.getInventory().getContainerSize())
                .mapToObj(player.getInventory()::getItem).filter(ProcessingBlueprintItem::hasRecipe).findFirst().orElseThrow();
        assertEquals(1, stamped.getCount());
        assertEquals("minecraft:oak_planks", ProcessingBlueprintItem.recipe(stamped).id());
        assertTrue(ProcessingBlueprintItem.output(stamped).is(Items.OAK_PLANKS));

        // A recorded blueprint in hand is not a blank: nothing is stamped.
        player.setItemInHand(InteractionHand.MAIN_HAND, stamped.copy());
        // With a recorded blueprint in hand the count stays at 1.
        NetworkRegistry.deliver(new JeiBlueprintRecordPayload(Identifier.parse("minecraft:oak_planks"), List.of()), player, false);
        assertEquals(1, player.getMainHandItem().getCount());
    }
}
