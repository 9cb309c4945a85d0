/*
 * Picks the storage view for a block position and contacted face by trying integrations in a fixed
 * order and returning the first match. It returns empty when the position is unloaded or when
 * nothing applies.
 */
package com.weldatra.engineering.storage;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Ordered resolver for supported live storage integrations. */
public final class StorageAdapters {
	private StorageAdapters() {}

	public static Optional<StorageInterface<StorageKey>> resolve(
		ServerLevel level, BlockPos pos, Direction contactedFace, StorageAccessMode mode) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(pos, "pos");
		Objects.requireNonNull(mode, "mode");
		if (!level.isLoaded(pos)) {
			return Optional.empty();
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		// When the ae2 mod is loaded, its resolver gets the first claim, and an empty result falls
		// through to the generic paths.
		if (ModList.get().isLoaded("ae2")) {
			Optional<StorageInterface<StorageKey>> ae2 = Ae2StorageAdapters.resolve(level, pos, contactedFace, mode);
			if (ae2.isPresent()) {
				return ae2;
			}
		}
		// The item capability is preferred over the block entity's own interfaces. blockEntity may
		// be null here, and the later instanceof checks then simply fail.
		ResourceHandler<ItemResource> capability = Capabilities.Item.BLOCK.getCapability(
			level, pos, level.getBlockState(pos), blockEntity, contactedFace);
		if (capability != null) {
			return Optional.of(new ResourceHandlerStorageAdapter(capability, mode));
		}
		if (blockEntity instanceof Container container) {
			return Optional.of(new ContainerStorageAdapter(container, contactedFace, mode));
		}
		if (blockEntity instanceof IItemHandler handler) {
			return Optional.of(new ItemHandlerStorageAdapter(handler, mode));
		}
		return Optional.empty();
	}
}
