/*
 * Keeps server-wide records of Creative rooms in the overworld's saved data, each with a grid
 * origin, a shell-building cursor, a ready flag and a return point. Rooms are indexed both by id
 * and by origin: allocate takes the next index whose grid origin is free, while importLegacy
 * registers an already-built room at any given origin. Callers advance construction through
 * setShellCursor and markReady and set the return point through updateReturn, and each of these
 * marks the data dirty. RoomRecord.shellPosAt maps a linear cursor over the six faces of a cubic
 * shell to a block position.
 */
package com.weldatra.engineering.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Stato globale delle stanze Creative: assegna a ogni stanza un'origine su una griglia e ne
 * registra l'avanzamento del guscio e il punto di ritorno.
 */
public final class CreativeDoorSavedData extends SavedData {

    /**
     * Both fields are optional: missing data loads with next index 0 and no rooms.
     */
    public static final Codec<CreativeDoorSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("next_room", 0)
                    .forGetter(CreativeDoorSavedData::nextRoom),
            RoomRecord.CODEC.listOf()
                    .optionalFieldOf("rooms", List.of())
                    .forGetter(CreativeDoorSavedData::rooms)
    ).apply(instance, CreativeDoorSavedData::new));

    public static final SavedDataType<CreativeDoorSavedData> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("etg_engineering", "creative_door_rooms"),
                    CreativeDoorSavedData::new, CODEC);

    /**
     * Worked grid: index 65 lies in row 1, column 1, so its origin is x 1024, y 16, z 1024.
     */
    public static final int ROOM_SPACING = 1024;
    public static final int ROOM_Y = 16;
    public static final String DEFAULT_RETURN_DIMENSION = "minecraft:overworld";
    private static final int ROOMS_PER_ROW = 64;

    /**
     * Both maps hold the same RoomRecord objects, so a change made to a room is visible through
     * either lookup.
     */
    private final Map<Integer, RoomRecord> roomsById = new HashMap<>();
    private final Map<BlockPos, RoomRecord> roomsByOrigin = new HashMap<>();
    /**
     * Next index allocate will try; it may skip indices whose origin is already taken.
     */
    private int nextRoom;

    public CreativeDoorSavedData() {
        this(0, List.of());
    }

    /**
     * Lifts nextRoom past every loaded id: next_room 3 with a stored room id 7 gives 8. A negative
     * stored value becomes 0.
     */
    private CreativeDoorSavedData(int nextRoom, List<RoomRecord> rooms) {
        this.nextRoom = Math.max(0, nextRoom);
        for (RoomRecord room : rooms) {
            addRoom(room);
            this.nextRoom = Math.max(this.nextRoom, room.id() + 1);
        }
    }

    public static CreativeDoorSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The loop skips grid slots already occupied, such as a legacy room imported at a grid origin;
     * the size is clamped to at least 1 by RoomRecord.
     */
    public RoomRecord allocate(int interiorSize, CreativeRoomFeature feature) {
        int index;
        BlockPos origin;
        do {
            index = nextRoom++;
            origin = originForIndex(index);
        } while (roomsByOrigin.containsKey(origin));

        RoomRecord room = RoomRecord.create(index, origin, interiorSize, feature);
        addRoom(room);
        setDirty();
        return room;
    }

    /**
     * Returns the room already at this origin unchanged, ignoring the other arguments; a new
     * legacy room still consumes an index but keeps its given, possibly off-grid, origin.
     */
    public RoomRecord importLegacy(BlockPos origin, int interiorSize, CreativeRoomFeature feature,
                                   String returnDimension, BlockPos returnPos,
                                   float returnYaw, float returnPitch) {
        Optional<RoomRecord> existing = roomAtOrigin(origin);
        if (existing.isPresent()) {
            return existing.get();
        }
        RoomRecord room = RoomRecord.legacy(nextRoom++, origin, interiorSize, feature,
                returnDimension, returnPos, returnYaw, returnPitch);
        addRoom(room);
        setDirty();
        return room;
    }

    public Optional<RoomRecord> roomAtOrigin(BlockPos origin) {
        return Optional.ofNullable(roomsByOrigin.get(origin));
    }

    /**
     * Linear scan over all rooms; if rooms overlap, which match is found first depends on HashMap
     * order.
     */
    public Optional<RoomRecord> roomContaining(BlockPos pos) {
        return roomsById.values().stream().filter(room -> room.contains(pos)).findFirst();
    }

    /**
     * Rooms not yet ready, ordered by id so they are processed oldest first.
     */
    public List<RoomRecord> pendingRooms() {
        return roomsById.values().stream()
                .filter(room -> !room.ready())
                .sorted(Comparator.comparingInt(RoomRecord::id))
                .toList();
    }

    /**
     * The RoomRecord must be one held by this object, since only its fields change; setDirty then
     * schedules the save.
     */
    public void updateReturn(RoomRecord room, String dimension, BlockPos pos, float yaw, float pitch) {
        room.setReturn(dimension, pos, yaw, pitch);
        setDirty();
    }

    public void setShellCursor(RoomRecord room, int shellCursor) {
        room.setShellCursor(shellCursor);
        setDirty();
    }

    public void markReady(RoomRecord room) {
        room.markReady();
        setDirty();
    }

    private void addRoom(RoomRecord room) {
        roomsById.put(room.id(), room);
        roomsByOrigin.put(room.origin(), room);
    }

    /**
     * Copies the values so the codec serialises a snapshot rather than the live map view.
     */
    private List<RoomRecord> rooms() {
        return new ArrayList<>(roomsById.values());
    }

    private int nextRoom() {
        return nextRoom;
    }

    /**
     * floorMod and floorDiv place the index on a 64-wide grid with 1024 blocks between origins.
     */
    private static BlockPos originForIndex(int index) {
        int x = Math.floorMod(index, ROOMS_PER_ROW) * ROOM_SPACING;
        int z = Math.floorDiv(index, ROOMS_PER_ROW) * ROOM_SPACING;
        return new BlockPos(x, ROOM_Y, z);
    }

    public static final class RoomRecord {
        /**
         * Every field except id, origin and interior size is optional, so short records load with
         * defaults: feature NONE, cursor 0, not ready, return to the overworld at 0,0,0.
         */
        private static final Codec<RoomRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("id").forGetter(RoomRecord::id),
                Codec.INT.fieldOf("origin_x").forGetter(room -> room.origin.getX()),
                Codec.INT.fieldOf("origin_y").forGetter(room -> room.origin.getY()),
                Codec.INT.fieldOf("origin_z").forGetter(room -> room.origin.getZ()),
                Codec.INT.fieldOf("interior_size").forGetter(RoomRecord::interiorSize),
                Codec.STRING.optionalFieldOf("feature", CreativeRoomFeature.NONE.id())
                        .forGetter(room -> room.feature.id()),
                Codec.INT.optionalFieldOf("shell_cursor", 0).forGetter(RoomRecord::shellCursor),
                Codec.BOOL.optionalFieldOf("ready", false).forGetter(RoomRecord::ready),
                Codec.STRING.optionalFieldOf("return_dimension", DEFAULT_RETURN_DIMENSION)
                        .forGetter(RoomRecord::returnDimension),
                Codec.INT.optionalFieldOf("return_x", 0).forGetter(room -> room.returnPos.getX()),
                Codec.INT.optionalFieldOf("return_y", 0).forGetter(room -> room.returnPos.getY()),
                Codec.INT.optionalFieldOf("return_z", 0).forGetter(room -> room.returnPos.getZ()),
                Codec.FLOAT.optionalFieldOf("return_yaw", 0.0F).forGetter(RoomRecord::returnYaw),
                Codec.FLOAT.optionalFieldOf("return_pitch", 0.0F).forGetter(RoomRecord::returnPitch)
        ).apply(instance, RoomRecord::new));

        private final int id;
        private final BlockPos origin;
        private final int interiorSize;
        private final CreativeRoomFeature feature;
        /**
         * Position in the linear shell order, kept between 0 and totalShellBlocks.
         */
        private int shellCursor;
        private boolean ready;
        private String returnDimension;
        private BlockPos returnPos;
        private float returnYaw;
        private float returnPitch;

        /**
         * Normalises loaded values: id at least 0, interior size at least 1, cursor clamped. A
         * cursor at the total makes the room ready, and a ready room gets a full cursor.
         */
        private RoomRecord(int id, int originX, int originY, int originZ, int interiorSize,
                           String featureId, int shellCursor, boolean ready,
                           String returnDimension, int returnX, int returnY, int returnZ,
                           float returnYaw, float returnPitch) {
            this.id = Math.max(0, id);
            this.origin = new BlockPos(originX, originY, originZ);
            // Must be set before clampShellCursor and totalShellBlocks run below, as both depend
            // on it.
            this.interiorSize = Math.max(1, interiorSize);
            this.feature = CreativeRoomFeature.byId(featureId);
            this.shellCursor = clampShellCursor(shellCursor);
            this.ready = ready || this.shellCursor >= totalShellBlocks();
            if (this.ready) {
                this.shellCursor = totalShellBlocks();
            }
            this.returnDimension = returnDimension == null || returnDimension.isBlank()
                    ? DEFAULT_RETURN_DIMENSION : returnDimension;
            this.returnPos = new BlockPos(returnX, returnY, returnZ);
            this.returnYaw = returnYaw;
            this.returnPitch = returnPitch;
        }

        /**
         * A new room starts with cursor 0, not ready, returning to the overworld at 0,0,0.
         */
        private static RoomRecord create(int id, BlockPos origin, int interiorSize, CreativeRoomFeature feature) {
            return new RoomRecord(id, origin.getX(), origin.getY(), origin.getZ(),
                    interiorSize, safeFeature(feature).id(), 0, false,
                    DEFAULT_RETURN_DIMENSION, 0, 0, 0, 0.0F, 0.0F);
        }

        /**
         * Legacy rooms are already built, so they start ready with the full shell count.
         */
        private static RoomRecord legacy(int id, BlockPos origin, int interiorSize,
                                         CreativeRoomFeature feature, String returnDimension,
                                         BlockPos returnPos, float returnYaw, float returnPitch) {
            return new RoomRecord(id, origin.getX(), origin.getY(), origin.getZ(),
                    interiorSize, safeFeature(feature).id(), totalShellBlocks(interiorSize), true,
                    returnDimension, returnPos.getX(), returnPos.getY(), returnPos.getZ(),
                    returnYaw, returnPitch);
        }

        public int id() {
            return id;
        }

        public BlockPos origin() {
            return origin;
        }

        public int interiorSize() {
            return interiorSize;
        }

        public CreativeRoomFeature feature() {
            return feature;
        }

        public int shellCursor() {
            return shellCursor;
        }

        public boolean ready() {
            return ready;
        }

        public String returnDimension() {
            return returnDimension;
        }

        public BlockPos returnPos() {
            return returnPos;
        }

        public float returnYaw() {
            return returnYaw;
        }

        public float returnPitch() {
            return returnPitch;
        }

        public int totalShellBlocks() {
            return totalShellBlocks(interiorSize);
        }

        /**
         * Never negative, even when shellCursor equals the total.
         */
        public int remainingShellBlocks() {
            return Math.max(0, totalShellBlocks() - shellCursor);
        }

        /**
         * Computed in long to avoid overflow; interior 3 gives 98 shell blocks, so cursor 49
         * reports 50, and the value stays at 99 or lower until the room is ready.
         */
        public int progressPercent() {
            return ready ? 100 : Math.min(99, (int) ((long) shellCursor * 100L / totalShellBlocks()));
        }

        /**
         * Covers the whole cube including the shell, inclusive on each axis: interior 3 spans
         * offsets 0 to 4.
         */
        public boolean contains(BlockPos pos) {
            int outer = interiorSize + 1;
            return pos.getX() >= origin.getX() && pos.getX() <= origin.getX() + outer
                    && pos.getY() >= origin.getY() && pos.getY() <= origin.getY() + outer
                    && pos.getZ() >= origin.getZ() && pos.getZ() <= origin.getZ() + outer;
        }

        /**
         * Half the interior size along x, at least 1, one block above the floor and against the
         * z=0 wall; arrival is the next block inward along z.
         */
        public BlockPos interiorDoorPos() {
            int x = Math.max(1, interiorSize / 2);
            return origin.offset(x, 1, 1);
        }

        public BlockPos interiorArrivalPos() {
            int x = Math.max(1, interiorSize / 2);
            return origin.offset(x, 1, 2);
        }

        /** Converte il cursore lineare delle sei facce del guscio in una coordinata assoluta. */
        public BlockPos shellPosAt(int cursor) {
            // Faces in cursor order are the floor at y 0, the ceiling at y outer, the z 0 and z
            // outer walls over inner heights and the full width, then the x 0 and x outer walls
            // over the inner square only. With interior 3: floor 25, ceiling 25, each z wall 15,
            // each x wall 9. Cursor 60 leaves 10 after both floor and ceiling, giving the z 0 wall
            // at x 0, y 3. Out-of-range cursors are clamped to the first or last block.
            int clampedCursor = Math.max(0, Math.min(cursor, totalShellBlocks() - 1));
            int side = interiorSize + 2;
            int middle = side - 2;
            int outer = interiorSize + 1;
            int floorOrCeilingBlocks = side * side;
            int northOrSouthBlocks = middle * side;
            int westOrEastBlocks = middle * middle;

            if (clampedCursor < floorOrCeilingBlocks) {
                int x = clampedCursor / side;
                int z = clampedCursor % side;
                return origin.offset(x, 0, z);
            }
            clampedCursor -= floorOrCeilingBlocks;
            if (clampedCursor < floorOrCeilingBlocks) {
                int x = clampedCursor / side;
                int z = clampedCursor % side;
                return origin.offset(x, outer, z);
            }
            clampedCursor -= floorOrCeilingBlocks;
            if (clampedCursor < northOrSouthBlocks) {
                int y = 1 + clampedCursor / side;
                int x = clampedCursor % side;
                return origin.offset(x, y, 0);
            }
            clampedCursor -= northOrSouthBlocks;
            if (clampedCursor < northOrSouthBlocks) {
                int y = 1 + clampedCursor / side;
                int x = clampedCursor % side;
                return origin.offset(x, y, outer);
            }
            clampedCursor -= northOrSouthBlocks;
            if (clampedCursor < westOrEastBlocks) {
                int y = 1 + clampedCursor / middle;
                int z = 1 + clampedCursor % middle;
                return origin.offset(0, y, z);
            }
            clampedCursor -= westOrEastBlocks;
            int y = 1 + clampedCursor / middle;
            int z = 1 + clampedCursor % middle;
            return origin.offset(outer, y, z);
        }

        /**
         * A blank or null dimension falls back to the overworld; the position is stored as an
         * immutable copy.
         */
        private void setReturn(String dimension, BlockPos pos, float yaw, float pitch) {
            this.returnDimension = dimension == null || dimension.isBlank()
                    ? DEFAULT_RETURN_DIMENSION : dimension;
            this.returnPos = pos.immutable();
            this.returnYaw = yaw;
            this.returnPitch = pitch;
        }

        /**
         * Clamped to 0..total, but this does not set ready; only markReady does.
         */
        private void setShellCursor(int shellCursor) {
            this.shellCursor = clampShellCursor(shellCursor);
        }

        /**
         * Sets the cursor to the total so progress and remainingShellBlocks agree with the ready
         * flag.
         */
        private void markReady() {
            this.shellCursor = totalShellBlocks();
            this.ready = true;
        }

        private int clampShellCursor(int cursor) {
            return Math.max(0, Math.min(cursor, totalShellBlocks()));
        }

        /**
         * Equals side cubed minus middle cubed: interior 3 gives 125 - 27 = 98, and the smallest
         * room, interior 1, gives 26.
         */
        private static int totalShellBlocks(int interiorSize) {
            int side = Math.max(1, interiorSize) + 2;
            int middle = side - 2;
            return (2 * side * side) + (2 * middle * side) + (2 * middle * middle);
        }

        /**
         * A null feature is stored as NONE.
         */
        private static CreativeRoomFeature safeFeature(CreativeRoomFeature feature) {
            return feature == null ? CreativeRoomFeature.NONE : feature;
        }
    }
}
