/*
 * An arrow-based projectile that can't be picked up and falls with low gravity. On the client it
 * leaves an end-rod trail while flying; on the server it is removed after 100 ticks. On a
 * server-side hit it broadcasts an impact visual, kills every living non-player within the
 * KalaEffectVolume cylinder around its position, then shows particles, plays an explosion sound
 * and discards itself.
 */
package com.weldatra.engineering.entity;

import com.weldatra.engineering.network.KalaVisualPayload;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public final class KalaProjectile extends AbstractArrow {
    /**
     * The server discards the projectile once tickCount exceeds this value, first at tick 101.
     */
    private static final int MAX_LIFETIME_TICKS = 100;

    public KalaProjectile(EntityType<? extends KalaProjectile> type, Level level) {
        super(type, level);
        this.pickup = Pickup.DISALLOWED;
    }

    public KalaProjectile(EntityType<? extends KalaProjectile> type, LivingEntity owner, Level level, ItemStack weapon) {
        super(type, owner, level, new ItemStack(Items.ARROW), weapon);
        this.pickup = Pickup.DISALLOWED;
    }

    @Override
    public void tick() {
        super.tick();
        // The first branch applies only on the client, so the lifetime check in the else branch
        // runs only on the server.
        if (level().isClientSide() && isAlive() && !isInGround()) {
            level().addParticle(ParticleTypes.END_ROD, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        } else if (!level().isClientSide() && tickCount > MAX_LIFETIME_TICKS) {
            discard();
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Discarding at the end makes isAlive false, so a later hit reported for the same
        // projectile does nothing.
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }

        KalaVisualPayload.broadcast(level, KalaVisualPayload.Kind.IMPACT, this.getId(),
                hitResult.getLocation(), this.getDeltaMovement().normalize(), 1.0F);
        // The box is only a coarse prefilter for the cylinder test: an entity at dx=dz=25 lies
        // inside the box, but 625+625=1250 exceeds 900, so the predicate drops it.
        AABB volume = new AABB(getX() - KalaEffectVolume.HORIZONTAL_RADIUS, getY() - KalaEffectVolume.VERTICAL_RADIUS,
                getZ() - KalaEffectVolume.HORIZONTAL_RADIUS, getX() + KalaEffectVolume.HORIZONTAL_RADIUS,
                getY() + KalaEffectVolume.VERTICAL_RADIUS, getZ() + KalaEffectVolume.HORIZONTAL_RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, volume,
                candidate -> candidate.isAlive()
                        && !(candidate instanceof Player)
                        && KalaEffectVolume.contains(getX(), getY(), getZ(),
                                candidate.getX(), candidate.getY(), candidate.getZ()))) {
            // kill bypasses damage and armor, so every matching entity dies whatever its health.
            target.kill(level);
        }
        // Sends 180 particles spread about 10.5 blocks horizontally and 3.5 vertically, roughly
        // matching the kill volume.
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 180, 10.5D, 3.5D, 10.5D, 0.18D);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0F, 0.55F);
        discard();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.010D;
    }
}
