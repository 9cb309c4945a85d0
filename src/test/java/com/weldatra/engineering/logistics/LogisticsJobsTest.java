/*
 * Exercises logistics storage networks on a running test server. Actions are sent as payloads
 * through the network registry, as the client menus would send them, and the results are read back
 * from LogisticsNetworkSavedData and the interface block entities. The tests cover four areas. The
 * first is joining a group and editing filters from an interface's configuration menu. The second
 * is network administration from the manager item, and which admin actions an interface menu may
 * perform. The third is server ticks moving filtered items from an input chest to an output chest.
 * The fourth is how storage adapters resolved on a chest apply their access mode.
 */
package com.weldatra.engineering.logistics;

import static com.weldatra.engineering.network.StorageInterfaceFilterActionPayload.Action.ADD_DURABILITY;
import static com.weldatra.engineering.network.StorageInterfaceFilterActionPayload.Action.ADD_MOD;
import static com.weldatra.engineering.network.StorageInterfaceFilterActionPayload.Action.CLEAR_RULES;
import static com.weldatra.engineering.network.StorageInterfaceFilterActionPayload.Action.CYCLE_MODE;
import static com.weldatra.engineering.network.StorageInterfaceFilterActionPayload.Action.REMOVE_RULE;
import static com.weldatra.engineering.network.StorageNetworkAdminActionPayload.Action.ADD_GROUP;
import static com.weldatra.engineering.network.StorageNetworkAdminActionPayload.Action.CREATE_NETWORK;
import static com.weldatra.engineering.network.StorageNetworkAdminActionPayload.Action.DELETE_GROUP;
import static com.weldatra.engineering.network.StorageNetworkAdminActionPayload.Action.DELETE_NETWORK;
import static com.weldatra.engineering.network.StorageNetworkAdminActionPayload.Action.SET_GROUP_PRIORITY;
import static com.weldatra.engineering.network.StorageNetworkConfigurationActionPayload.Action.APPLY;
import static com.weldatra.engineering.network.StorageNetworkConfigurationActionPayload.Action.LEAVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.network.StorageInterfaceFilterActionPayload;
import com.weldatra.engineering.network.StorageNetworkAdminActionPayload;
import com.weldatra.engineering.network.StorageNetworkConfigurationActionPayload;
import com.weldatra.engineering.network.StorageNetworkDirectoryQueryV3Payload;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageAdapters;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageKeyFilter;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class LogisticsJobsTest {
    private static LogisticsNetworkSavedData data() {
        // Fetched again from the running server on every call, so assertions read the live network
        // state after the handlers have changed it.
        return LogisticsNetworkSavedData.get(ModTestHost.server());
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Hands the payload to the handler registered for it, on behalf of this player. Every
        // helper below therefore takes the same server-side path as a packet from the client menu.
        NetworkRegistry.deliver(payload, player, false);
    }

    /**
     * id is the containerId of the menu the player has open. selector carries the rule text and
     * index carries the rule position; the tests pass "" and -1 when an action needs neither.
     */
    private static void filter(ServerPlayer player, int id, StorageInterfaceFilterActionPayload.Action action, String selector, int index) {
        send(player, new StorageInterfaceFilterActionPayload(id, action, selector, index));
    }

    /**
     * value names a network or a group. In these tests, priority matters only for
     * SET_GROUP_PRIORITY.
     */
    private static void admin(ServerPlayer player, int id, StorageNetworkAdminActionPayload.Action action, String value, int priority) {
        send(player, new StorageNetworkAdminActionPayload(id, action, value, priority));
    }

    private static void configure(ServerPlayer player, int id, StorageNetworkConfigurationActionPayload.Action action, String group) {
        send(player, new StorageNetworkConfigurationActionPayload(id, action, group));
    }

    static LogisticsInterfaceBlockEntity iface(BlockPos pos, boolean input, Direction facing) {
        ServerLevel level = ModTestHost.level();
        // Places an input or output interface turned toward the given side; the tests put the
        // chest it serves on that same side.
        level.setBlockAndUpdate(pos, (input ? ModBlocks.LOGISTICS_INPUT_INTERFACE.get() : ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get())
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, facing));
        return (LogisticsInterfaceBlockEntity) level.getBlockEntity(pos);
    }

    static Container chest(BlockPos pos) {
        ModTestHost.level().setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        // Cast to Container because the tests only fill and read slots.
        return (Container) ModTestHost.level().getBlockEntity(pos);
    }

    private static StorageNetworkConfigurationMenu openInterface(ServerPlayer player, BlockPos pos) {
        // The player stands on top of the block before using it. The assertion below fails the
        // test unless a StorageNetworkConfigurationMenu opened.
        player.setPos(Vec3.atCenterOf(pos.above()));
        ModTestHost.level().getBlockState(pos).useWithoutItem(ModTestHost.level(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return assertInstanceOf(StorageNetworkConfigurationMenu.class, player.containerMenu);
    }

    private static void select(ServerPlayer player, StorageNetworkConfigurationMenu menu, String name) {
        // Selection takes two queries. The first, without a token, searches page 0 for the name
        // and fills the menu's directory rows. The token of the row whose display name matches is
        // then sent back in a second query to select that network. orElseThrow fails the test if
        // no row shows the name.
        send(player, new StorageNetworkDirectoryQueryV3Payload(menu.containerId, name, 0, Optional.empty()));
        NetworkSelectionToken token = menu.networkDirectory().rows().stream()
                .filter(row -> row.displayName().equals(name)).findFirst().orElseThrow().token();
        send(player, new StorageNetworkDirectoryQueryV3Payload(menu.containerId, name, 0, Optional.of(token)));
    }

    @Test
    void interfaceJoinsGroupAndEditsFiltersThroughItsMenu() {
        UUID net = data().createNetwork("config");
        data().addGroup(net, "group-a");
        BlockPos pos = new BlockPos(2200, 70, 10);
        chest(pos.west());
        LogisticsInterfaceBlockEntity input = iface(pos, true, Direction.WEST);
        ServerPlayer player = ModTestHost.join("config");
        StorageNetworkConfigurationMenu menu = openInterface(player, pos);
        int id = menu.containerId;

        // Nothing selected yet: APPLY is refused.
        configure(player, id, APPLY, "group-a");
        assertNull(input.storageNetworkId());
        // Selecting "config" in the directory is what lets the same APPLY succeed.
        select(player, menu, "config");
        configure(player, id, APPLY, "group-a");
        assertEquals(net, input.storageNetworkId());
        assertEquals("group-a", input.storageGroup());
        // A group the network lacks is refused; membership stays.
        configure(player, id, APPLY, "missing");
        assertEquals("group-a", input.storageGroup());
        // The access mode stays INPUT, to match the input block.
        assertEquals(StorageAccessMode.INPUT, input.storageMode());
        // An input interface cannot be turned into an output.
        assertFalse(input.joinStorageNetwork(net, "group-a", StorageAccessMode.OUTPUT));

        // One CYCLE_MODE puts the new filter into the WHITELIST mode asserted below.
        filter(player, id, CYCLE_MODE, "", -1);
        filter(player, id, ADD_MOD, "@minecraft", -1);
        // The second identical "@minecraft" rule is not added.
        filter(player, id, ADD_MOD, "@minecraft", -1);
        // "80-20" is a reversed range and is refused, so the filter still holds only the one mod
        // rule, as the next line checks.
        filter(player, id, ADD_DURABILITY, "80-20", -1);
        assertEquals(1, input.storageFilter().rules().size());
        // "20-80" is accepted and becomes rule index 1, after the mod rule.
        filter(player, id, ADD_DURABILITY, "20-80", -1);
        StorageKeyFilter filter = input.storageFilter();
        assertEquals(StorageKeyFilter.Mode.WHITELIST, filter.mode());
        assertEquals(2, filter.rules().size());
        assertEquals("20-80", filter.rules().get(1).selector());
        // Under the whitelist, stone passes by way of the "@minecraft" rule, while the mod's own
        // blueprint item is turned away.
        assertTrue(filter.accepts(StorageKey.of(new ItemStack(Items.STONE))));
        assertFalse(filter.accepts(StorageKey.of(new ItemStack(ModItems.PROCESSING_BLUEPRINT.get()))));
        // Index 0 is the mod rule, so removing it leaves the durability rule first.
        filter(player, id, REMOVE_RULE, "", 0);
        assertEquals(StorageKeyFilter.Kind.DURABILITY, input.storageFilter().rules().getFirst().kind());
        filter(player, id, CLEAR_RULES, "", -1);
        assertTrue(input.storageFilter().rules().isEmpty());

        // Admin actions other than DELETE_NETWORK are refused from an interface menu.
        admin(player, id, ADD_GROUP, "group-b", 0);
        assertFalse(data().groups(net).contains("group-b"));
        // LEAVE clears the interface's network id and also empties that network's member list.
        configure(player, id, LEAVE, "");
        assertNull(input.storageNetworkId());
        assertTrue(data().network(net).orElseThrow().members().isEmpty());
    }

    @Test
    void managerAdministersNetworksAndInterfaceMayDeleteItsNetwork() {
        ServerPlayer manager = ModTestHost.join("admin");
        manager.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LOGISTICS_NETWORK_MANAGER.get()));
        // Using the manager item in the air opens the same menu type, and from this menu the admin
        // actions below take effect.
        manager.getMainHandItem().getItem().use(ModTestHost.level(), manager, InteractionHand.MAIN_HAND);
        StorageNetworkConfigurationMenu menu = assertInstanceOf(StorageNetworkConfigurationMenu.class, manager.containerMenu);
        int id = menu.containerId;
        int before = data().summaries().size();
        admin(manager, id, CREATE_NETWORK, "admin", 0);
        // A second CREATE_NETWORK with the same name is ignored, so the summaries grow by exactly
        // one.
        admin(manager, id, CREATE_NETWORK, "admin", 0);
        assertEquals(before + 1, data().summaries().size());
        UUID net = data().networkByName("admin").orElseThrow().networkId();
        admin(manager, id, ADD_GROUP, "g1", 0);
        admin(manager, id, ADD_GROUP, "g2", 0);
        // The priority of 5 comes from the payload's last argument.
        admin(manager, id, SET_GROUP_PRIORITY, "g2", 5);
        assertEquals(5, data().groupPriority(net, "g2"));
        admin(manager, id, DELETE_GROUP, "g1", 0);
        assertFalse(data().groups(net).contains("g1"));
        assertTrue(data().groups(net).contains("g2"));

        BlockPos pos = new BlockPos(2210, 70, 10);
        LogisticsInterfaceBlockEntity output = iface(pos, false, Direction.EAST);
        // Joins directly through the block entity, without the menu, in OUTPUT mode to match the
        // output block.
        assertTrue(output.joinStorageNetwork(net, "g2", StorageAccessMode.OUTPUT));
        ServerPlayer user = ModTestHost.join("user");
        // The user holds no manager item and reaches the menu only through the interface block.
        StorageNetworkConfigurationMenu plain = openInterface(user, pos);
        // Another network, selected through the directory, is not the interface's to delete.
        UUID other = data().createNetwork("other");
        select(user, plain, "other");
        // Refused, because "other" is not the network this interface belongs to.
        admin(user, plain.containerId, DELETE_NETWORK, "", 0);
        assertTrue(data().network(other).isPresent());
        select(user, plain, "admin");
        // With the interface's own network selected, DELETE_NETWORK goes through. It removes the
        // network and clears the interface's membership.
        admin(user, plain.containerId, DELETE_NETWORK, "", 0);
        assertTrue(data().network(net).isEmpty());
        assertNull(output.storageNetworkId());
    }

    @Test
    void serverTicksMoveFilteredStockAcrossTheNetwork() {
        UUID net = data().createNetwork("move");
        data().addGroup(net, "group");
        BlockPos in = new BlockPos(2220, 70, 10);
        BlockPos out = new BlockPos(2230, 70, 10);
        // Each interface faces the chest beside it: the input interface looks west to the source
        // chest, and the output interface looks east to the target chest.
        Container source = chest(in.west());
        Container target = chest(out.east());
        LogisticsInterfaceBlockEntity input = iface(in, true, Direction.WEST);
        LogisticsInterfaceBlockEntity output = iface(out, false, Direction.EAST);
        assertTrue(input.joinStorageNetwork(net, "group", StorageAccessMode.INPUT));
        assertTrue(output.joinStorageNetwork(net, "group", StorageAccessMode.OUTPUT));
        // The blacklist on the input side keeps dirt in the source chest, while other items may
        // leave.
        input.setStorageFilter(StorageKeyFilter.blacklist(java.util.List.of(StorageKeyFilter.Rule.item(Items.DIRT))));
        source.setItem(0, new ItemStack(Items.STONE, 12));
        source.setItem(1, new ItemStack(Items.DIRT, 5));

        // Work per tick is bounded (operations and time), so give it a few ticks.
        for (int i = 0; i < 100 && (!source.getItem(0).isEmpty() || !data().network(net).orElseThrow().transit().isEmpty()); i++) {
            ModTestHost.tick(1);
        }
        assertTrue(source.getItem(0).isEmpty());
        // All 5 dirt stay behind because of the blacklist.
        assertEquals(5, source.getItem(1).getCount());
        int stone = 0;
        // The stone may land in any target slots, so the counts are summed; all 12 must arrive.
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            if (target.getItem(slot).is(Items.STONE)) stone += target.getItem(slot).getCount();
        }
        assertEquals(12, stone);
        // Nothing is left in flight on the network.
        assertTrue(data().network(net).orElseThrow().transit().isEmpty());
    }

    @Test
    void adaptersResolveContainersAndHonourAccessMode() {
        BlockPos pos = new BlockPos(2240, 70, 10);
        Container chest = chest(pos);
        chest.setItem(0, new ItemStack(Items.STONE, 10));
        StorageKey stone = StorageKey.of(new ItemStack(Items.STONE));
        // A BOTH-mode adapter on the chest, resolved from the chest's UP side.
        StorageInterface<StorageKey> both = StorageAdapters.resolve(ModTestHost.level(), pos, Direction.UP, StorageAccessMode.BOTH).orElseThrow();
        assertEquals(10, both.amount(stone));
        // The simulation reports 4, and the next line shows the chest still holds 10.
        assertEquals(4, both.extract(stone, 4, StorageInterface.Action.SIMULATE));
        assertEquals(10, chest.getItem(0).getCount());
        // The commit removes 4, leaving 10 − 4 = 6.
        assertEquals(4, both.extract(stone, 4, StorageInterface.Action.COMMIT));
        assertEquals(6, both.amount(stone));
        StorageInterface<StorageKey> inputOnly = StorageAdapters.resolve(ModTestHost.level(), pos, Direction.UP, StorageAccessMode.INPUT).orElseThrow();
        // The INPUT-mode adapter accepts no insert, in line with the input interface, which only
        // takes items out of its storage.
        assertEquals(0, inputOnly.insert(stone, 5, StorageInterface.Action.COMMIT));
        StorageInterface<StorageKey> outputOnly = StorageAdapters.resolve(ModTestHost.level(), pos, Direction.UP, StorageAccessMode.OUTPUT).orElseThrow();
        // OUTPUT mode refuses to extract but inserts all 5, bringing the chest to 6 + 5 = 11, as
        // the BOTH view then shows.
        assertEquals(0, outputOnly.extract(stone, 5, StorageInterface.Action.COMMIT));
        assertEquals(5, outputOnly.insert(stone, 5, StorageInterface.Action.COMMIT));
        assertEquals(11, both.amount(stone));
        // Nothing there: no storage.
        assertTrue(StorageAdapters.resolve(ModTestHost.level(), pos.above(), Direction.UP, StorageAccessMode.BOTH).isEmpty());
    }
}
