/*
 * Applies the effects of the sacred armour and the Three Sunsets item to players. The tick handler
 * clears fire for leggings wearers and refreshes helmet effects on the server. The incoming-damage
 * handler cancels fire damage for leggings wearers and all damage during a Sunsets invulnerability
 * window. The damage-pre and death handlers both go through tryProtect, which spends a Three
 * Sunsets charge from ThreeSunsetsSavedData to stop a hit that would kill, or the death itself.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.item.ThreeSunsetsItem;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.ThreeSunsetsSavedData;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CreativeArtifactEvents {
    /**
     * Ticks between helmet effect refreshes; the check is against the player's own tickCount.
     */
    static final int GARMENT_EFFECT_INTERVAL_TICKS = 20;

    /**
     * Refreshing every 20 ticks with a 400-tick duration keeps the helmet effects from expiring
     * while the helmet is worn.
     */
    static final int GARMENT_EFFECT_DURATION_TICKS = 400;

    private CreativeArtifactEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (wearsSacredLeggings(player)) {
            player.clearFire();
        }
        if (player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.SACRED_HELMET.get())
                && !player.level().isClientSide() && player.tickCount % GARMENT_EFFECT_INTERVAL_TICKS == 0) {
            // The flags give a non-ambient effect with no particles that still shows its HUD icon.
            player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING,
                    GARMENT_EFFECT_DURATION_TICKS, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,
                    GARMENT_EFFECT_DURATION_TICKS, 0, false, false, true));
        }
    }

    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // && binds tighter than ||, so an active invulnerability window cancels damage of any type
        // even without the leggings.
        if (wearsSacredLeggings(player) && event.getSource().is(DamageTypeTags.IS_FIRE)
                || hasSunsetsInvulnerability(player)) {
            event.setCanceled(true);
        }
    }

    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Absorption counts toward survival: with 6 health and 4 absorption, a 10-damage hit is
        // lethal and reaches tryProtect, but a 9.5-damage hit returns early.
        float effectiveHealth = player.getHealth() + player.getAbsorptionAmount();
        // Zero or negative damage cannot kill, so it never spends a charge.
        if (event.getNewDamage() < effectiveHealth || event.getNewDamage() <= 0.0F) {
            return;
        }
        if (player.level().getServer() == null) {
            return;
        }
        // Setting the damage to zero, rather than cancelling, lets the hit still register while
        // leaving health untouched.
        if (tryProtect(player)) {
            event.setNewDamage(0.0F);
        }
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        // A death already cancelled by another handler must not spend a charge.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }
        if (player.level().getServer() == null) {
            return;
        }
        if (tryProtect(player)) {
            event.setCanceled(true);
            // Restores a player left at zero health after a cancelled death to 1 health.
            if (player.getHealth() <= 0.0F) {
                player.setHealth(1.0F);
            }
        }
    }

    /**
     * An active invulnerability window protects without spending anything. Otherwise the player
     * must carry the item, and consumeProtection decides from the overworld clock and game time.
     * It returns the charges left, or empty when none can be spent. The feedback is shown only
     * when a charge was actually used.
     */
    private static boolean tryProtect(ServerPlayer player) {
        if (hasSunsetsInvulnerability(player)) {
            return true;
        }
        if (!ThreeSunsetsItem.isCarriedBy(player)) {
            return false;
        }
        Optional<Integer> remaining = ThreeSunsetsSavedData.get(player.level().getServer())
                .consumeProtection(player.getUUID(),
                        player.level().getServer().overworld().getOverworldClockTime(),
                        player.level().getServer().overworld().getGameTime());
        if (remaining.isEmpty()) {
            return false;
        }
        showProtection(player, remaining.orElseThrow());
        return true;
    }

    /**
     * The overworld game time is the clock for invulnerability windows in every dimension.
     */
    private static boolean hasSunsetsInvulnerability(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return ThreeSunsetsSavedData.get(server)
                .isInvulnerable(player.getUUID(), server.overworld().getGameTime());
    }

    private static void showProtection(ServerPlayer player, int remaining) {
        // Sends 96 totem particles spread around the player's body, centred one block above their
        // feet.
        player.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                player.getX(), player.getY() + 1.0D, player.getZ(), 96, 0.8D, 1.0D, 0.8D, 0.20D);
        player.level().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS, 1.0F, 0.82F);
        // The remaining charge count is passed as the translation argument.
        player.sendSystemMessage(Component.translatable(
                "message.etg_engineering.three_sunsets.protected", remaining));
    }

    private static boolean wearsSacredLeggings(Player player) {
        return player.getItemBySlot(EquipmentSlot.LEGS).is(ModItems.SACRED_LEGGINGS.get());
    }
}
