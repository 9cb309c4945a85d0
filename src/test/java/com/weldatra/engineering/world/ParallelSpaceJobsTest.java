/*
 * Drives the limited parallel space feature on the live test server. A gun opens a session with
 * matching portals in the overworld and a parallel copy, players cross and return, expiry sends
 * offline visitors back at login, deletion needs a second sneaking use, and a reset closes and
 * erases only the parallel dimension folders. unpark, portals, stepInto and gunner are shared
 * helpers: tests call unpark to get freshly built parallel levels before opening a session. The
 * last test checks the saved session data on its own, through its codec.
 */
package com.weldatra.engineering.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.entity.LimitedParallelPortalEntity;
import com.weldatra.engineering.registry.ModItems;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;

class ParallelSpaceJobsTest {
    /**
     * Portal position, three blocks along +Z from where gunner stands.
     */
    static final Vec3 PORTAL = new Vec3(5200.5, 70, 103.5);

    /**
     * The level-building mixin is not applied here, so a reset parks before recreating the levels;
     * this finishes it as the mixin would: fresh parallel levels, reset marked complete.
     */
    static LimitedParallelSpaceSavedData unpark(MinecraftServer server) {
        // Eight ticks run first. Then the stopping handler, completing any resetting session and
        // replacing each parallel dimension with a new ServerLevel.
        ModTestHost.tick(8);
        LimitedParallelSpaceReset.onServerStopping(new ServerStoppingEvent(server));
        LimitedParallelSpaceSavedData data = LimitedParallelSpaceSavedData.get(server);
        data.resettingSession().ifPresent(session -> data.completeReset(session.id()));
        for (var key : LimitedParallelWorlds.dimensions()) {
            server.forgeGetWorldMap().put(key, new ServerLevel(server, key));
        }
        return data;
    }

    static List<LimitedParallelPortalEntity> portals(ServerLevel level) {
        // Finds portal entities within 3 blocks of PORTAL, which covers one portal in either
        // level.
        return level.getEntitiesOfClass(LimitedParallelPortalEntity.class, new AABB(PORTAL, PORTAL).inflate(3));
    }

    static void stepInto(ServerPlayer player) {
        // The cooldown is cleared so an earlier crossing cannot block this one, and the player is
        // set half a block above the portal centre before one tick runs.
        player.setPortalCooldown(0);
        player.teleportTo(PORTAL.x, PORTAL.y + 0.5, PORTAL.z);
        ModTestHost.tick(1);
    }

    static ServerPlayer gunner(String name) {
        ServerPlayer player = ModTestHost.join(name);
        player.teleportTo(5200.5, 70, 100.5);
        // Yaw 0 faces +Z, toward PORTAL.
        player.setYRot(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LIMITED_PARALLEL_SPACE_GUN.get()));
        return player;
    }

    @Test
    void gunOpensMirroredPortalsThatCarryPlayersAndExpiryEvacuates() {
        MinecraftServer server = ModTestHost.server();
        ServerLevel overworld = ModTestHost.level();
        ModTestHost.tick(2);
        ServerPlayer player = gunner("gunner");
        // Before the first reset finishes, the gun only reports it.
        assertEquals(LimitedParallelSpaceService.OpenResult.RESETTING,
                LimitedParallelSpaceService.openPortal(player, PORTAL, 180, 0).result());

        LimitedParallelSpaceSavedData data = unpark(server);
        ServerLevel parallel = server.getLevel(ModDimensions.LIMITED_PARALLEL_SPACE);
        ModItems.LIMITED_PARALLEL_SPACE_GUN.get().use(overworld, player, InteractionHand.MAIN_HAND);
        var session = data.activeSession().orElseThrow();
        // Session length equals SESSION_DURATION_TICKS, measured from creation to expiry.
        assertEquals(LimitedParallelSpaceService.SESSION_DURATION_TICKS, session.expiresGameTime() - session.createdGameTime());
        assertEquals(1, portals(overworld).size());
        assertEquals(1, portals(parallel).size());
        // The parallel portal stands at the same coordinates as the overworld one.
        assertEquals(PORTAL, portals(parallel).getFirst().position());
        // A second open on the same session is refused and reports the ticks left, no more than
        // the full duration.
        var again = LimitedParallelSpaceService.openPortal(player, PORTAL, 180, 0);
        assertEquals(LimitedParallelSpaceService.OpenResult.ALREADY_ACTIVE, again.result());
        assertTrue(again.remainingTicks() <= LimitedParallelSpaceService.SESSION_DURATION_TICKS);

        // A lost portal is put back on the next tick.
        portals(overworld).getFirst().discard();
        ModTestHost.tick(1);
        assertEquals(1, portals(overworld).size());

        // Walking into the portal crosses over, and the target portal leads back.
        stepInto(player);
        assertSame(parallel, player.level());
        // Entering records a pending return tied to this session, and coming back clears it.
        assertEquals(session.id(), data.pendingReturn(player.getUUID()).orElseThrow().sessionId());
        stepInto(player);
        assertSame(overworld, player.level());
        assertTrue(data.pendingReturn(player.getUUID()).isEmpty());

        // An offline visitor left inside is recovered at login once the session is gone.
        stepInto(player);
        assertSame(parallel, player.level());
        // The player is removed from the list, then game time jumps to expiry for one tick and is
        // moved back to now+1. The session and portals are gone, but the offline player stays in
        // the parallel level.
        server.getPlayerList().remove(player);
        long now = overworld.getGameTime();
        overworld.setGameTime(session.expiresGameTime());
        ModTestHost.tick(1);
        overworld.setGameTime(now + 1);
        assertTrue(data.activeSession().isEmpty());
        assertTrue(portals(overworld).isEmpty());
        assertSame(parallel, player.level());
        // The login event sends the player to the overworld, at the z of the session's source
        // arrival.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertSame(overworld, player.level());
        assertEquals(session.sourceArrival().z(), player.getZ(), 1e-6);

        // Without a session no route leads in.
        assertNull(player.teleport(new net.minecraft.world.level.portal.TeleportTransition(parallel, PORTAL, Vec3.ZERO,
                0, 0, Set.of(), net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING)));
        assertSame(overworld, player.level());
    }

    @Test
    void sneakDeleteNeedsConfirmationAndRefusesInside() {
        MinecraftServer server = ModTestHost.server();
        ServerLevel overworld = ModTestHost.level();
        LimitedParallelSpaceSavedData data = unpark(server);
        ServerPlayer player = gunner("deleter");
        assertEquals(LimitedParallelSpaceService.DeleteResult.NO_ACTIVE_SESSION,
                LimitedParallelSpaceService.requestDelete(player).result());
        assertEquals(LimitedParallelSpaceService.OpenResult.OPENED,
                LimitedParallelSpaceService.openPortal(player, PORTAL, 180, 0).result());
        ServerLevel nether = server.getLevel(ModDimensions.LIMITED_PARALLEL_NETHER);
        // Standing in the parallel nether copy, the owner cannot request a delete.
        player.teleportTo(nether, 5200.5, 70, 100.5, Set.of(), 0, 0, true);
        assertSame(nether, player.level());
        assertEquals(LimitedParallelSpaceService.DeleteResult.INSIDE_PARALLEL_SPACE,
                LimitedParallelSpaceService.requestDelete(player).result());
        player.teleportTo(overworld, 5200.5, 70, 100.5, Set.of(), 0, 0, true);
        // In the parallel copies a gun cannot open anything.
        ServerPlayer inside = gunner("inside");
        inside.teleportTo(nether, 5200.5, 70, 100.5, Set.of(), 0, 0, true);
        // A gun fired from a parallel copy reports INVALID_SOURCE_WORLD.
        assertEquals(LimitedParallelSpaceService.OpenResult.INVALID_SOURCE_WORLD,
                LimitedParallelSpaceService.openPortal(inside, PORTAL, 180, 0).result());
        inside.teleportTo(overworld, 5200.5, 70, 100.5, Set.of(), 0, 0, true);

        // The first sneaking use leaves the session active. The second ends it and starts a reset,
        // and further delete requests report RESETTING.
        player.setShiftKeyDown(true);
        ModItems.LIMITED_PARALLEL_SPACE_GUN.get().use(overworld, player, InteractionHand.MAIN_HAND);
        assertTrue(data.activeSession().isPresent());
        ModItems.LIMITED_PARALLEL_SPACE_GUN.get().use(overworld, player, InteractionHand.MAIN_HAND);
        assertTrue(data.activeSession().isEmpty());
        assertTrue(data.resettingSession().isPresent());
        assertEquals(LimitedParallelSpaceService.DeleteResult.RESETTING,
                LimitedParallelSpaceService.requestDelete(player).result());
        // The reset closes the parallel levels first.
        ModTestHost.tick(4);
        assertNull(server.getLevel(ModDimensions.LIMITED_PARALLEL_SPACE));
        assertTrue(server.getLevel(Level.OVERWORLD) == overworld);
    }

    @Test
    void resetErasesOnlyTheParallelFolders(@org.junit.jupiter.api.io.TempDir Path temp) throws IOException {
        // The real path of the temp folder is used as root, and the expected folder is resolved
        // from it.
        Path root = temp.toRealPath();
        // The overworld has no folder this method will give back, so it throws.
        assertThrows(IllegalArgumentException.class, () -> LimitedParallelSpaceReset.dimensionDirectory(root, Level.OVERWORLD));
        Path space = LimitedParallelSpaceReset.dimensionDirectory(root, ModDimensions.LIMITED_PARALLEL_SPACE);
        assertEquals(root.resolve("dimensions/etg_engineering/limited_parallel_space"), space);
        Files.createDirectories(space.resolve("region"));
        Files.writeString(space.resolve("region/r.0.0.mca"), "x");
        Path elsewhere = Files.createDirectories(root.resolve("dimensions/etg_engineering/other"));
        // A folder beside the parallel one, under the same namespace, is refused with IOException
        // and survives the erase that follows.
        assertThrows(IOException.class, () -> LimitedParallelSpaceReset.eraseClosedDimension(root, elsewhere));
        LimitedParallelSpaceReset.eraseClosedDimension(root, space);
        assertTrue(Files.notExists(space));
        assertTrue(Files.exists(elsewhere));
        // A linked folder is refused.
        Path outside = Files.createDirectories(temp.resolve("outside"));
        // A symbolic link now stands where the erased folder was. Erasing refuses it, and the
        // linked folder outside root is kept.
        Files.createSymbolicLink(space, outside);
        assertThrows(IOException.class, () -> LimitedParallelSpaceReset.eraseClosedDimension(root, space));
        assertTrue(Files.exists(outside));
    }

    @Test
    void savedSessionRoundTripsAndOnlyOneMayExist() {
        LimitedParallelSpaceSavedData data = new LimitedParallelSpaceSavedData();
        var here = new LimitedParallelSpaceSavedData.PortalLocation("minecraft:overworld", 5200.5, 70, 103.5, 180, 0);
        var there = new LimitedParallelSpaceSavedData.PortalLocation("etg_engineering:limited_parallel_space", 5200.5, 70, 103.5, 180, 0);
        // Created at 10 and expiring at 72_010. While it is active, a second start returns empty.
        var session = data.startSession(10, 72_010, here, here, there, there).orElseThrow();
        assertTrue(data.startSession(10, 72_010, here, here, there, there).isEmpty());
        java.util.UUID visitor = java.util.UUID.randomUUID();
        data.bindPlayerReturn(visitor, session);
        var tag = LimitedParallelSpaceSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        var copy = LimitedParallelSpaceSavedData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        assertEquals(session, copy.activeSession().orElseThrow());
        assertEquals(here, copy.pendingReturn(visitor).orElseThrow().destination());
        assertTrue(copy.nextSessionId() > session.id());
        // beginReset hands back the active session. Starting a new one during the reset is
        // refused, and completing the reset with its id succeeds and marks the worlds initialized.
        assertEquals(session, copy.beginReset().orElseThrow());
        assertTrue(copy.startSession(20, 30, here, here, there, there).isEmpty());
        assertTrue(copy.completeReset(session.id()));
        assertTrue(copy.worldsInitialized());
    }
}
