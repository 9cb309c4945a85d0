/*
 * Holds a creative door's binding to a room: origin, interior size and feature, plus the
 * dimension, position and facing to send players back to. `bind`, `setReturn` and
 * `copyBindingFrom` set these values and mark the entity dirty. The interior door and arrival
 * positions are derived from the origin and half the interior size. `returnLevel` turns the stored
 * dimension string into a server level. All fields are saved and loaded unconditionally, whether
 * or not the door is bound.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.world.CreativeRoomFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Stores a creative door's room binding (origin, interior size, feature) and the
 * location players are sent back to.
 */
public class CreativeDoorBlockEntity extends BlockEntity {
    private static final String TAG_BOUND = "Bound";
    private static final String TAG_ROOM_X = "RoomX";
    private static final String TAG_ROOM_Y = "RoomY";
    private static final String TAG_ROOM_Z = "RoomZ";
    private static final String TAG_INTERIOR_SIZE = "InteriorSize";
    private static final String TAG_RETURN_DIMENSION = "ReturnDimension";
    private static final String TAG_RETURN_X = "ReturnX";
    private static final String TAG_RETURN_Y = "ReturnY";
    private static final String TAG_RETURN_Z = "ReturnZ";
    private static final String TAG_RETURN_YAW = "ReturnYaw";
    private static final String TAG_RETURN_PITCH = "ReturnPitch";
    private static final String TAG_FEATURE = "Feature";

    /**
     * An unbound door starts at the origin `BlockPos.ZERO`, with size 0 and an overworld return at
     * `BlockPos.ZERO`.
     */
    private boolean bound;
    private BlockPos roomOrigin = BlockPos.ZERO;
    private int interiorSize;
    /**
     * Kept as a string and parsed only in `returnLevel`, so a bad value surfaces there as null.
     */
    private String returnDimension = Level.OVERWORLD.identifier().toString();
    private BlockPos returnPos = BlockPos.ZERO;
    private float returnYaw;
    private float returnPitch;
    private CreativeRoomFeature feature = CreativeRoomFeature.NONE;

    public CreativeDoorBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.CREATIVE_DOOR.get(), worldPosition, blockState);
    }

    public boolean isBound() {
        return this.bound;
    }

    /**
     * Clamps the size to at least 1 and maps a null feature to NONE. The return location is left
     * unchanged.
     */
    public void bind(BlockPos roomOrigin, int interiorSize, CreativeRoomFeature feature) {
        this.bound = true;
        this.roomOrigin = roomOrigin.immutable();
        this.interiorSize = Math.max(1, interiorSize);
        this.feature = feature == null ? CreativeRoomFeature.NONE : feature;
        setChanged();
    }

    /**
     * Copies the full binding, return location and feature from another door.
     */
    public void copyBindingFrom(CreativeDoorBlockEntity other) {
        // Copies the values as they are, including the bound flag, without applying `bind`'s
        // clamping.
        this.bound = other.bound;
        this.roomOrigin = other.roomOrigin;
        this.interiorSize = other.interiorSize;
        this.returnDimension = other.returnDimension;
        this.returnPos = other.returnPos;
        this.returnYaw = other.returnYaw;
        this.returnPitch = other.returnPitch;
        this.feature = other.feature;
        setChanged();
    }

    /** Records the location to return to when the exit portal is used. */
    public void setReturn(String dimension, BlockPos pos, float yaw, float pitch) {
        // `immutable` keeps a mutable position passed in from changing the stored one later. The
        // dimension string is not checked here.
        this.returnDimension = dimension;
        this.returnPos = pos.immutable();
        this.returnYaw = yaw;
        this.returnPitch = pitch;
        setChanged();
    }

    /**
     * Returns null when the string is not a valid identifier or the server has no level with that
     * key, so callers must check for null.
     */
    public ServerLevel returnLevel(MinecraftServer server) {
        Identifier id = Identifier.tryParse(this.returnDimension);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    public BlockPos roomOrigin() {
        return this.roomOrigin;
    }

    public int interiorSize() {
        return this.interiorSize;
    }

    public CreativeRoomFeature feature() {
        return this.feature;
    }

    /** Interior door position, centred along the room's x axis. */
    public BlockPos interiorDoorPos() {
        // For an interior size of 7, cx is 3 and the door sits at origin + (3, 1, 1). Sizes 0 to 3
        // all clamp to cx 1.
        int cx = Math.max(1, this.interiorSize / 2);
        return this.roomOrigin.offset(cx, 1, 1);
    }

    /** Arrival position one block further in from the interior door. */
    public BlockPos interiorArrivalPos() {
        int cx = Math.max(1, this.interiorSize / 2);
        // Uses the same x as `interiorDoorPos`, one block further along z.
        return this.roomOrigin.offset(cx, 1, 2);
    }

    public BlockPos returnPos() {
        return this.returnPos;
    }

    public String returnDimension() {
        return this.returnDimension;
    }

    public float returnYaw() {
        return this.returnYaw;
    }

    public float returnPitch() {
        return this.returnPitch;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        this.bound = input.getBooleanOr(TAG_BOUND, false);
        this.roomOrigin = new BlockPos(
                input.getIntOr(TAG_ROOM_X, 0),
                input.getIntOr(TAG_ROOM_Y, 0),
                input.getIntOr(TAG_ROOM_Z, 0));
        // A missing size loads as 0, without `bind`'s clamp. The derived positions still clamp x
        // to at least 1.
        this.interiorSize = input.getIntOr(TAG_INTERIOR_SIZE, 0);
        this.returnDimension = input.getStringOr(TAG_RETURN_DIMENSION, Level.OVERWORLD.identifier().toString());
        this.returnPos = new BlockPos(
                input.getIntOr(TAG_RETURN_X, 0),
                input.getIntOr(TAG_RETURN_Y, 0),
                input.getIntOr(TAG_RETURN_Z, 0));
        this.returnYaw = input.getFloatOr(TAG_RETURN_YAW, 0.0F);
        this.returnPitch = input.getFloatOr(TAG_RETURN_PITCH, 0.0F);
        // The feature is stored by its id and resolved through `byId`.
        this.feature = CreativeRoomFeature.byId(input.getStringOr(TAG_FEATURE, CreativeRoomFeature.NONE.id()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Every field is written even when unbound, so a load restores the defaults as well.
        output.putBoolean(TAG_BOUND, this.bound);
        output.putInt(TAG_ROOM_X, this.roomOrigin.getX());
        output.putInt(TAG_ROOM_Y, this.roomOrigin.getY());
        output.putInt(TAG_ROOM_Z, this.roomOrigin.getZ());
        output.putInt(TAG_INTERIOR_SIZE, this.interiorSize);
        output.putString(TAG_RETURN_DIMENSION, this.returnDimension);
        output.putInt(TAG_RETURN_X, this.returnPos.getX());
        output.putInt(TAG_RETURN_Y, this.returnPos.getY());
        output.putInt(TAG_RETURN_Z, this.returnPos.getZ());
        output.putFloat(TAG_RETURN_YAW, this.returnYaw);
        output.putFloat(TAG_RETURN_PITCH, this.returnPitch);
        output.putString(TAG_FEATURE, this.feature.id());
    }
}
