/*
 * Manages the rooms behind creative doors. Entering a door binds it to a room record in saved
 * data, stores where the player came from, and teleports the player into the void-room dimension
 * once that room's shell is fully built. Shell blocks are placed in batches of up to 4096 per
 * call, both when a door is used and in onServerTick, so large rooms finish over several ticks.
 * The saved room record is the authority, and door block entities are rewritten from it each time
 * they are touched. Using an exit door, or any door while already in the room dimension, sends the
 * player back to the stored return point.
 */
package com.weldatra.engineering.world;

import com.weldatra.engineering.block.CreativeDoorBlock;
import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CreativeDoorService {
    /**
     * Set after every teleport in either direction; 20 ticks is one second at the standard tick
     * rate.
     */
    private static final int PORTAL_COOLDOWN_TICKS = 20;

    private CreativeDoorService() {
    }

    public static void activateDoor(ServerPlayer player, CreativeDoorBlockEntity door, boolean exitDoor) {
        ServerLevel currentLevel = player.level();
        // The room dimension is checked before the exit branch, so a missing dimension also blocks
        // the return trip.
        ServerLevel roomLevel = player.level().getServer().getLevel(ModDimensions.VOID_ROOMS);
        if (roomLevel == null) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.creative_door.missing_dimension"));
            return;
        }

        // Any door inside the void-room dimension acts as an exit, whatever the exitDoor flag
        // says.
        if (exitDoor || currentLevel.dimension().equals(ModDimensions.VOID_ROOMS)) {
            teleportBack(player, door);
            return;
        }

        CreativeDoorSavedData data = CreativeDoorSavedData.get(currentLevel.getServer());
        // Read before ensureRoom binds the door, so the "created" message is sent only on the
        // door's first use.
        boolean wasBound = door.isBound();
        CreativeDoorSavedData.RoomRecord room = ensureRoom(data, door);
        // The return point is one block in front of the door along FACING, or south of it when the
        // state lacks that property; e.g. a door at (10,64,10) facing north returns the player to
        // (10,64,9).
        Direction facing = door.getBlockState().hasProperty(CreativeDoorBlock.FACING)
                ? door.getBlockState().getValue(CreativeDoorBlock.FACING)
                : Direction.SOUTH;
        BlockPos returnPos = door.getBlockPos().relative(facing);
        // The player's current yaw and pitch are stored with the return point, so each entry
        // replaces the previous return.
        data.updateReturn(room, currentLevel.dimension().identifier().toString(), returnPos,
                player.getYRot(), player.getXRot());
        // Copies the updated return data back onto the door, and setChanged marks the block entity
        // for saving.
        syncDoorFromRoom(door, room);
        door.setChanged();

        if (!wasBound) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.creative_door.created",
                    room.interiorSize()));
        }

        // The 4096-block budget is shared by all pending rooms, not just this one, so this room
        // may still be unfinished afterwards; the player then gets only a progress message and is
        // not moved.
        generatePendingRooms(roomLevel, data, 4096);
        if (!room.ready()) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.creative_door.generating",
                    room.progressPercent(), room.remainingShellBlocks()));
            return;
        }
        // Runs on every entry to a ready room, so growth rooms are cleaned and the interior exit
        // door is re-placed each time.
        removeLegacyGrowthLights(roomLevel, room);
        syncInteriorDoor(roomLevel, room);

        BlockPos arrival = room.interiorArrivalPos();
        // Centres the player on the arrival block facing south; the empty relative-flag set makes
        // every coordinate absolute.
        player.teleportTo(roomLevel, arrival.getX() + 0.5D, arrival.getY(), arrival.getZ() + 0.5D, Set.of(),
                Direction.SOUTH.toYRot(), 0.0F, true);
        player.setPortalCooldown(PORTAL_COOLDOWN_TICKS);
    }

    /**
     * Keeps shell generation moving even when nobody uses a door; does nothing while the void-room
     * dimension is not loaded.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel roomLevel = server.getLevel(ModDimensions.VOID_ROOMS);
        if (roomLevel == null) {
            return;
        }

        CreativeDoorSavedData data = CreativeDoorSavedData.get(server);
        generatePendingRooms(roomLevel, data, 4096);
    }

    /**
     * A bound door looks up its record by origin; if saved data has none, the door's own stored
     * fields are imported as a legacy record. An unbound door gets a newly allocated room with the
     * block's interior size and feature, or 16 and NONE when the block is not a CreativeDoorBlock.
     * In every case the door is re-synced to the returned record.
     */
    private static CreativeDoorSavedData.RoomRecord ensureRoom(CreativeDoorSavedData data,
            CreativeDoorBlockEntity door) {
        CreativeDoorBlock creativeDoor = door.getBlockState().getBlock() instanceof CreativeDoorBlock block ? block : null;
        int interiorSize = creativeDoor == null ? 16 : creativeDoor.interiorSize();
        CreativeRoomFeature feature = creativeDoor == null ? CreativeRoomFeature.NONE : creativeDoor.feature();

        if (door.isBound()) {
            CreativeDoorSavedData.RoomRecord room = data.roomAtOrigin(door.roomOrigin())
                    .orElseGet(() -> data.importLegacy(
                            door.roomOrigin(), door.interiorSize(), door.feature(),
                            door.returnDimension(), door.returnPos(),
                            door.returnYaw(), door.returnPitch()));
            syncDoorFromRoom(door, room);
            return room;
        }

        CreativeDoorSavedData.RoomRecord room = data.allocate(interiorSize, feature);
        syncDoorFromRoom(door, room);
        return room;
    }

    /**
     * Uses the saved record's return point, and falls back to the data stored on the door only
     * when no record exists at the door's origin. An unparseable or unloaded return dimension
     * leaves the player in place with a message.
     */
    private static void teleportBack(ServerPlayer player, CreativeDoorBlockEntity door) {
        CreativeDoorSavedData data = CreativeDoorSavedData.get(player.level().getServer());
        CreativeDoorSavedData.RoomRecord room = data.roomAtOrigin(door.roomOrigin()).orElse(null);
        ServerLevel returnLevel = room == null
                ? door.returnLevel(player.level().getServer())
                : levelByIdentifier(player.level().getServer(), room.returnDimension());
        if (returnLevel == null) {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.creative_door.missing_return"));
            return;
        }

        BlockPos returnPos = room == null ? door.returnPos() : room.returnPos();
        float returnYaw = room == null ? door.returnYaw() : room.returnYaw();
        float returnPitch = room == null ? door.returnPitch() : room.returnPitch();
        player.teleportTo(returnLevel, returnPos.getX() + 0.5D, returnPos.getY(), returnPos.getZ() + 0.5D, Set.of(),
                returnYaw, returnPitch, true);
        player.setPortalCooldown(PORTAL_COOLDOWN_TICKS);
    }

    /**
     * Hands each pending room whatever budget is left; e.g. with 4096 and a first room needing
     * 1000 more blocks, the next room gets 3096. A room whose cursor reaches its total has its
     * exit door placed before it is marked ready.
     */
    private static void generatePendingRooms(ServerLevel level, CreativeDoorSavedData data, int blockBudget) {
        // A negative budget is treated as zero, so nothing is placed.
        int remainingBudget = Math.max(0, blockBudget);
        for (CreativeDoorSavedData.RoomRecord room : data.pendingRooms()) {
            if (remainingBudget <= 0) {
                return;
            }
            remainingBudget -= generateRoomShell(level, data, room, remainingBudget);
            if (room.remainingShellBlocks() == 0 && !room.ready()) {
                syncInteriorDoor(level, room);
                data.markReady(room);
            }
        }
    }

    /**
     * Places shell blocks from the room's saved cursor onward, at most blockBudget of them, and
     * returns how many it set. The cursor is saved only when something was placed, so progress
     * survives a restart at single-block granularity.
     */
    private static int generateRoomShell(ServerLevel level, CreativeDoorSavedData data,
            CreativeDoorSavedData.RoomRecord room, int blockBudget) {
        BlockState shell = ModBlocks.DIMENSION_SHELL.get().defaultBlockState();
        int placed = 0;
        int cursor = room.shellCursor();
        int total = room.totalShellBlocks();
        while (placed < blockBudget && cursor < total) {
            level.setBlock(room.shellPosAt(cursor), shell, Block.UPDATE_ALL);
            cursor++;
            placed++;
        }
        if (placed > 0) {
            data.setShellCursor(room, cursor);
        }
        return placed;
    }

    private static void removeLegacyGrowthLights(ServerLevel level, CreativeDoorSavedData.RoomRecord room) {
        if (room.feature() != CreativeRoomFeature.GROWTH) {
            return;
        }

        BlockPos origin = room.origin();
        int interior = room.interiorSize();
        // Scans a grid every 8 blocks from offset 4 in x and z, at height interior minus 1 but
        // never below 2; e.g. interior 16 checks x and z of 4 and 12 at y 15. Only LIGHT blocks
        // there are removed.
        int lightY = Math.max(2, interior - 1);
        for (int x = 4; x <= interior; x += 8) {
            for (int z = 4; z <= interior; z += 8) {
                BlockPos lightPos = origin.offset(x, lightY, z);
                if (level.getBlockState(lightPos).is(Blocks.LIGHT)) {
                    level.removeBlock(lightPos, false);
                }
            }
        }
    }

    /**
     * Refills the old wall-door spot with shell, then places a closed, south-facing, left-hinged
     * exit door at the interior door position. Both cells must hold air, a creative door, an exit
     * door or shell, otherwise the existing blocks stay. The block entity, if one is there, is
     * then bound to the room.
     */
    private static void syncInteriorDoor(ServerLevel level, CreativeDoorSavedData.RoomRecord room) {
        restoreLegacyWallDoor(level, room);
        BlockPos pos = room.interiorDoorPos();
        BlockState lower = exitDoorState(DoubleBlockHalf.LOWER);
        BlockState upper = exitDoorState(DoubleBlockHalf.UPPER);
        BlockState existing = level.getBlockState(pos);
        BlockState existingUpper = level.getBlockState(pos.above());
        if (canReplaceInteriorDoor(existing) && canReplaceInteriorDoor(existingUpper)) {
            level.setBlock(pos, lower, Block.UPDATE_ALL);
            level.setBlock(pos.above(), upper, Block.UPDATE_ALL);
        }

        if (level.getBlockEntity(pos) instanceof CreativeDoorBlockEntity interiorDoor) {
            syncDoorFromRoom(interiorDoor, room);
            interiorDoor.setChanged();
        }
    }

    private static void restoreLegacyWallDoor(ServerLevel level, CreativeDoorSavedData.RoomRecord room) {
        // The old door sat on the z = 0 wall at half the interior width, at least 1, one block up;
        // e.g. interior 16 gives offset (8,1,0). Both of its cells are checked.
        int x = Math.max(1, room.interiorSize() / 2);
        BlockPos legacyPos = room.origin().offset(x, 1, 0);
        BlockState shell = ModBlocks.DIMENSION_SHELL.get().defaultBlockState();
        if (shouldRestoreShell(level.getBlockState(legacyPos))) {
            level.setBlock(legacyPos, shell, Block.UPDATE_ALL);
        }
        if (shouldRestoreShell(level.getBlockState(legacyPos.above()))) {
            level.setBlock(legacyPos.above(), shell, Block.UPDATE_ALL);
        }
    }

    private static BlockState exitDoorState(DoubleBlockHalf half) {
        return ModBlocks.CREATIVE_EXIT_DOOR.get().defaultBlockState()
                .setValue(CreativeDoorBlock.FACING, Direction.SOUTH)
                .setValue(CreativeDoorBlock.HALF, half)
                .setValue(CreativeDoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(CreativeDoorBlock.OPEN, false)
                .setValue(CreativeDoorBlock.POWERED, false);
    }

    /**
     * Rebinds only when origin, size or feature differ, but always overwrites the door's return
     * data from the record.
     */
    private static void syncDoorFromRoom(CreativeDoorBlockEntity door, CreativeDoorSavedData.RoomRecord room) {
        if (!door.isBound()
                || !door.roomOrigin().equals(room.origin())
                || door.interiorSize() != room.interiorSize()
                || door.feature() != room.feature()) {
            door.bind(room.origin(), room.interiorSize(), room.feature());
        }
        door.setReturn(room.returnDimension(), room.returnPos(), room.returnYaw(), room.returnPitch());
    }

    /**
     * Returns null for a string that is not a valid identifier or for a dimension the server has
     * not loaded.
     */
    private static ServerLevel levelByIdentifier(MinecraftServer server, String dimension) {
        Identifier identifier = Identifier.tryParse(dimension);
        if (identifier == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
    }

    private static boolean canReplaceInteriorDoor(BlockState state) {
        return state.isAir()
                || state.is(ModBlocks.CREATIVE_DOOR.get())
                || state.is(ModBlocks.CREATIVE_EXIT_DOOR.get())
                || state.is(ModBlocks.DIMENSION_SHELL.get());
    }

    /**
     * Unlike canReplaceInteriorDoor, shell itself is excluded, since it is already the state being
     * restored.
     */
    private static boolean shouldRestoreShell(BlockState state) {
        return state.isAir()
                || state.is(ModBlocks.CREATIVE_DOOR.get())
                || state.is(ModBlocks.CREATIVE_EXIT_DOOR.get());
    }
}
