/*
 * Stack-size-one item showing a per-player countdown held in ThreeSunsetsSavedData. While a server
 * player carries it, inventoryTick asks the saved data for the remaining count, using the player's
 * UUID and the overworld clock time. It writes that count as the first float of the custom model
 * data, so the model follows the saved value. Using it in the air or on a block sends the same
 * count to the player as a system message. isCarriedBy checks whether a player holds one.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.ThreeSunsetsSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A personal calendar token whose authoritative countdown lives in
 * {@link ThreeSunsetsSavedData}; the item's model only mirrors that countdown.
 */
public final class ThreeSunsetsItem extends Item {
    /**
     * A new stack starts with 3.0 as its first model float, so it has a value before the first
     * tick rewrites it.
     */
    public ThreeSunsetsItem(final Properties properties) {
        super(properties.stacksTo(1).component(
            DataComponents.CUSTOM_MODEL_DATA,
            new CustomModelData(List.of(3.0F), List.of(),
                List.of(), List.of())));
    }

    @Override
    public void inventoryTick(
        final ItemStack stack,
        final ServerLevel level,
        final Entity owner,
        final @Nullable EquipmentSlot slot
    ) {
        // Only server players have a saved countdown; other holders leave the stack as it is.
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        final int remaining = ThreeSunsetsSavedData.get(level.getServer()).remaining(
            player.getUUID(), level.getServer().overworld().getOverworldClockTime());
        final CustomModelData current = stack.getOrDefault(
            DataComponents.CUSTOM_MODEL_DATA, CustomModelData.EMPTY);
        final Float displayed = current.getFloat(0);
        // Skips the write when the shown value already equals the count, so the component is not
        // replaced on every tick.
        if (displayed != null && displayed == (float) remaining) {
            return;
        }
        // Only index 0 is replaced, or added if there are no floats. The other floats and the
        // flag, string and colour lists are carried over.
        final List<Float> values = new ArrayList<>(current.floats());
        if (values.isEmpty()) {
            values.add((float) remaining);
        } else {
            values.set(0, (float) remaining);
        }
        stack.set(
            DataComponents.CUSTOM_MODEL_DATA,
            new CustomModelData(
                List.copyOf(values),
                current.flags(),
                current.strings(),
                current.colors()
            )
        );
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        return showStatus(level, player);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        return showStatus(context.getLevel(), context.getPlayer());
    }

    /**
     * Checks inventory slots 0 to 35 (hotbar and main inventory) and then the offhand; armour
     * slots are not checked.
     */
    public static boolean isCarriedBy(final Player player) {
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.THREE_SUNSETS.get())) {
                return true;
            }
        }
        return player.getOffhandItem().is(ModItems.THREE_SUNSETS.get());
    }

    /**
     * A null player gives PASS, and the client side gives CONSUME without working out the count.
     * Only a ServerPlayer receives the status message.
     */
    private static InteractionResult showStatus(final Level level, final Player player) {
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            final int remaining = ThreeSunsetsSavedData.get(level.getServer()).remaining(
                player.getUUID(), level.getServer().overworld().getOverworldClockTime());
            serverPlayer.sendSystemMessage(
                Component.translatable("message.etg_engineering.three_sunsets.status", remaining));
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }
}
