/*
 * Item key that compares and hashes by its wrapped ItemResource, so two keys with equal resources
 * act as the same map key in the storage ledger.
 */
package com.weldatra.engineering.storage;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Exact-match item key backed by an {@link ItemResource}.
 */
public final class StorageKey {
	/**
	 * Decoding goes through the constructor, so an encoded empty resource fails with an exception
	 * instead of producing a key.
	 */
	public static final Codec<StorageKey> CODEC = ItemResource.CODEC.xmap(StorageKey::new, StorageKey::resource);

	private final ItemResource resource;

	public StorageKey(ItemResource resource) {
		this.resource = Objects.requireNonNull(resource, "resource");
		if (resource.isEmpty()) {
			throw new IllegalArgumentException("A storage key cannot represent an empty item resource");
		}
	}

	public static StorageKey of(ItemStack stack) {
		Objects.requireNonNull(stack, "stack");
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("A storage key cannot be created from an empty stack");
		}
		return new StorageKey(ItemResource.of(stack));
	}

	public ItemResource resource() {
		return this.resource;
	}

	public ItemStack toStack(int count) {
		// A count of zero or less yields ItemStack.EMPTY without calling the resource.
		return count <= 0 ? ItemStack.EMPTY : this.resource.toStack(count);
	}

	public boolean matches(ItemStack stack) {
		// Null and empty stacks never match, so callers need no separate guard.
		return stack != null && !stack.isEmpty() && this.resource.matches(stack);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof StorageKey key && this.resource.equals(key.resource);
	}

	@Override
	public int hashCode() {
		return this.resource.hashCode();
	}

	@Override
	public String toString() {
		return this.resource.toString();
	}
}
