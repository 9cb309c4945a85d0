/*
 * Defines a single-stack crystal item that keeps an ETG amount in its custom data and moves energy
 * between itself and ETG block entities when used on them. Used on a collector prism, it pulls
 * energy into the crystal. Used on any other ETG block entity, it pushes energy from the crystal
 * into the block. Both directions go through EtgTransfer with the stack wrapped as a
 * StackEndpoint. The stored amount is read and written through storedEtg and setStoredEtg, which
 * clamp it to 0..CAPACITY. That same value drives the energy bar and the foil glint.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.etg.EtgTransfer;
import com.weldatra.engineering.etg.EtgTransferEndpoint;
import com.weldatra.engineering.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SecondaryCrystalItem extends Item {
    /**
     * This is the most the crystal can store, and it is also the most a single use passes to
     * EtgTransfer.
     */
    public static final int CAPACITY = 2_000;
    /**
     * This key is removed entirely when the stored amount is zero.
     */
    private static final String TAG_ETG = "Etg";
    private static final int ENERGY_BAR_COLOR = 0x35DDF2;

    public SecondaryCrystalItem(Properties properties) {
        // Forces a maximum stack size of 1, whatever the given properties say.
        super(properties.stacksTo(1));
    }

    /**
     * Targets without an ETG block entity return PASS so normal use handling continues. The client
     * only returns CONSUME, and the server performs the transfer.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        BlockEntity target = context.getLevel().getBlockEntity(context.getClickedPos());
        if (!(target instanceof EtgBlockEntity endpoint)) {
            return InteractionResult.PASS;
        }
        if (context.getLevel().isClientSide()) {
            return InteractionResult.CONSUME;
        }

        ServerLevel level = (ServerLevel) context.getLevel();
        var player = context.getPlayer();
        // The source comes first: collector into crystal, or crystal into any other ETG block.
        EtgTransfer.Result result = target instanceof CollectorPrismBlockEntity
                ? EtgTransfer.transfer(endpoint.etg(), new StackEndpoint(stack), CAPACITY)
                : EtgTransfer.transfer(new StackEndpoint(stack), endpoint.etg(), CAPACITY);

        // The block is synced and the chime played only when energy actually moved. The pitch is
        // higher for a collector.
        if (result.received() > 0) {
            syncTarget(level, context.getClickedPos(), target);
            level.playSound(
                    null,
                    context.getClickedPos(),
                    SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS,
                    0.65F,
                    target instanceof CollectorPrismBlockEntity ? 1.45F : 1.1F
            );
        }

        if (target instanceof CollectorPrismBlockEntity) {
            sendCollectorResult(player, stack, endpoint, result.received());
        } else {
            sendTargetResult(player, stack, target, endpoint, result.received());
        }
        // Reported as a server success even when nothing moved, since the player still receives a
        // status message.
        return InteractionResult.SUCCESS_SERVER;
    }

    public static ItemStack fullStack() {
        return chargedStack(CAPACITY);
    }

    /**
     * The amount is clamped by setStoredEtg, and zero leaves no Etg entry on the new stack.
     */
    public static ItemStack chargedStack(int storedEtg) {
        ItemStack stack = new ItemStack(ModItems.SECONDARY_CRYSTAL.get());
        setStoredEtg(stack, storedEtg);
        return stack;
    }

    /**
     * Returns 0 for other items or a missing tag. Out-of-range values are clamped, so 5000 reads
     * as 2000 and -3 as 0.
     */
    public static int storedEtg(ItemStack stack) {
        if (!(stack.getItem() instanceof SecondaryCrystalItem)) {
            return 0;
        }
        int stored = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getIntOr(TAG_ETG, 0);
        return Mth.clamp(stored, 0, CAPACITY);
    }

    /**
     * Returns the amount actually accepted. A non-positive amount gives 0, and a stack that is not
     * a crystal throws.
     */
    public static int receiveEtg(ItemStack stack, int amount) {
        return new StackEndpoint(stack).receive(amount, false);
    }

    public static int extractEtg(ItemStack stack, int amount) {
        return new StackEndpoint(stack).extract(amount, false);
    }

    /**
     * Clamps before writing, so 2500 is stored as 2000. Zero removes the key instead of writing 0.
     */
    public static void setStoredEtg(ItemStack stack, int storedEtg) {
        if (!(stack.getItem() instanceof SecondaryCrystalItem)) {
            throw new IllegalArgumentException("stack must contain a Secondary Crystal");
        }
        int normalized = Mth.clamp(storedEtg, 0, CAPACITY);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (normalized == 0) {
                tag.remove(TAG_ETG);
            } else {
                tag.putInt(TAG_ETG, normalized);
            }
        });
    }

    /**
     * The bar is hidden both when the crystal is empty and when it is full.
     */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        int stored = storedEtg(stack);
        return stored > 0 && stored < CAPACITY;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 units wide. For example, 1000 stored gives round(6.5) = 7, while 1 stored
        // rounds to 0, which is a visible bar of zero width.
        return Mth.clamp(Math.round(13F * storedEtg(stack) / (float) CAPACITY), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return ENERGY_BAR_COLOR;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return storedEtg(stack) == CAPACITY || super.isFoil(stack);
    }

    /**
     * Picks a message in this order: absorbed if anything moved, collector empty if the collector
     * holds nothing, and otherwise the crystal-full message.
     */
    private static void sendCollectorResult(Player player, ItemStack stack, EtgBlockEntity collector, int transferred) {
        if (player == null) {
            return;
        }
        if (transferred > 0) {
            player.sendOverlayMessage(Component.translatable(
                    "message.etg_engineering.secondary_crystal.absorbed",
                    transferred,
                    storedEtg(stack),
                    CAPACITY
            ));
        } else if (collector.etg().stored() == 0) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.secondary_crystal.collector_empty"));
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "message.etg_engineering.secondary_crystal.full",
                    storedEtg(stack),
                    CAPACITY
            ));
        }
    }

    /**
     * Picks a message in this order: transferred if anything moved, empty if the crystal holds
     * nothing, and otherwise target full with the target's stored amount and capacity.
     */
    private static void sendTargetResult(
            Player player,
            ItemStack stack,
            BlockEntity target,
            EtgBlockEntity endpoint,
            int transferred
    ) {
        if (player == null) {
            return;
        }
        if (transferred > 0) {
            player.sendOverlayMessage(Component.translatable(
                    "message.etg_engineering.secondary_crystal.transferred",
                    transferred,
                    target.getBlockState().getBlock().getName(),
                    storedEtg(stack),
                    CAPACITY
            ));
        } else if (storedEtg(stack) == 0) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.secondary_crystal.empty"));
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "message.etg_engineering.secondary_crystal.target_full",
                    target.getBlockState().getBlock().getName(),
                    endpoint.etg().stored(),
                    endpoint.etg().capacity()
            ));
        }
    }

    /**
     * setChanged marks the block entity for saving. Sending the unchanged state as both old and
     * new asks clients to refresh the block without changing it.
     */
    private static void syncTarget(ServerLevel level, BlockPos pos, BlockEntity target) {
        target.setChanged();
        BlockState state = level.getBlockState(pos);
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Reads and writes the given stack directly, so any transfer changes the item the player is
     * holding.
     */
    private static final class StackEndpoint implements EtgTransferEndpoint {
        private final ItemStack stack;

        private StackEndpoint(ItemStack stack) {
            if (!(stack.getItem() instanceof SecondaryCrystalItem)) {
                throw new IllegalArgumentException("stack must contain a Secondary Crystal");
            }
            this.stack = stack;
        }

        @Override
        public int stored() {
            return storedEtg(stack);
        }

        @Override
        public int capacity() {
            return CAPACITY;
        }

        @Override
        public int receive(int amount, boolean simulate) {
            if (amount <= 0) {
                return 0;
            }
            // With 1800 stored and 500 offered, 200 is accepted and the crystal ends at 2000. A
            // simulated call returns the same number without writing.
            int accepted = Math.min(amount, CAPACITY - stored());
            if (!simulate && accepted > 0) {
                setStoredEtg(stack, stored() + accepted);
            }
            return accepted;
        }

        @Override
        public int extract(int amount, boolean simulate) {
            if (amount <= 0) {
                return 0;
            }
            // With 300 stored and 500 requested, 300 is extracted and the stored amount becomes 0,
            // which removes the tag.
            int extracted = Math.min(amount, stored());
            if (!simulate && extracted > 0) {
                setStoredEtg(stack, stored() - extracted);
            }
            return extracted;
        }
    }
}
