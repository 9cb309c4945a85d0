/*
 * Runs warehouse, terminal, wireless terminal, break-protection and binder jobs against the live
 * test server from ModTestHost, so each step goes through real block placement, ticks,
 * capabilities, network payloads and the event bus. The warehouse helper builds a 3x3x3 storage
 * shell and returns its core, and the other tests act on that core's authority. Each test uses its
 * own x coordinate so their structures and players do not overlap. playerAt places a player above
 * the structure, and hit builds the block click that opens or binds things.
 */
package com.weldatra.engineering.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.item.WirelessStorageTerminalItem;
import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.network.LogisticsStorageTerminalActionPayload;
import com.weldatra.engineering.network.LogisticsStorageTerminalActionPayload.Action;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

class WarehouseJobsTest {
    /**
     * Key for plain stone, shared by the tests so every amount check reads the same entry in the
     * core's authority.
     */
    private static final StorageKey STONE = StorageKey.of(new ItemStack(Items.STONE));

    /** A 3x3x3 warehouse shell, core at the min corner, one matrix in the middle. */
    static LogisticsStorageCoreBlockEntity warehouse(BlockPos min) {
        ServerLevel level = ModTestHost.level();
        // Every shell position between min and min+(2,2,2) gets a casing, except min itself, which
        // gets the core that this method later reads back.
        for (BlockPos pos : LogisticsStorageStructure.shellPositions(min, min.offset(2, 2, 2))) {
            level.setBlockAndUpdate(pos, (pos.equals(min) ? ModBlocks.LOGISTICS_STORAGE_CORE.get()
                    : ModBlocks.LOGISTICS_STORAGE_CASING.get()).defaultBlockState());
        }
        // The matrix sits at the centre offset (1,1,1), which the shell loop does not place.
        level.setBlockAndUpdate(min.offset(1, 1, 1), ModBlocks.LOGISTICS_STORAGE_MATRIX.get().defaultBlockState());
        // Two ticks pass before the block entity is read, and the test at once expects a complete
        // structure with its key capacity set.
        ModTestHost.tick(2);
        return (LogisticsStorageCoreBlockEntity) level.getBlockEntity(min);
    }

    private static BlockHitResult hit(BlockPos pos) {
        // Aims at the block's centre on its top face, with the inside flag false, for use calls
        // and UseOnContext.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private static ServerPlayer playerAt(String name, BlockPos pos) {
        ServerPlayer player = ModTestHost.join(name);
        // Three blocks above the given position, which keeps the player near enough for the
        // terminal menu to stay valid.
        player.setPos(Vec3.atCenterOf(pos.above(3)));
        return player;
    }

    @Test
    void coreHoldsLongStockOpenToItemCapabilityWithKeyCapacityPerMatrix() {
        BlockPos min = new BlockPos(2400, 70, 10);
        LogisticsStorageCoreBlockEntity core = warehouse(min);
        assertTrue(core.structureComplete());
        // One matrix gives 54 distinct keys, the limit the loop below fills.
        assertEquals(54, core.keyCapacity());

        // A hopper or another mod reaches the stock through a casing.
        ResourceHandler<ItemResource> handler = Capabilities.Item.BLOCK.getCapability(ModTestHost.level(),
                min.offset(2, 0, 0), ModTestHost.level().getBlockState(min.offset(2, 0, 0)), null, Direction.UP);
        assertNotNull(handler);
        try (Transaction transaction = Transaction.openRoot()) {
            assertEquals(64, handler.insert(ItemResource.of(Items.STONE), 64, transaction));
            transaction.commit();
        }
        // This transaction is never committed, so the dirt insert is rolled back when it closes,
        // and dirt reads 0 below.
        try (Transaction transaction = Transaction.openRoot()) {
            handler.insert(ItemResource.of(Items.DIRT), 10, transaction);
        }
        assertEquals(64, core.authority().amount(STONE));
        assertEquals(0, core.authority().amount(StorageKey.of(new ItemStack(Items.DIRT))));
        // Five billion is beyond int range, and the authority takes all of it for a key it already
        // holds.
        assertEquals(5_000_000_000L, core.authority().insert(STONE, 5_000_000_000L, StorageInterface.Action.COMMIT));

        // 54 types per matrix: the 55th distinct key is refused.
        for (int index = 1; index < 54; index++) {
            ItemStack variant = new ItemStack(Items.DIRT);
            variant.set(DataComponents.CUSTOM_NAME, Component.literal("variant-" + index));
            assertEquals(1, core.authority().insert(StorageKey.of(variant), 1, StorageInterface.Action.COMMIT));
        }
        // Glass would be key 55 and moves nothing, while more stone still goes in because its key
        // already exists.
        assertEquals(0, core.authority().insert(StorageKey.of(new ItemStack(Items.GLASS)), 1, StorageInterface.Action.COMMIT));
        assertEquals(1, core.authority().insert(STONE, 1, StorageInterface.Action.COMMIT));

        // Without its matrix the shell is incomplete and stops taking stock.
        ModTestHost.level().setBlockAndUpdate(min.offset(1, 1, 1), Blocks.AIR.defaultBlockState());
        ModTestHost.tick(2);
        assertFalse(core.structureComplete());
        assertEquals(0, core.keyCapacity());
        // Over capacity now, the stock can still be drained part by part.
        assertEquals(10, core.authority().extract(STONE, 10, StorageInterface.Action.COMMIT));
    }

    @Test
    void terminalActionsListAndMoveStock() {
        BlockPos min = new BlockPos(2410, 70, 10);
        LogisticsStorageCoreBlockEntity core = warehouse(min);
        // Two keys, stone and glass, give the 2 rows the menu shows.
        core.authority().insert(STONE, 200, StorageInterface.Action.COMMIT);
        core.authority().insert(StorageKey.of(new ItemStack(Items.GLASS)), 3, StorageInterface.Action.COMMIT);
        ServerPlayer player = playerAt("terminal", min);
        // Using the core block with an empty hand opens the terminal menu, and its containerId is
        // what every payload below names.
        ModTestHost.level().getBlockState(min).useWithoutItem(ModTestHost.level(), player, hit(min));
        LogisticsStorageTerminalMenu menu = assertInstanceOf(LogisticsStorageTerminalMenu.class, player.containerMenu);
        int id = menu.containerId;
        assertEquals(2, menu.state().page().totalRows());

        // A "glass" query filters the page to one row, and the empty query clears the filter
        // again.
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.query(id, "glass"), player, false);
        assertEquals(1, menu.state().page().totalRows());
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.query(id, ""), player, false);

        // WITHDRAW_EXACT takes the 70 asked for (200 to 130). WITHDRAW_ONE takes one glass (3 to
        // 2) with 0 given as its amount.
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.withdraw(id, Action.WITHDRAW_EXACT, new ItemStack(Items.STONE), 70), player, false);
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.withdraw(id, Action.WITHDRAW_ONE, new ItemStack(Items.GLASS), 0), player, false);
        assertEquals(130, core.authority().amount(STONE));
        assertEquals(2, core.authority().amount(StorageKey.of(new ItemStack(Items.GLASS))));
        assertTrue(player.getInventory().contains(new ItemStack(Items.GLASS)));

        // The carried stack is set on the menu directly, then deposited by payload: one (10 to 9),
        // then exactly 4 (9 to 5). Stone goes 130+1+4 = 135.
        menu.setCarried(new ItemStack(Items.STONE, 10));
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.passive(id, Action.DEPOSIT_CARRIED_ONE), player, false);
        assertEquals(9, menu.getCarried().getCount());
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.withdraw(id, Action.DEPOSIT_CARRIED_EXACT, ItemStack.EMPTY, 4), player, false);
        assertEquals(5, menu.getCarried().getCount());
        assertEquals(135, core.authority().amount(STONE));

        // DEPOSIT_ALL gives 205 = 135 + the 70 stone in the inventory, and the withdrawn glass
        // returns (2 to 3). The 5 still carried are not in that sum.
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.passive(id, Action.DEPOSIT_ALL), player, false);
        assertEquals(205, core.authority().amount(STONE));
        assertEquals(3, core.authority().amount(StorageKey.of(new ItemStack(Items.GLASS))));
        assertFalse(player.getInventory().contains(new ItemStack(Items.STONE)));

        // Too far away: the host is no longer valid and nothing moves.
        player.setPos(Vec3.atCenterOf(min.offset(40, 0, 0)));
        NetworkRegistry.deliver(LogisticsStorageTerminalActionPayload.withdraw(id, Action.WITHDRAW_EXACT, new ItemStack(Items.STONE), 5), player, false);
        assertEquals(205, core.authority().amount(STONE));
    }

    @Test
    void wirelessTerminalBindsBySneakUseAndOpensFromAfar() {
        BlockPos min = new BlockPos(2420, 70, 10);
        LogisticsStorageCoreBlockEntity core = warehouse(min);
        ServerPlayer player = playerAt("wireless", min);
        ItemStack terminal = new ItemStack(ModItems.WIRELESS_STORAGE_TERMINAL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, terminal);

        // Unbound: nothing opens.
        terminal.getItem().use(ModTestHost.level(), player, InteractionHand.MAIN_HAND);
        assertSame(player.inventoryMenu, player.containerMenu);
        // A plain use on the core does not bind.
        terminal.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(min)));
        assertTrue(WirelessStorageTerminalItem.terminalId(terminal).isEmpty());

        // Shift is held only for this one useOn. Binding stores the terminal id, and the server's
        // WirelessTerminalBindings then resolves that id plus the player's UUID to the core's
        // warehouse id.
        player.setShiftKeyDown(true);
        terminal.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(min)));
        player.setShiftKeyDown(false);
        assertEquals(core.warehouseId(), WirelessTerminalBindings.get(ModTestHost.server())
                .resolve(WirelessStorageTerminalItem.terminalId(terminal).orElseThrow(), player.getUUID()).orElseThrow());

        // 500 blocks away on two axes, the bound terminal still opens this warehouse, and the menu
        // stays valid.
        player.setPos(Vec3.atCenterOf(min.offset(500, 0, 500)));
        terminal.getItem().use(ModTestHost.level(), player, InteractionHand.MAIN_HAND);
        LogisticsStorageTerminalMenu menu = assertInstanceOf(LogisticsStorageTerminalMenu.class, player.containerMenu);
        assertEquals(core.warehouseId(), menu.state().warehouseId());
        assertTrue(menu.stillValid(player));

        // Someone else's hands: the binding is the owner's only.
        ServerPlayer other = playerAt("wireless_other", min);
        // The copy carries the same terminal id, but resolving uses the other player's UUID, so no
        // menu opens.
        other.setItemInHand(InteractionHand.MAIN_HAND, terminal.copy());
        other.getMainHandItem().getItem().use(ModTestHost.level(), other, InteractionHand.MAIN_HAND);
        assertSame(other.inventoryMenu, other.containerMenu);
    }

    @Test
    void stockedCoreRefusesToBreak() {
        BlockPos min = new BlockPos(2430, 70, 10);
        LogisticsStorageCoreBlockEntity core = warehouse(min);
        ServerPlayer player = playerAt("breaker", min);
        // With the core empty, the break event is not cancelled.
        BlockEvent.BreakEvent empty = new BlockEvent.BreakEvent(ModTestHost.level(), min, ModTestHost.level().getBlockState(min), player);
        assertFalse(NeoForge.EVENT_BUS.post(empty).isCanceled());

        // A single stored item is enough for the core's break event to be cancelled.
        core.authority().insert(STONE, 1, StorageInterface.Action.COMMIT);
        BlockEvent.BreakEvent stocked = new BlockEvent.BreakEvent(ModTestHost.level(), min, ModTestHost.level().getBlockState(min), player);
        assertTrue(NeoForge.EVENT_BUS.post(stocked).isCanceled());
        // Casings are not protected.
        BlockPos casing = min.offset(1, 0, 0);
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(ModTestHost.level(), casing,
                ModTestHost.level().getBlockState(casing), player)).isCanceled());
    }

    @Test
    void legacyBinderLinksAndUnlinksStationInterfaces() {
        ServerLevel level = ModTestHost.level();
        // Two station interfaces six blocks apart and one input interface, each with its own block
        // entity.
        BlockPos first = new BlockPos(2440, 70, 10);
        BlockPos second = new BlockPos(2446, 70, 10);
        BlockPos modern = new BlockPos(2450, 70, 10);
        level.setBlockAndUpdate(first, ModBlocks.STATION_LOGISTICS_INTERFACE.get().defaultBlockState());
        level.setBlockAndUpdate(second, ModBlocks.STATION_LOGISTICS_INTERFACE.get().defaultBlockState());
        level.setBlockAndUpdate(modern, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState());
        LogisticsInterfaceBlockEntity a = (LogisticsInterfaceBlockEntity) level.getBlockEntity(first);
        LogisticsInterfaceBlockEntity b = (LogisticsInterfaceBlockEntity) level.getBlockEntity(second);
        ServerPlayer player = playerAt("binder", first);
        ItemStack binder = new ItemStack(ModItems.LOGISTICS_BINDER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, binder);

        // Network interfaces refuse pair binding and are not remembered.
        binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(modern)));
        binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(first)));
        binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(second)));
        assertTrue(a.isLinkedTo(second, b.endpointId()));
        assertTrue(b.isLinkedTo(first, a.endpointId()));
        // The first interface clicked becomes the source and the second the sink.
        assertEquals(LogisticsInterfaceBlockEntity.ROLE_SOURCE, a.role());
        assertEquals(LogisticsInterfaceBlockEntity.ROLE_SINK, b.role());

        // Clicking the same interface twice cancels rather than self-linking.
        binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(first)));
        binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(first)));
        assertTrue(a.isLinkedTo(second, b.endpointId()));

        // A sneaking use on either end of the pair clears the link on both interfaces.
        player.setShiftKeyDown(true);
        binder.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(second)));
        assertFalse(a.hasLinkedPos());
        assertFalse(b.hasLinkedPos());
    }
}
