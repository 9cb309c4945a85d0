/*
 * Maps a block state or a held stack to a Resolution holding an adapter id, a one-item required
 * stack and the state to place. Six redstone and item-routing blocks get fixed ids, any other
 * non-air block with a block item gets the generic id, and anything else resolves empty. matches
 * goes through the state mapping and compares items only, so stack size and components do not
 * matter.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Material adapter for Projector material matching.
 *
 * <p>The adapter maps a block state or held stack to an executable
 * inventory requirement. It does not inspect, reserve, insert,
 * extract, or export items by itself.</p>
 */
public final class ProjectionMaterialAdapter {
    private ProjectionMaterialAdapter() {
    }

    /**
     * Keeps the exact state as the placement state, so a comparator's mode or a hopper's facing
     * survives; only the required stack is derived.
     */
    public static Optional<Resolution> resolve(BlockState state) {
        Objects.requireNonNull(state, "state");
        if (state.is(Blocks.REDSTONE_WIRE)) {
            return Optional.of(new Resolution("minecraft:redstone_wire", new ItemStack(Items.REDSTONE), state));
        }
        if (state.is(Blocks.CHEST)) {
            return Optional.of(new Resolution("minecraft:item-routing-chest", new ItemStack(Items.CHEST), state));
        }
        if (state.is(Blocks.HOPPER)) {
            return Optional.of(new Resolution("minecraft:item-routing-hopper", new ItemStack(Items.HOPPER), state));
        }
        if (state.is(Blocks.COMPARATOR)) {
            return Optional.of(new Resolution("minecraft:item-routing-comparator", new ItemStack(Items.COMPARATOR), state));
        }
        if (state.is(Blocks.REDSTONE_TORCH)) {
            return Optional.of(new Resolution("minecraft:item-routing-lock-torch", new ItemStack(Items.REDSTONE_TORCH), state));
        }
        if (state.is(Blocks.REDSTONE_LAMP)) {
            return Optional.of(new Resolution("minecraft:item-routing-status-lamp", new ItemStack(Items.REDSTONE_LAMP), state));
        }

        // Air, and blocks whose asItem is not a BlockItem, fail this check and resolve empty.
        ItemStack requiredStack = new ItemStack(state.getBlock().asItem());
        if (requiredStack.getItem() instanceof BlockItem && !state.isAir()) {
            return Optional.of(new Resolution("minecraft:block_item", requiredStack, state));
        }
        return Optional.empty();
    }

    /**
     * Uses the block's default state, so any orientation must be chosen later by the caller; the
     * Resolution constructor reduces the given stack to count 1.
     */
    public static Optional<Resolution> resolve(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        if (stack.is(Items.REDSTONE)) {
            return Optional.of(new Resolution("minecraft:redstone_wire", stack, Blocks.REDSTONE_WIRE.defaultBlockState()));
        }
        if (stack.is(Items.CHEST)) {
            return Optional.of(new Resolution("minecraft:item-routing-chest", stack, Blocks.CHEST.defaultBlockState()));
        }
        if (stack.is(Items.HOPPER)) {
            return Optional.of(new Resolution("minecraft:item-routing-hopper", stack, Blocks.HOPPER.defaultBlockState()));
        }
        if (stack.is(Items.COMPARATOR)) {
            return Optional.of(new Resolution("minecraft:item-routing-comparator", stack, Blocks.COMPARATOR.defaultBlockState()));
        }
        if (stack.is(Items.REDSTONE_TORCH)) {
            return Optional.of(new Resolution("minecraft:item-routing-lock-torch", stack, Blocks.REDSTONE_TORCH.defaultBlockState()));
        }
        if (stack.is(Items.REDSTONE_LAMP)) {
            return Optional.of(new Resolution("minecraft:item-routing-status-lamp", stack, Blocks.REDSTONE_LAMP.defaultBlockState()));
        }
        // The special cases come first so those items get their fixed ids instead of the generic
        // one.
        if (stack.getItem() instanceof BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            if (!state.isAir()) {
                return Optional.of(new Resolution("minecraft:block_item", stack, state));
            }
        }
        return Optional.empty();
    }

    /**
     * Example: a redstone wire state against a stack of redstone dust gives true; any state that
     * resolves empty, such as air, gives false.
     */
    public static boolean matches(BlockState state, ItemStack stack) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(stack, "stack");
        return resolve(state)
            .map(material -> material.requiredStack().is(stack.getItem()))
            .orElse(false);
    }

    public record Resolution(String adapterId, ItemStack requiredStack, BlockState placementState) {
        /**
         * Normalises the stack to count 1 and rejects a blank id, empty stack or air state, so
         * every Resolution can actually be placed and paid for.
         */
        public Resolution {
            adapterId = Objects.requireNonNull(adapterId, "adapterId");
            requiredStack = Objects.requireNonNull(requiredStack, "requiredStack").copyWithCount(1);
            placementState = Objects.requireNonNull(placementState, "placementState");
            if (adapterId.isBlank() || requiredStack.isEmpty() || placementState.isAir()) {
                throw new IllegalArgumentException("Projection material resolution must be executable");
            }
        }

        /**
         * Returns a copy so callers cannot alter the stored stack.
         */
        public ItemStack requiredStack() {
            return requiredStack.copy();
        }
    }
}
