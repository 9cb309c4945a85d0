/*
 * Lets a player holding the Wuhou item kill a living entity outright after watching it long enough
 * and then striking across one of its seams. Each server player tick records which living entity
 * the player aims at within 32 blocks, counting ticks on the same target and tolerating up to 100
 * ticks of lost aim. An attack succeeds only when that count reaches a threshold that grows with
 * health and armor, and the swing ray crosses a seam sized by the same strength.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WuhouObservationService {
    public static final double OBSERVATION_RANGE = 32.0;
    public static final int PREPARATION_TICKS = 100;
    public static final int LINGER_TICKS = 100;

    /**
     * This caps the watch count, and requiredTicks never exceeds it, so every target's threshold
     * can be reached.
     */
    private static final int MAX_OBSERVATION_TICKS = 600;
    private static final Map<UUID, Observation> OBSERVATIONS = new HashMap<>();

    private WuhouObservationService() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Switching away from the item discards progress immediately.
        if (!player.getMainHandItem().is(ModItems.WUHOU.get())) {
            OBSERVATIONS.remove(player.getUUID());
            return;
        }

        LivingEntity target = aimedLivingEntity(player);
        if (target == null) {
            Observation previous = OBSERVATIONS.get(player.getUUID());
            // Losing aim keeps the count but adds a lost tick. The observation survives 100
            // consecutive ticks without a target and is dropped on the 101st.
            if (previous != null && previous.lostTicks() < LINGER_TICKS) {
                OBSERVATIONS.put(player.getUUID(), new Observation(
                        previous.targetId(), previous.ticks(), previous.lostTicks() + 1
                ));
            } else {
                OBSERVATIONS.remove(player.getUUID());
            }
            return;
        }

        Observation previous = OBSERVATIONS.get(player.getUUID());
        // The same target continues from its stored count even after lost ticks, capped at 600;
        // any other target starts over at 1.
        int ticks = previous != null && previous.targetId().equals(target.getUUID())
                ? Math.min(MAX_OBSERVATION_TICKS, previous.ticks() + 1)
                : 1;
        OBSERVATIONS.put(player.getUUID(), new Observation(target.getUUID(), ticks, 0));
    }

    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target)
                || event.isCanceled()
                || !player.isAlive()
                || player.isSpectator()
                || !target.isAlive()
                || player.level() != target.level()
                || !player.getMainHandItem().is(ModItems.WUHOU.get())) {
            return;
        }

        Observation observation = OBSERVATIONS.get(player.getUUID());
        // The stored observation must be of this target and long enough, and the swing must cross
        // a seam.
        if (observation == null
                || !observation.targetId().equals(target.getUUID())
                || observation.ticks() < requiredTicks(target)
                || !aimsAtRevealedSeam(player, target)
                || !(target.level() instanceof ServerLevel level)) {
            return;
        }

        // Canceling stops the normal attack, because the target is killed directly instead.
        event.setCanceled(true);
        target.kill(level);
        level.sendParticles(
                ParticleTypes.CRIT,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55,
                target.getZ(),
                28,
                target.getBbWidth() * 0.4,
                target.getBbHeight() * 0.35,
                target.getBbWidth() * 0.4,
                0.18
        );
        level.playSound(
                null,
                target.blockPosition(),
                SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS,
                1.0F,
                0.55F
        );
        // A kill spends the progress, so the next kill needs a fresh observation.
        OBSERVATIONS.remove(player.getUUID());
    }

    public static boolean aimsAtRevealedSeam(Player player, LivingEntity target) {
        // Rejects targets that are dead, in another level, or out of the held item's attack range,
        // and players this player may not harm.
        if (!target.isAlive()
                || player.level() != target.level()
                || !player.isWithinAttackRange(
                player.getMainHandItem(), target.getBoundingBox(), 0.0
        )
                || target instanceof Player other && !player.canHarmPlayer(other)) {
            return false;
        }

        double range = player.getAttackRangeWith(player.getMainHandItem()).effectiveMaxRange(player);
        Vec3 from = player.getEyePosition();
        HitResult blockHit = player.pick(range, 1.0F, false);
        // The ray ends at the first block hit or at full attack range, so a seam behind a wall
        // cannot be struck.
        Vec3 to = blockHit.getType() == HitResult.Type.MISS
                ? from.add(player.getViewVector(1.0F).scale(range))
                : blockHit.getLocation();
        // Width 7.5 gives 0.1875; width 1.5 gives 0.0375, which is raised to the 0.045 floor.
        double tolerance = Math.max(0.045, lineWidth(target) * 0.025);
        // Seams from WuhouSeams.segments, keyed by the target's UUID, size and line length, are
        // moved to the target's position and tested against the ray.
        return WuhouSeams.segments(
                target.getUUID(), target.getBbWidth(), target.getBbHeight(), lineLength(target)
        ).stream()
                .anyMatch(seam -> WuhouSeams.intersects(
                        from, to, seam.translated(target.position()), tolerance
                ));
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        OBSERVATIONS.remove(event.getEntity().getUUID());
    }

    public static void clear(ServerPlayer player) {
        OBSERVATIONS.remove(player.getUUID());
    }

    public static int requiredTicks(LivingEntity target) {
        return requiredTicks(target.getMaxHealth(), target.getArmorValue());
    }

    static int requiredTicks(float maxHealth, int armorValue) {
        double strength = strength(maxHealth, armorValue);
        // Strength 28 (20 health, 2 armor) gives 108, and 20 health with no armor gives exactly
        // 100. Strength 550 would give 630, which is clamped to 600.
        return Math.clamp((int) Math.ceil(80.0 + strength), PREPARATION_TICKS, MAX_OBSERVATION_TICKS);
    }

    public static float lineLength(LivingEntity target) {
        return lineLength(target.getMaxHealth(), target.getArmorValue());
    }

    static float lineLength(float maxHealth, int armorValue) {
        double strength = strength(maxHealth, armorValue);
        // This is 1.35 times a factor that falls with the square root of strength. Strength 20 or
        // less gives 3.24, strength 80 gives 1.62, and from about 569 up the result stays at the
        // 0.6075 floor.
        return (float) (1.35 * Math.clamp(2.4 / Math.sqrt(strength / 20.0), 0.45, 2.4));
    }

    public static float lineWidth(LivingEntity target) {
        return lineWidth(target.getMaxHealth(), target.getArmorValue());
    }

    static float lineWidth(float maxHealth, int armorValue) {
        double strength = strength(maxHealth, armorValue);
        // Same shape with a wider range: strength 20 or less gives 7.5, strength 80 gives 3.75,
        // and strength 500 or more gives 1.5.
        return (float) (1.5 * Math.clamp(5.0 / Math.sqrt(strength / 20.0), 1.0, 5.0));
    }

    public static int lineCount(LivingEntity target) {
        return lineCount(target.getMaxHealth(), target.getArmorValue());
    }

    static int lineCount(float maxHealth, int armorValue) {
        double strength = strength(maxHealth, armorValue);
        // Strength up to 40 gives three lines, up to 100 gives two, and above that one. For
        // example, 20 health and 6 armor is strength 44, which gives two lines.
        if (strength <= 40.0) {
            return 3;
        }
        return strength <= 100.0 ? 2 : 1;
    }

    private static double strength(float maxHealth, int armorValue) {
        // Each armor point weighs as much as 4 health. The floor of 1 keeps the square roots
        // divided by above away from zero.
        return Math.max(1.0, maxHealth + armorValue * 4.0);
    }

    private static LivingEntity aimedLivingEntity(ServerPlayer player) {
        Vec3 from = player.getEyePosition();
        Vec3 movement = player.getViewVector(1.0F).scale(OBSERVATION_RANGE);
        Vec3 to = from.add(movement);
        // The box covers the whole view path plus one block of margin, and it is the region
        // ProjectileUtil searches.
        AABB search = player.getBoundingBox().expandTowards(movement).inflate(1.0);
        HitResult blockHit = player.pick(OBSERVATION_RANGE, 1.0F, false);
        // A block in the way shortens the allowed squared distance, so entities behind it are not
        // picked.
        double rangeSquared = blockHit.getType() == HitResult.Type.MISS
                ? OBSERVATION_RANGE * OBSERVATION_RANGE
                : from.distanceToSqr(blockHit.getLocation());
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                player, from, to, search,
                entity -> EntitySelector.CAN_BE_PICKED.test(entity) && entity instanceof LivingEntity,
                rangeSquared
        );
        if (entityHit != null && entityHit.getEntity() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /**
     * ticks counts watched ticks on targetId, and lostTicks counts consecutive ticks with no aimed
     * target.
     */
    private record Observation(UUID targetId, int ticks, int lostTicks) {
    }
}
