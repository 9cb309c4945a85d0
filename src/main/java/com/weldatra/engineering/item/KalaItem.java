/*
 * Bow that fires a custom projectile whose speed scales with draw power up to a very large
 * maximum. use only starts the draw; releaseUsing computes power from the ticks held, spawns the
 * projectile on the server, broadcasts a release visual for it, then plays the shot sound and
 * counts the use. No ammunition is looked up or consumed; the projectile is built from the bow
 * stack itself.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.entity.KalaProjectile;
import com.weldatra.engineering.network.KalaVisualPayload;
import com.weldatra.engineering.registry.ModEntityTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class KalaItem extends BowItem {
	static final float MAX_PROJECTILE_SPEED = 100_000F;

	public KalaItem(Properties properties) {
		super(properties.stacksTo(1));
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The draw starts with no arrow check, unlike a vanilla bow.
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	@Override
	public boolean releaseUsing(
			ItemStack bow,
			Level level,
			LivingEntity user,
			int remainingUseTicks
	) {
		if (!(user instanceof Player player)) {
			return false;
		}
		// Ticks held equal the full use duration minus the ticks left when the button was
		// released.
		int drawTicks = getUseDuration(bow, user) - remainingUseTicks;
		float power = getPowerForTime(drawTicks);
		// Very short draws do nothing and report no use.
		if (power < 0.1F) {
			return false;
		}

		if (level instanceof ServerLevel serverLevel) {
			KalaProjectile arrow = new KalaProjectile(
					ModEntityTypes.KALA_PROJECTILE.get(),
					player,
					serverLevel,
					bow
			);
			arrow.shootFromRotation(
					player,
					player.getXRot(),
					player.getYRot(),
					0F,
					projectileSpeed(power),
					0F
			);
			// Only a full-power draw marks the shot as critical.
			arrow.setCritArrow(power >= 1F);
			serverLevel.addFreshEntity(arrow);
			// The visual payload carries the normalized launch direction and the draw power for
			// clients.
			KalaVisualPayload.broadcast(
					serverLevel,
					KalaVisualPayload.Kind.RELEASE,
					arrow.getId(),
					arrow.position(),
					arrow.getDeltaMovement().normalize(),
					power
			);
		}

		level.playSound(
				null,
				player.getX(),
				player.getY(),
				player.getZ(),
				SoundEvents.ARROW_SHOOT,
				SoundSource.PLAYERS,
				1F,
				1F / (level.getRandom().nextFloat() * 0.4F + 1.2F) + power * 0.5F
		);
		player.awardStat(Stats.ITEM_USED.get(this));
		return true;
	}

	static float projectileSpeed(float power) {
		// Example: power 0.5 gives 50,000; power above 1 is clamped, so the speed stays between 0
		// and 100,000.
		return MAX_PROJECTILE_SPEED * Math.clamp(power, 0F, 1F);
	}
}
