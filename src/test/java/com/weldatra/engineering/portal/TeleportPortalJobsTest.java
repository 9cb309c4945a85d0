/*
 * Tests teleport portals: the helper builds a frame and anchor, and one tick publishes a stoned
 * anchor into the server's portal directory. Picking a destination through the anchor menu and
 * action payload lights a field across the opening, and stepping into it leads to the linked
 * portal's opening. Taking the stone away undoes this over the next ticks, each change showing one
 * tick after the last. Other tests check that structure resolution rejects broken frames, and that
 * the directory codec round-trips, trims long names and reports a bad id as an error.
 */
package com.weldatra.engineering.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.TeleportAnchorBlock;
import com.weldatra.engineering.block.TeleportFieldBlock;
import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.weldatra.engineering.menu.TeleportAnchorMenu;
import com.weldatra.engineering.network.TeleportAnchorActionPayload;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.junit.jupiter.api.Test;

class TeleportPortalJobsTest {
    /** Builds a 2x3 X-axis frame whose anchor sits left of the bottom-left interior cell. */
    static TeleportAnchorBlockEntity portal(BlockPos bottomLeft, String name) {
        ServerLevel level = ModTestHost.level();
        // Fills a 4x5 block: cells with h 0 to 1 and v 0 to 2 become the six air cells of the
        // opening, and the other 14 become teleport base.
        for (int h = -1; h <= 2; h++) {
            for (int v = -1; v <= 3; v++) {
                boolean inside = h >= 0 && h < 2 && v >= 0 && v < 3;
                level.setBlockAndUpdate(bottomLeft.east(h).above(v), inside
                        ? Blocks.AIR.defaultBlockState() : ModBlocks.TELEPORT_BASE.get().defaultBlockState());
            }
        }
        // The anchor replaces the base block at h -1, v 0, beside the bottom-left interior cell.
        level.setBlockAndUpdate(bottomLeft.west(), ModBlocks.TELEPORT_ANCHOR.get().defaultBlockState());
        TeleportAnchorBlockEntity anchor = (TeleportAnchorBlockEntity) level.getBlockEntity(bottomLeft.west());
        if (name != null) {
            ItemStack stone = new ItemStack(ModItems.TELEPORT_STONE.get());
            stone.set(DataComponents.CUSTOM_NAME, Component.literal(name));
            anchor.setItem(TeleportAnchorBlockEntity.STONE_SLOT, stone);
        }
        return anchor;
    }

    /**
     * Runs queued work at once on the calling thread, so a handled payload's effects can be
     * checked on the next line.
     */
    static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            public Player player() { return player; }
            public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
        };
    }

    @Test
    void frameWithStonedAnchorIsPublishedAndLightsOnceLinked() {
        ServerLevel level = ModTestHost.level();
        BlockPos alpha = new BlockPos(5000, 70, 10);
        BlockPos beta = new BlockPos(5010, 70, 10);
        // The padded name comes back as "Alpha" in the record, so names are trimmed when
        // published.
        TeleportAnchorBlockEntity a = portal(alpha, "  Alpha  ");
        TeleportAnchorBlockEntity b = portal(beta, "Beta");
        // One tick lets both anchors publish their portals.
        ModTestHost.tick(1);

        TeleportPortalDirectory directory = TeleportPortalDirectory.get(ModTestHost.server());
        TeleportPortalDirectory.PortalRecord record = directory.get(a.portalId()).orElseThrow();
        assertEquals("Alpha", record.name());
        assertEquals(alpha, record.bottomLeft());
        assertEquals(2, record.width());
        assertEquals(3, record.height());
        assertTrue(level.getBlockState(alpha.west()).getValue(TeleportAnchorBlock.HAS_STONE));
        // Published but not linked: the interior stays open air.
        assertTrue(level.getBlockState(alpha).isAir());

        // The player opens the anchor and picks Beta through the action payload.
        ServerPlayer player = ModTestHost.join("anchor_linker");
        player.teleportTo(5000.5, 70, 12.5);
        level.getBlockState(alpha.west()).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(alpha.west()), Direction.SOUTH, alpha.west(), false));
        TeleportAnchorMenu menu = (TeleportAnchorMenu) player.containerMenu;
        // Its own id and unknown ids are refused.
        menu.selectDestination(player, a.portalId());
        menu.selectDestination(player, UUID.randomUUID());
        assertTrue(a.selectedTarget().isEmpty());
        // An action for another container id (the open menu's id plus one) is ignored, and only
        // the matching id sets the target.
        TeleportAnchorActionPayload.handle(
                new TeleportAnchorActionPayload(menu.containerId + 1, Optional.of(b.portalId())), context(player));
        assertTrue(a.selectedTarget().isEmpty());
        TeleportAnchorActionPayload.handle(
                new TeleportAnchorActionPayload(menu.containerId, Optional.of(b.portalId())), context(player));
        assertEquals(Optional.of(b.portalId()), a.selectedTarget());
        // The field shows one tick after linking, in every interior cell and along the X axis.
        ModTestHost.tick(1);
        for (BlockPos interior : a.structure().orElseThrow().interiorPositions()) {
            assertTrue(level.getBlockState(interior).is(ModBlocks.TELEPORT_FIELD.get()));
            assertEquals(Direction.Axis.X, level.getBlockState(interior).getValue(TeleportFieldBlock.AXIS));
        }
        assertTrue(level.getBlockState(alpha.west()).getValue(TeleportAnchorBlock.ACTIVE));

        // Stepping into Alpha's field leads into Beta's opening.
        player.teleportTo(alpha.getX() + 1.0, alpha.getY(), alpha.getZ() + 0.5);
        TeleportTransition transition = ModBlocks.TELEPORT_FIELD.get()
                .getPortalDestination(level, player, alpha);
        assertNotNull(transition);
        Vec3 to = transition.position();
        // The arrival lies within Beta's opening along X, centred half a block in along Z, at its
        // bottom row.
        assertTrue(to.x >= beta.getX() && to.x <= beta.getX() + 2, "x " + to.x);
        assertEquals(beta.getZ() + 0.5, to.z, 1e-6);
        assertEquals(beta.getY(), to.y, 1e-6);

        // Taking Beta's stone unpublishes it at its next check; Alpha then drops the link and its field.
        b.removeItem(TeleportAnchorBlockEntity.STONE_SLOT, 1);
        ModTestHost.tick(1);
        // After one tick Beta is gone from the directory and the service at once returns no
        // destination. Alpha's field and active flag clear only on the following tick.
        assertTrue(directory.get(b.portalId()).isEmpty());
        assertNull(TeleportPortalService.destination(level, player, alpha, Direction.Axis.X));
        ModTestHost.tick(1);
        assertTrue(level.getBlockState(alpha).isAir());
        assertFalse(level.getBlockState(alpha.west()).getValue(TeleportAnchorBlock.ACTIVE));
    }

    @Test
    void resolveRejectsBadFrames() {
        ServerLevel level = ModTestHost.level();
        BlockPos bl = new BlockPos(5020, 70, 10);
        portal(bl, null);
        assertTrue(TeleportPortalStructure.resolve(level, bl.west()).isPresent());
        // A second anchor on the ring rejects the frame.
        level.setBlockAndUpdate(bl.east(2).above(1), ModBlocks.TELEPORT_ANCHOR.get().defaultBlockState());
        assertTrue(TeleportPortalStructure.resolve(level, bl.west()).isEmpty());
        // A gap in the frame rejects it too.
        level.setBlockAndUpdate(bl.east(2).above(1), ModBlocks.TELEPORT_BASE.get().defaultBlockState());
        // The top ring cell above the first interior column is removed, leaving a gap.
        level.setBlockAndUpdate(bl.above(3), Blocks.AIR.defaultBlockState());
        assertTrue(TeleportPortalStructure.resolve(level, bl.west()).isEmpty());
        // A foreign block inside the opening breaks it.
        level.setBlockAndUpdate(bl.above(3), ModBlocks.TELEPORT_BASE.get().defaultBlockState());
        // A stone block is placed in the second row of the opening.
        level.setBlockAndUpdate(bl.above(1), Blocks.STONE.defaultBlockState());
        assertTrue(TeleportPortalStructure.resolve(level, bl.west()).isEmpty());
        // An anchor in an optional corner is refused as a second anchor.
        level.setBlockAndUpdate(bl.above(1), Blocks.AIR.defaultBlockState());
        // The lower-left corner, beside and below the frame's own anchor.
        level.setBlockAndUpdate(bl.west().below(), ModBlocks.TELEPORT_ANCHOR.get().defaultBlockState());
        assertTrue(TeleportPortalStructure.resolve(level, bl.west()).isEmpty());
    }

    @Test
    void directoryCodecRoundTripsAndNormalises() {
        TeleportPortalDirectory directory = new TeleportPortalDirectory();
        UUID id = UUID.randomUUID();
        // A Z-axis portal, three wide and four high, whose bottom-left cell is one block from its
        // anchor.
        TeleportPortalStructure structure = new TeleportPortalStructure(
                new BlockPos(5030, 70, 10), Direction.Axis.Z, new BlockPos(5030, 70, 11), 3, 4);
        directory.publish(id, "minecraft:overworld", new BlockPos(5030, 70, 10), "x".repeat(70), structure);
        var encoded = TeleportPortalDirectory.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, directory).getOrThrow();
        TeleportPortalDirectory decoded = TeleportPortalDirectory.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, encoded).getOrThrow();
        TeleportPortalDirectory.PortalRecord record = decoded.get(id).orElseThrow();
        // The 70-character name comes back as 64 characters after publishing and the round trip.
        assertEquals(64, record.name().length());
        assertEquals(Direction.Axis.Z, record.axis());
        assertEquals(new BlockPos(5030, 70, 11), record.bottomLeft());
        assertEquals(3, record.width());
        // Only one portal is published, so listing all destinations except it gives none.
        assertTrue(decoded.destinationsExcept(id).isEmpty());
        // A malformed id is a decoding error, not a crash.
        var bad = net.minecraft.nbt.NbtOps.INSTANCE;
        var tag = (net.minecraft.nbt.CompoundTag) encoded;
        // Overwrites the first portal's id in the encoded tag itself; parse must then return an
        // error result rather than throw.
        tag.getListOrEmpty("portals").getCompoundOrEmpty(0).putString("id", "not-a-uuid");
        assertTrue(TeleportPortalDirectory.CODEC.parse(bad, tag).error().isPresent());
    }
}
