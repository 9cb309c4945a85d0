/*
 * Game tests for the THREE_SUNSETS item check that the first float of its CUSTOM_MODEL_DATA
 * component mirrors the carrier's remaining allowance from ThreeSunsetsSavedData. Each test
 * creates survival players, lands fatal damage through fatalHit, calls inventoryTick so the stack
 * refreshes its picture, and then checks it with assertState. The allowance is kept per player and
 * clock time rather than in the stack, so the tests also move a stack between carriers and across
 * an overworld dawn. Each test restores what it changed in a finally block.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.ThreeSunsetsSavedData;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

final class ThreeSunsetsVisualGameTests {
    private ThreeSunsetsVisualGameTests() {
    }

    /**
     * Puts the item in inventory slot 9 and a copy in the offhand, then lands three fatal hits.
     * The player must survive each one, and both stacks must show 2, then 1, then 0. A fourth hit
     * after a forged model value of 3 must kill, so the picture is output only.
     */
    static void followsFatalHits(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack carried = new ItemStack(ModItems.THREE_SUNSETS.get());
            ItemStack offhand = carried.copy();
            player.getInventory().setItem(9, carried);
            player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, offhand);
            // Six health against 100 damage makes every hit fatal unless a protection triggers.
            player.setHealth(6.0F);
            assertState(helper, carried, 3);

            for (int expectedRemaining = 2; expectedRemaining >= 0; expectedRemaining--) {
                fatalHit(player);
                // The inventory stack is ticked with a null slot and the offhand copy with
                // OFFHAND, so both ways of carrying refresh the picture.
                carried.inventoryTick(player.level(), player, null);
                offhand.inventoryTick(player.level(), player, EquipmentSlot.OFFHAND);
                require(helper, player.isAlive(), "All three protections must still work");
                assertState(helper, carried, expectedRemaining);
                assertState(helper, offhand, expectedRemaining);
            }

            // Writes a count of 3 straight onto the component while the saved allowance is 0.
            carried.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                    List.of(3.0F), List.of(), List.of(), List.of()));
            fatalHit(player);
            require(helper, !player.isAlive(), "Cosmetic model data must never grant an extra protection");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Uses up the first player's allowance and hands a copy of the stack to a second player. The
     * copy must show the second player's full 3 while the saved counts stay 0 and 3. Moving the
     * clock one tick to dawn must then restore the first player to 3.
     */
    static void followsCarrierAndDawn(GameTestHelper helper) {
        ServerPlayer first = GameTestPlayers.createSurvival(helper);
        ServerPlayer second = GameTestPlayers.createSurvival(helper);
        MinecraftServer server = helper.getLevel().getServer();
        Holder.Reference<WorldClock> clock = server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK)
                .getOrThrow(WorldClocks.OVERWORLD);
        long before = server.overworld().getOverworldClockTime();
        try {
            // Rounds up to the next multiple of 24000 ticks. For example, before = 30500 gives
            // floorDiv 1 and nextDawn 48000, and the clock is parked at 47999 so the hits land the
            // day before.
            long nextDawn = (Math.floorDiv(before, 24_000L) + 1L) * 24_000L;
            server.clockManager().setTotalTicks(clock, nextDawn - 1L);

            ItemStack charm = new ItemStack(ModItems.THREE_SUNSETS.get());
            first.getInventory().setItem(9, charm);
            first.setHealth(6.0F);
            for (int i = 0; i < 3; i++) {
                fatalHit(first);
            }
            charm.inventoryTick(first.level(), first, null);
            assertState(helper, charm, 0);

            ItemStack dropped = charm.copy();
            assertState(helper, dropped, 0);
            // After clearing this slot, only the second player carries the copy when it ticks.
            first.getInventory().setItem(9, ItemStack.EMPTY);

            second.getInventory().setItem(9, dropped);
            dropped.inventoryTick(second.level(), second, null);
            assertState(helper, dropped, 3);
            require(helper, remaining(first) == 0 && remaining(second) == 3,
                    "Changing carrier must update the picture without moving either player's allowance");

            first.getInventory().setItem(9, charm);
            server.clockManager().setTotalTicks(clock, nextDawn);
            charm.inventoryTick(first.level(), first, null);
            assertState(helper, charm, 3);
            require(helper, remaining(first) == 3, "The next overworld dawn must restore the morning image");

            // An unchanged allowance must keep the very same component instance.
            CustomModelData stable = charm.get(DataComponents.CUSTOM_MODEL_DATA);
            charm.inventoryTick(first.level(), first, null);
            require(helper, stable == charm.get(DataComponents.CUSTOM_MODEL_DATA),
                    "An unchanged allowance must not rewrite the synced component every tick");
            helper.succeed();
        } finally {
            server.clockManager().setTotalTicks(clock, before);
            GameTestPlayers.remove(helper, first);
            GameTestPlayers.remove(helper, second);
        }
    }

    /**
     * Reads the saved allowance for the player at the current overworld clock time, apart from any
     * stack.
     */
    private static int remaining(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return ThreeSunsetsSavedData.get(server).remaining(
                player.getUUID(), server.overworld().getOverworldClockTime());
    }

    private static void fatalHit(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Advance game time and clear invulnerability so every call lands as a fresh fatal hit.
        server.getWorldData().overworldData().setGameTime(server.overworld().getGameTime() + 60L);
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 100.0F);
    }

    /**
     * Fails unless the stack has model data whose float at index 0 equals remaining; a missing
     * component or an empty float list both fail.
     */
    private static void assertState(GameTestHelper helper, ItemStack stack, int remaining) {
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        require(helper, data != null && data.getFloat(0) != null
                && data.getFloat(0).floatValue() == remaining,
                "Expected visual state " + remaining + " in synced model data");
    }

    /**
     * Reports through helper.fail only when the condition is false, so passing checks fall
     * through.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
