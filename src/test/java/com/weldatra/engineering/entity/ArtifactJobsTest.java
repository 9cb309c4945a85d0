/*
 * Tests artifact items against the shared test server: the Kala bow and its area kill, the Wuhou
 * sword's seam, Three Sunsets' daily blocked hits, Draupnir's delayed copies, and the sacred
 * armour. The helpers spawn cows in the main level and read or set the overworld clock. The tests
 * that move the clock set it back to their starting value at the end, so later tests see the
 * original time. Each test works at its own x between 5400 and 5440.
 */
package com.weldatra.engineering.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.event.WuhouObservationService;
import com.weldatra.engineering.event.WuhouSeams;
import com.weldatra.engineering.item.DraupnirItem;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.ThreeSunsetsSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;

class ArtifactJobsTest {
    /**
     * Spawns with the COMMAND reason. The result of addFreshEntity is ignored, so callers assume
     * the cow was added.
     */
    static Mob cow(double x, double y, double z) {
        ServerLevel level = ModTestHost.level();
        Mob cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        cow.setPos(x, y, z);
        level.addFreshEntity(cow);
        return cow;
    }

    static void clock(long ticks) {
        MinecraftServer server = ModTestHost.server();
        // Writes the total tick count of the overworld world clock. clock() below reads the same
        // time back through the level.
        server.clockManager().setTotalTicks(server.registryAccess().getOrThrow(
                net.minecraft.world.clock.WorldClocks.OVERWORLD), ticks);
    }

    static long clock() {
        return ModTestHost.level().getOverworldClockTime();
    }

    @Test
    void kalaShotKillsCreaturesInItsCylinderButSparesPlayers() {
        ServerLevel level = ModTestHost.level();
        ServerPlayer archer = ModTestHost.join("archer");
        archer.teleportTo(5400.5, 70, 300.5);
        ItemStack bow = new ItemStack(ModItems.KALA.get());
        archer.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // Starts drawing the bow; releaseUsing is then called directly with a remaining-use count.
        ModItems.KALA.get().use(level, archer, InteractionHand.MAIN_HAND);
        // A barely drawn bow fires nothing.
        assertFalse(ModItems.KALA.get().releaseUsing(bow, level, archer, 72000 - 1));
        assertTrue(ModItems.KALA.get().releaseUsing(bow, level, archer, 72000 - 20));
        // The new arrow is found within 4 blocks of the archer.
        KalaProjectile arrow = level.getEntitiesOfClass(KalaProjectile.class, new AABB(archer.blockPosition()).inflate(4)).getFirst();
        // The arrow leaves at a speed of 100000, within a tolerance of 1.
        assertEquals(100_000, arrow.getDeltaMovement().length(), 1);

        // The impact point is 40 blocks along z from the archer.
        Vec3 impact = new Vec3(5400.5, 70, 340.5);
        // The cows map out the cylinder. One 30 blocks out sideways dies, and one 10 below dies.
        // One at (25, 25), about 35.36 blocks out, survives, and one 11 above survives.
        Mob near = cow(impact.x + 30, impact.y, impact.z);
        Mob low = cow(impact.x, impact.y - 10, impact.z);
        Mob corner = cow(impact.x + 25, impact.y, impact.z + 25);
        Mob high = cow(impact.x, impact.y + 11, impact.z);
        ServerPlayer bystander = ModTestHost.join("bystander");
        bystander.teleportTo(impact.x + 1, impact.y, impact.z);
        arrow.setPos(impact);
        // Calls onHit directly with an upward-facing block hit at the impact point, skipping the
        // arrow's flight.
        arrow.onHit(new BlockHitResult(impact, Direction.UP, BlockPos.containing(impact), false));
        assertFalse(near.isAlive());
        assertFalse(low.isAlive());
        assertTrue(corner.isAlive());
        assertTrue(high.isAlive());
        assertTrue(bystander.isAlive());
        assertFalse(arrow.isAlive());
    }

    @Test
    void wuhouKillsOnlyAfterWatchingAndHittingTheSeam() {
        ServerPlayer player = ModTestHost.join("swordsman");
        player.teleportTo(5410.5, 70, 300.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WUHOU.get()));
        Mob target = cow(5410.5, 70, 302.5);
        // Takes the target's first seam segment and moves it from body-relative coordinates to the
        // target's world position.
        var seam = WuhouSeams.segments(target.getUUID(), target.getBbWidth(), target.getBbHeight(),
                WuhouObservationService.lineLength(target)).getFirst().translated(target.position());
        // Eyes level with the seam's inner end, which lies just in front of the body, so the look
        // also finds the target.
        player.teleportTo(5410.5, seam.end().y - (player.getEyePosition().y - player.getY()), 300.5);
        Vec3 aim = seam.end().subtract(player.getEyePosition());
        // Yaw is atan2(-x, z) in degrees, so 0 faces positive z. The target is 2 blocks along z,
        // so the yaw stays near 0. Pitch is −asin(y / length), which here is near 0 because the
        // eyes are level with the aim point.
        player.setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)));
        player.setXRot((float) Math.toDegrees(-Math.asin(aim.y / aim.length())));
        assertTrue(WuhouObservationService.aimsAtRevealedSeam(player, target));

        int required = WuhouObservationService.requiredTicks(target);
        // One tick short of the required watching time, an attack event is not cancelled and the
        // cow lives. Posting the event alone deals no damage.
        ModTestHost.tick(required - 1);
        assertFalse(NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled());
        assertTrue(target.isAlive());
        ModTestHost.tick(1);
        // After the last tick, the attack event is cancelled and the target dies.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled());
        assertFalse(target.isAlive());
    }

    @Test
    void threeSunsetsBlocksThreeLethalHitsPerDay() {
        ServerLevel level = ModTestHost.level();
        long start = clock();
        // Moves the clock to 100 ticks into the current day. For example, a start 2.5 days in
        // becomes day 2 plus 100 ticks. The three blocked hits below then fall in one day.
        clock(Math.floorDiv(start, ThreeSunsetsSavedData.DAY_TICKS) * ThreeSunsetsSavedData.DAY_TICKS + 100);
        ServerPlayer player = ModTestHost.join("sunsets");
        player.teleportTo(5420.5, 70, 300.5);
        // The item only needs to be in the inventory, not held.
        player.getInventory().add(new ItemStack(ModItems.THREE_SUNSETS.get()));
        for (int blocked = 1; blocked <= 3; blocked++) {
            // 1000 damage would kill the player, yet health stays at the full 20.
            player.hurtServer(level, level.damageSources().generic(), 1000);
            assertEquals(20, player.getHealth(), 1e-3);
            // The grace period swallows any damage for 60 ticks.
            player.hurtServer(level, level.damageSources().generic(), 5);
            assertEquals(20, player.getHealth(), 1e-3);
            // Waits one tick past the invulnerability window so the next lethal hit counts against
            // the allowance.
            ModTestHost.tick((int) ThreeSunsetsSavedData.INVULNERABILITY_TICKS + 1);
        }
        assertEquals(0, ThreeSunsetsSavedData.get(ModTestHost.server()).remaining(player.getUUID(), clock()));
        // A new overworld day refreshes the allowance.
        clock(clock() + ThreeSunsetsSavedData.DAY_TICKS);
        assertEquals(3, ThreeSunsetsSavedData.get(ModTestHost.server()).remaining(player.getUUID(), clock()));
        clock(clock() - ThreeSunsetsSavedData.DAY_TICKS);
        player.hurtServer(level, level.damageSources().generic(), 1000);
        assertFalse(player.isAlive());
        // Restores the clock this test started with.
        clock(start);
    }

    @Test
    void draupnirPaysNineCopiesAfterNineDays() {
        ServerLevel level = ModTestHost.level();
        ServerPlayer player = ModTestHost.join("ring");
        player.teleportTo(5430.5, 70, 300.5);
        ItemStack ring = new ItemStack(ModItems.DRAUPNIR.get());
        ItemStack named = new ItemStack(Items.DIAMOND, 5);
        // The custom data mark lets the payout check that every copy keeps the stored item's
        // components.
        net.minecraft.nbt.CompoundTag mark = new net.minecraft.nbt.CompoundTag();
        mark.putString("mark", "gem");
        named.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(mark));
        player.setItemInHand(InteractionHand.MAIN_HAND, ring);
        player.setItemInHand(InteractionHand.OFF_HAND, named);
        // Without sneaking nothing is stored.
        ModItems.DRAUPNIR.get().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(DraupnirItem.storedItem(ring, level.registryAccess()).isEmpty());
        player.setShiftKeyDown(true);
        // Sneaking stores a single diamond, taking the off-hand stack from 5 to 4.
        ModItems.DRAUPNIR.get().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(4, named.getCount());
        // Empties the off hand so the remaining four marked diamonds are not counted as copies
        // below.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(false);

        long inserted = clock();
        // Days are 24000 ticks here. After 8 days the ring still holds the item; after 9 it pays
        // out and is empty.
        clock(inserted + 8 * 24_000L);
        ModItems.DRAUPNIR.get().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(DraupnirItem.storedItem(ring, level.registryAccess()).isPresent());
        clock(inserted + 9 * 24_000L);
        ModItems.DRAUPNIR.get().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(DraupnirItem.storedItem(ring, level.registryAccess()).isEmpty());
        int copies = 0;
        // Sums diamonds across every inventory slot, and requires each stack to carry the same
        // mark.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(Items.DIAMOND)) {
                assertEquals(mark, stack.get(DataComponents.CUSTOM_DATA).copyTag());
                copies += stack.getCount();
            }
        }
        assertEquals(9, copies);
        // Restores the clock to the insertion time.
        clock(inserted);
    }

    @Test
    void sacredHelmetAndLeggingsActOnPlayerTicks() {
        ServerPlayer player = ModTestHost.join("sacred");
        player.teleportTo(5440.5, 70, 300.5);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.SACRED_HELMET.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.SACRED_LEGGINGS.get()));
        // Both players start burning for 100 ticks; only the one wearing the helmet should be put
        // out.
        player.setRemainingFireTicks(100);
        LivingEntity plain = ModTestHost.join("unclad");
        plain.setRemainingFireTicks(100);
        // Both players are new, so their 20th tick is the helmet's first refresh of its effects.
        ModTestHost.tick(20);
        assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
        assertTrue(player.hasEffect(MobEffects.WATER_BREATHING));
        assertFalse(player.isOnFire());
        assertTrue(plain.isOnFire());
        assertFalse(plain.hasEffect(MobEffects.NIGHT_VISION));
        // The leggings turn away what the shipped #minecraft:is_fire tag names, and nothing else.
        ServerLevel level = player.level();
        // Lava damage is refused while the leggings are worn, magic damage is not, and the unclad
        // player still takes lava damage.
        assertFalse(player.hurtServer(level, player.damageSources().lava(), 1));
        assertTrue(player.hurtServer(level, player.damageSources().magic(), 1));
        assertTrue(plain.hurtServer(level, plain.damageSources().lava(), 1));
    }
}
