/*
 * Exercises logistics-network rules on the test host's server: the order in which groups receive
 * deliveries, a save and load of the network directory, and the range checks network payloads
 * apply when built or decoded. The first test places chests and interfaces in the world and
 * registers the network in the server-wide saved data. It then runs deliveries against a
 * separately built directory that holds only these three members. Group priority, membership and
 * transit amounts are read back after a codec round trip to show they persist.
 */
package com.weldatra.engineering.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.network.StorageNetworkAdminActionPayload;
import com.weldatra.engineering.network.StorageNetworkDirectoryQueryV3Payload;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageKey;
import io.netty.buffer.Unpooled;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class LogisticsRulesTest {
    /**
     * Every transit add and lookup below uses this one key, so amounts are compared for stone
     * only.
     */
    private static final StorageKey STONE = StorageKey.of(new ItemStack(Items.STONE));

    @Test
    void deliveryFollowsGroupPriorityAndGroupsWithoutOutputKeepTheirStock() {
        // The network and its groups are registered in the server-wide data, where the interface
        // joins below take place; the private directory then reuses the same id.
        UUID net = LogisticsNetworkSavedData.get(ModTestHost.server()).createNetwork("priority");
        LogisticsNetworkSavedData global = LogisticsNetworkSavedData.get(ModTestHost.server());
        for (String group : new String[] {"aa", "zz", "lonely"}) global.addGroup(net, group);
        // Each interface faces the chest on its chosen side: both output interfaces face east into
        // the low and high chests, and the lonely input faces west into its source chest.
        BlockPos base = new BlockPos(2300, 70, 10);
        Container low = LogisticsJobsTest.chest(base.east());
        Container high = LogisticsJobsTest.chest(base.offset(5, 0, 0).east());
        Container lonelySource = LogisticsJobsTest.chest(base.offset(10, 0, 0).west());
        LogisticsInterfaceBlockEntity lowOut = LogisticsJobsTest.iface(base, false, Direction.EAST);
        LogisticsInterfaceBlockEntity highOut = LogisticsJobsTest.iface(base.offset(5, 0, 0), false, Direction.EAST);
        LogisticsInterfaceBlockEntity lonelyIn = LogisticsJobsTest.iface(base.offset(10, 0, 0), true, Direction.WEST);
        assertTrue(lowOut.joinStorageNetwork(net, "aa", StorageAccessMode.OUTPUT));
        assertTrue(highOut.joinStorageNetwork(net, "zz", StorageAccessMode.OUTPUT));
        assertTrue(lonelyIn.joinStorageNetwork(net, "lonely", StorageAccessMode.INPUT));
        lonelySource.setItem(0, new ItemStack(Items.STONE, 7));

        // A private copy of the directory keeps other networks out of this bounded run.
        LogisticsNetworkSavedData data = new LogisticsNetworkSavedData();
        // The private directory starts empty, so the network, groups and members are all repeated
        // here.
        data.ensureNetwork(net, "priority");
        for (String group : new String[] {"aa", "zz", "lonely"}) data.addGroup(net, group);
        // Only "zz" is raised to priority 5; "aa" keeps the directory's default, which the first
        // step shows ranks below 5.
        assertTrue(data.setGroupPriority(net, "zz", 5));
        for (LogisticsInterfaceBlockEntity member : new LogisticsInterfaceBlockEntity[] {lowOut, highOut, lonelyIn}) {
            // membership reads each interface's placement from the live level into an entry this
            // directory can hold.
            assertTrue(data.join(net, LogisticsNetworkService.membership(ModTestHost.level(), member)));
        }
        // Each add reports how much it accepted, here the full 10 for both output groups.
        assertEquals(10, data.addTransit(net, "aa", STONE, 10));
        assertEquals(10, data.addTransit(net, "zz", STONE, 10));

        // With a step count of 1 only ten items move, and all ten reach the "zz" chest, so the
        // higher-priority group is served first and "aa" gets nothing yet.
        LogisticsNetworkService.TickReport one = LogisticsNetworkService.advance(ModTestHost.server(), data, 1, 1_000_000_000L);
        assertEquals(10, one.delivered());
        assertEquals(10, high.getItem(0).getCount());
        assertTrue(low.getItem(0).isEmpty());
        // 64 more steps let "aa" drain its ten into the low chest, which brings its transit to
        // zero.
        LogisticsNetworkService.advance(ModTestHost.server(), data, 64, 1_000_000_000L);
        assertEquals(10, low.getItem(0).getCount());
        assertEquals(0, data.transitAmount(net, "aa", STONE));
        // "lonely" has no output interface, so its source is never drained into transit.
        assertEquals(7, lonelySource.getItem(0).getCount());
        assertEquals(0, data.transitAmount(net, "lonely", STONE));
        // A step count of zero is refused outright rather than treated as a no-op.
        assertThrows(IllegalArgumentException.class, () -> LogisticsNetworkService.advance(ModTestHost.server(), data, 0, 1L));

        // The directory survives a save and load, transit included.
        Tag saved = LogisticsNetworkSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        data.addTransit(net, "lonely", STONE, 3);
        Tag withTransit = LogisticsNetworkSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        LogisticsNetworkSavedData restored = LogisticsNetworkSavedData.CODEC.parse(NbtOps.INSTANCE, withTransit).getOrThrow();
        assertEquals(5, restored.groupPriority(net, "zz"));
        assertEquals(3, restored.network(net).orElseThrow().members().size());
        assertEquals(3, restored.transitAmount(net, "lonely", STONE));
        assertEquals(0, LogisticsNetworkSavedData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow().transitAmount(net, "lonely", STONE));
    }

    @Test
    void payloadsNormaliseOrRefuseOutOfRangeInput() {
        // The value is 80 g's with spaces around it and comes back as 64 characters, and the
        // priority of 5000 comes back as 1000, so both are trimmed or clamped rather than refused.
        StorageNetworkAdminActionPayload admin = new StorageNetworkAdminActionPayload(
                1, StorageNetworkAdminActionPayload.Action.SET_GROUP_PRIORITY, "  " + "g".repeat(80) + "  ", 5000);
        assertEquals(64, admin.value().length());
        assertEquals(1000, admin.priority());
        // A negative first argument, by contrast, is refused.
        assertThrows(IllegalArgumentException.class, () -> new StorageNetworkAdminActionPayload(
                -1, StorageNetworkAdminActionPayload.Action.REFRESH, "", 0));
        // 65 characters is one past the limit; the next line refuses a negative third argument.
        assertThrows(IllegalArgumentException.class, () -> new StorageNetworkDirectoryQueryV3Payload(1, "x".repeat(65), 0, Optional.empty()));
        assertThrows(IllegalArgumentException.class, () -> new StorageNetworkDirectoryQueryV3Payload(1, "", -1, Optional.empty()));
        // A token containing a space or punctuation is refused, while surrounding whitespace is
        // trimmed.
        assertThrows(IllegalArgumentException.class, () -> new NetworkSelectionToken("bad token!"));
        assertEquals("abc", new NetworkSelectionToken("  abc ").value());

        // A crafted JEI packet may not claim more than 256 station items.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), ModTestHost.level().registryAccess());
        buffer.writeIdentifier(Identifier.parse("test:any"));
        buffer.writeVarInt(257);
        assertThrows(IllegalArgumentException.class,
                () -> com.weldatra.engineering.network.JeiBlueprintRecordPayload.STREAM_CODEC.decode(buffer));
    }
}
