/*
 * Grants a Secondary Crystal when a player opens a chest right after right-clicking it and the
 * saved data accepts a claim for that player and chest. A server-side right-click records, per
 * player, the clicked chest, its dimension, a canonical position and the game time. The next
 * container-open event consumes that record and checks the menu, dimension, age and chest identity
 * before calling claimReward. A successful claim puts a full crystal stack into the chest and
 * shows an overlay message carrying the player's reward count.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.world.SecondaryCrystalChestRewardsSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Checks on the server that the opened chest is the one just clicked before granting a Secondary Crystal. */
public final class SecondaryCrystalChestRewardEvents {
    /**
     * A click at game time 1000 still qualifies for an open at 1002, but not at 1003.
     */
    private static final long MAX_PENDING_AGE_TICKS = 2;
    /**
     * Holds at most one pending click per player; each new click or open removes it.
     */
    private static final Map<UUID, PendingChest> PENDING_CHESTS = new HashMap<>();

    private SecondaryCrystalChestRewardEvents() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // This is cleared first, so clicking anything other than a chest cancels an earlier
        // pending chest.
        PENDING_CHESTS.remove(player.getUUID());
        BlockState state = level.getBlockState(event.getPos());
        if (!(state.getBlock() instanceof ChestBlock)
                || !(level.getBlockEntity(event.getPos()) instanceof ChestBlockEntity)) {
            return;
        }
        // Both halves of a double chest share one canonical position, so the reward key is the
        // same whichever half is clicked.
        BlockPos canonical = canonicalChestPos(state, event.getPos());
        PENDING_CHESTS.put(
                player.getUUID(),
                new PendingChest(
                        level.dimension().identifier().toString(),
                        event.getPos().immutable(),
                        canonical,
                        level.getGameTime()
                )
        );
    }

    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The record is removed whatever the outcome, so one click authorizes at most one open.
        PendingChest pending = PENDING_CHESTS.remove(player.getUUID());
        if (pending == null
                || !(player.level() instanceof ServerLevel level)
                || !(event.getContainer() instanceof ChestMenu menu)
                || !pending.dimension().equals(level.dimension().identifier().toString())
                || level.getGameTime() - pending.clickedAtTick() > MAX_PENDING_AGE_TICKS
                || !(level.getBlockEntity(pending.clickedPos()) instanceof ChestBlockEntity clickedChest)
                || !contains(menu.getContainer(), clickedChest)) {
            return;
        }

        SecondaryCrystalChestRewardsSavedData rewards =
                SecondaryCrystalChestRewardsSavedData.get(level.getServer());
        SecondaryCrystalChestRewardsSavedData.ChestKey chest =
                new SecondaryCrystalChestRewardsSavedData.ChestKey(
                        pending.dimension(), pending.canonicalPos()
                );
        // A false result means the saved data refused this player and chest, so nothing is
        // inserted.
        if (!rewards.claimReward(player.getUUID(), chest)) {
            return;
        }
        insertGuaranteed(menu.getContainer(), SecondaryCrystalItem.fullStack(), player);
        // Sends the changed slot to the client that has the menu open.
        menu.broadcastChanges();
        player.sendOverlayMessage(
                Component.translatable(
                        "message.etg_engineering.secondary_crystal.chest_reward",
                        rewards.rewardCount(player.getUUID()),
                        3
                )
        );
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_CHESTS.remove(event.getEntity().getUUID());
    }

    /**
     * For halves at (10,64,5) and (11,64,5), either click returns (10,64,5), the smaller position
     * by x, then y, then z.
     */
    private static BlockPos canonicalChestPos(BlockState state, BlockPos clicked) {
        if (!state.hasProperty(ChestBlock.TYPE)
                || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return clicked.immutable();
        }
        BlockPos other = ChestBlock.getConnectedBlockPos(clicked, state);
        return compare(clicked, other) <= 0 ? clicked.immutable() : other.immutable();
    }

    private static int compare(BlockPos left, BlockPos right) {
        int byX = Integer.compare(left.getX(), right.getX());
        if (byX != 0) {
            return byX;
        }
        int byY = Integer.compare(left.getY(), right.getY());
        return byY != 0 ? byY : Integer.compare(left.getZ(), right.getZ());
    }

    private static boolean contains(
            Container menuContainer, ChestBlockEntity clickedChest
    ) {
        // This is an identity comparison: the menu must hold this exact block entity object, not
        // just an equal one.
        return menuContainer == clickedChest
                || menuContainer instanceof CompoundContainer compound
                && compound.contains(clickedChest);
    }

    private static void insertGuaranteed(
            Container container, ItemStack reward, ServerPlayer player
    ) {
        // The reward goes into the first empty slot.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                container.setItem(slot, reward);
                container.setChanged();
                return;
            }
        }

        // With no empty slot the last slot is swapped out, for example slot 26 of a full 27-slot
        // chest. Its previous stack is handed to the player's inventory.
        int replacementSlot = container.getContainerSize() - 1;
        ItemStack displaced = container.removeItemNoUpdate(replacementSlot);
        container.setItem(replacementSlot, reward);
        container.setChanged();
        player.getInventory().placeItemBackInInventory(displaced);
    }

    private record PendingChest(
            String dimension, BlockPos clickedPos, BlockPos canonicalPos, long clickedAtTick
    ) {}
}
