/*
 * Tests the creative door's rooms in the void-rooms dimension against the shared test host. The
 * door helper places an open, north-facing two-block door and returns the lower half's block
 * entity. walkThrough calls the block's entityInside directly, and enter repeats that one tick at
 * a time until the player reaches the rooms level. The three tests cover three things: a 16 room
 * built on first entry, with an exit door and the upgrade recipe; a 32 room whose shell is built
 * across ticks; and how a room's feature governs bone meal, mob spawns and saved data.
 */
package com.weldatra.engineering.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.item.CreativeDoorItemData;
import com.weldatra.engineering.recipe.UnboundCreativeDoorUpgradeRecipe;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.CreativeDoorSavedData;
import com.weldatra.engineering.world.CreativeRoomFeature;
import com.weldatra.engineering.world.ModDimensions;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreativeDoorJobsTest {
    static ServerLevel rooms;

    @BeforeAll
    static void roomsDimension() {
        rooms = ModTestHost.server().getLevel(ModDimensions.VOID_ROOMS);
    }

    /**
     * Sets the lower half first, then the upper half. The upper half copies the lower state with
     * only HALF changed, so both halves agree on FACING NORTH and OPEN true. The cast assumes the
     * lower position holds a CreativeDoorBlockEntity.
     */
    static CreativeDoorBlockEntity door(ServerLevel level, BlockPos pos, CreativeDoorBlock block) {
        BlockState lower = block.defaultBlockState().setValue(CreativeDoorBlock.FACING, Direction.NORTH)
                .setValue(CreativeDoorBlock.OPEN, true).setValue(CreativeDoorBlock.HALF, DoubleBlockHalf.LOWER);
        level.setBlockAndUpdate(pos, lower);
        level.setBlockAndUpdate(pos.above(), lower.setValue(CreativeDoorBlock.HALF, DoubleBlockHalf.UPPER));
        return (CreativeDoorBlockEntity) level.getBlockEntity(pos);
    }

    static void walkThrough(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Cleared before every walk-through so a cooldown left by an earlier crossing cannot hold
        // this one back.
        player.setPortalCooldown(0);
        BlockState state = level.getBlockState(pos);
        ((CreativeDoorBlock) state.getBlock()).entityInside(state, level, pos, player, null, true);
    }

    /** Other pending rooms share the build budget, so keep trying the door as a player would. */
    static void enter(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Stops as soon as the player's level is the rooms level, and gives up after ten
        // walk-throughs of one tick each. A room that never finishes then fails the following
        // assertions instead of hanging the test.
        for (int i = 0; i < 10 && player.level() != rooms; i++) {
            walkThrough(player, level, pos);
            ModTestHost.tick(1);
        }
    }

    /** The generated upgrade to the 32 door: phase plates in the corners, wafers between, the door in the centre. */
    static CraftingInput upgradeGrid(ItemStack door) {
        List<ItemStack> grid = new ArrayList<>();
        // Each character is one cell, read row by row into a 5 by 5 grid. Row 0 is C, space, R,
        // space, C; row 2 is R, space, D, space, R; rows 1 and 3 are all spaces. So C lands on the
        // four corners, R on the four edge midpoints, D on the centre, and every space becomes an
        // empty slot.
        for (char cell : "C R C     R D R     C R C".toCharArray()) {
            grid.add(switch (cell) {
                case 'C' -> new ItemStack(ModBlocks.PHASE_PLATE_BLOCK.get());
                case 'R' -> new ItemStack(ModItems.RESONANT_WAFER.get());
                // The given stack itself goes into the grid, so the recipe sees that exact stack,
                // bound or not.
                case 'D' -> door;
                default -> ItemStack.EMPTY;
            });
        }
        // Width and height are both 5, matching the 25 cells built above.
        return CraftingInput.of(5, 5, grid);
    }

    /**
     * The plain door yields a 16-wide room. Entry places the player centred on the room's arrival
     * block. An opened exit door sends the player back out in front of the outer door.
     */
    @Test
    void openDoorAllocatesItsRoomAndTheExitDoorReturns() {
        ServerLevel level = ModTestHost.level();
        // The x positions 5100, 5110 and 5120 in this file keep each test's blocks apart in the
        // shared world.
        BlockPos pos = new BlockPos(5100, 70, 50);
        CreativeDoorBlockEntity door = door(level, pos, ModBlocks.CREATIVE_DOOR.get());
        ServerPlayer player = ModTestHost.join("walker");
        // Places the player at the centre of the lower door block, so entityInside is called with
        // the player standing in the doorway.
        player.teleportTo(5100.5, 70, 50.5);

        enter(player, level, pos);
        assertTrue(door.isBound());
        CreativeDoorSavedData.RoomRecord room = CreativeDoorSavedData.get(ModTestHost.server())
                .roomAtOrigin(door.roomOrigin()).orElseThrow();
        assertEquals(16, room.interiorSize());
        assertTrue(room.ready());
        assertSame(rooms, player.level());
        BlockPos arrival = room.interiorArrivalPos();
        assertEquals(arrival.getX() + 0.5, player.getX(), 1e-6);
        assertEquals(arrival.getZ() + 0.5, player.getZ(), 1e-6);
        assertTrue(rooms.getBlockState(room.origin()).is(ModBlocks.DIMENSION_SHELL.get()));
        // A 16 interior plus one wall on each side is 18 blocks per axis. Offsets 0 and 17 are
        // therefore the two opposite corners of the shell.
        assertTrue(rooms.getBlockState(room.origin().offset(17, 17, 17)).is(ModBlocks.DIMENSION_SHELL.get()));
        assertTrue(rooms.getBlockState(room.interiorDoorPos()).is(ModBlocks.CREATIVE_EXIT_DOOR.get()));

        // A closed exit door does nothing; opened, it sends the player to the block in front of the door.
        walkThrough(player, rooms, room.interiorDoorPos());
        // The exit door the room build placed is closed, so this walk-through leaves the player
        // where they are.
        assertSame(rooms, player.level());
        rooms.setBlockAndUpdate(room.interiorDoorPos(),
                rooms.getBlockState(room.interiorDoorPos()).setValue(CreativeDoorBlock.OPEN, true));
        walkThrough(player, rooms, room.interiorDoorPos());
        assertSame(level, player.level());
        // The outer door is at z 50 and faces north, which is negative z. The block in front of it
        // is z 49, and its centre gives 49.5; x stays at the door's centre, 5100.5.
        assertEquals(5100.5, player.getX(), 1e-6);
        assertEquals(49.5, player.getZ(), 1e-6);

        // The bound door drops with its binding, and the upgrade recipe refuses it.
        LootParams.Builder loot = new LootParams.Builder(level).withParameter(LootContextParams.BLOCK_ENTITY, door);
        // Passing the block entity lets the lower half's drop carry the binding. The upper half
        // drops nothing, so breaking the door yields exactly one item.
        List<ItemStack> drops = level.getBlockState(pos).getDrops(loot);
        assertEquals(1, drops.size());
        assertTrue(CreativeDoorItemData.isBound(drops.getFirst()));
        assertTrue(level.getBlockState(pos.above()).getDrops(loot).isEmpty());
        ItemStack plain = new ItemStack(ModBlocks.CREATIVE_DOOR.get());
        // Looks up the etg_engineering:creative_door_32 recipe and casts it to its concrete type,
        // which can then check a bound door stack directly.
        UnboundCreativeDoorUpgradeRecipe upgrade = (UnboundCreativeDoorUpgradeRecipe) ModTestHost.server().getRecipeManager()
                .byKey(ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("etg_engineering", "creative_door_32")))
                .orElseThrow().value();
        assertTrue(upgrade.matches(upgradeGrid(plain), level));
        // The same grid holding the bound drop instead of a plain door does not match.
        assertFalse(upgrade.matches(upgradeGrid(drops.getFirst()), level));
        assertTrue(upgrade.assemble(upgradeGrid(plain)).is(ModBlocks.CREATIVE_DOOR_32.get().asItem()));
    }

    /**
     * A 32 door's shell is too large for one entry. The first walk-through only starts the build
     * and the player stays outside; retries finish the build and then let the player in.
     */
    @Test
    void largerRoomIsBuiltAcrossTicksBeforeEntry() {
        ServerLevel level = ModTestHost.level();
        BlockPos pos = new BlockPos(5110, 70, 50);
        // Uses the 32 variant, so the shell has 34 blocks per side.
        CreativeDoorBlockEntity door = door(level, pos, ModBlocks.CREATIVE_DOOR_32.get());
        ServerPlayer player = ModTestHost.join("room_builder");
        player.teleportTo(5110.5, 70, 50.5);

        walkThrough(player, level, pos);
        CreativeDoorSavedData.RoomRecord room = CreativeDoorSavedData.get(ModTestHost.server())
                .roomAtOrigin(door.roomOrigin()).orElseThrow();
        // This is a hollow 34-block cube: 2·34·34 + 2·32·34 + 2·32·32 = 2312 + 2176 + 2048 = 6536,
        // which equals 34³ − 32³.
        assertEquals(34 * 34 * 2 + 32 * 34 * 2 + 32 * 32 * 2, room.totalShellBlocks());
        // One entry pushes at most 4096 shell blocks; the player waits outside meanwhile.
        assertFalse(room.ready());
        // 6536 blocks exceed the 4096 per-entry cap, so a single entry cannot have finished the
        // shell.
        assertTrue(room.shellCursor() <= 4096);
        assertSame(level, player.level());
        enter(player, level, pos);
        assertTrue(room.ready());
        // 32 interior plus two walls gives indices 0 to 33, so this checks the far corner of the
        // shell.
        assertTrue(rooms.getBlockState(room.origin().offset(33, 33, 33)).is(ModBlocks.DIMENSION_SHELL.get()));
        assertSame(rooms, player.level());
    }

    /**
     * Allocates rooms straight from the saved data, without placing doors, then checks how each
     * room's feature changes bone meal and mob spawning. Finally it round-trips the data through
     * its codec.
     */
    @Test
    void roomFeatureGovernsGrowthAndMobs() {
        CreativeDoorSavedData data = CreativeDoorSavedData.get(ModTestHost.server());
        CreativeDoorSavedData.RoomRecord growth = data.allocate(16, CreativeRoomFeature.GROWTH);
        CreativeDoorSavedData.RoomRecord creatures = data.allocate(16, CreativeRoomFeature.CREATURES);
        // Offset (3, 1, 3) lies inside the room's shell, whose origin is the shell corner.
        BlockPos inGrowth = growth.origin().offset(3, 1, 3);
        BlockPos inCreatures = creatures.origin().offset(3, 1, 3);
        // The event bus returns the posted event, so its result can be read directly. Bone meal
        // succeeds in the GROWTH room but not in the CREATURES room.
        assertTrue(NeoForge.EVENT_BUS.post(new BonemealEvent(rooms, inGrowth)).isSuccessful());
        assertFalse(NeoForge.EVENT_BUS.post(new BonemealEvent(rooms, inCreatures)).isSuccessful());
        // Outside the rooms dimension vanilla rules stay.
        assertTrue(NeoForge.EVENT_BUS.post(new BonemealEvent(ModTestHost.level(), new BlockPos(5120, 70, 50))).isSuccessful());

        var cow = EntityType.COW.create(rooms, EntitySpawnReason.COMMAND);
        cow.setPos(inGrowth.getX() + 0.5, inGrowth.getY(), inGrowth.getZ() + 0.5);
        // The same cow is refused in the GROWTH room and accepted once moved into the CREATURES
        // room.
        assertFalse(rooms.addFreshEntity(cow));
        cow.setPos(inCreatures.getX() + 0.5, inCreatures.getY(), inCreatures.getZ() + 0.5);
        assertTrue(rooms.addFreshEntity(cow));

        // Saved rooms come back with their feature and cursor; a fresh allocation reuses no origin.
        var tag = CreativeDoorSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        // Decodes the NBT just produced, so the copy holds only what the codec wrote.
        CreativeDoorSavedData copy = CreativeDoorSavedData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        CreativeDoorSavedData.RoomRecord back = copy.roomAtOrigin(growth.origin()).orElseThrow();
        assertEquals(CreativeRoomFeature.GROWTH, back.feature());
        assertEquals(growth.shellCursor(), back.shellCursor());
        // The next origin is allocated from the decoded copy and checked against the original
        // data. It must not collide with any room already recorded, which shows the allocation
        // state survives the codec too.
        BlockPos next = copy.allocate(16, CreativeRoomFeature.NONE).origin();
        assertTrue(data.roomAtOrigin(next).isEmpty());
    }
}
