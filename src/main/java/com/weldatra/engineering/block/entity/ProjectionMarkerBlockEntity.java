/*
 * Holds what a projection marker block stands for: a normalized single item, the block state to
 * place, and a build status. On the server, a marker that has an item is kept in
 * ProjectionMarkerIndex, and area projectors are told when it changes. Stack, state and status are
 * saved to NBT and sent to clients through the full custom tag, so the client sees the same three
 * values. The marker registers with the index in setProjection and onLoad, and leaves it in
 * setRemoved.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionMarkerIndex;
import com.weldatra.engineering.projection.ProjectionMarkerStatus;
import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class ProjectionMarkerBlockEntity extends BlockEntity {
	private static final String TAG_PROJECTED_STACK = "ProjectedStack";
	private static final String TAG_PROJECTED_STATE = "ProjectedState";
	private static final String TAG_PROJECTION_STATUS = "ProjectionStatus";
	/**
	 * Always either EMPTY or a fresh count-one stack of one item; setProjection and loadAdditional
	 * both enforce this.
	 */
	private ItemStack projectedStack = ItemStack.EMPTY;
	/**
	 * Air whenever projectedStack is empty, and also when a non-block item was set through
	 * setProjectedStack.
	 */
	private BlockState projectedState = Blocks.AIR.defaultBlockState();
	private ProjectionMarkerStatus projectionStatus = ProjectionMarkerStatus.PLANNED;

	public ProjectionMarkerBlockEntity(BlockPos worldPosition, BlockState blockState) {
		super(ModBlockEntities.PROJECTION_MARKER.get(), worldPosition, blockState);
	}

	public boolean hasProjectedStack() {
		return !projectedStack.isEmpty();
	}

	/**
	 * Returns a copy so callers cannot change the stored stack behind setChanged.
	 */
	public ItemStack projectedStack() {
		return projectedStack.copy();
	}

	public BlockState projectedState() {
		return projectedState;
	}

	public ProjectionMarkerStatus projectionStatus() {
		return projectionStatus;
	}

	/**
	 * Falls back to a translatable "empty" message so tooltips and chat always have text.
	 */
	public Component projectedDescription() {
		if (projectedStack.isEmpty()) {
			return Component.translatable("message.etg_engineering.projection_marker.empty");
		}
		return projectedStack.getHoverName();
	}

	public Component projectionStatusDescription() {
		return Component.translatable(projectionStatus.translationKey());
	}

	/**
	 * A block item projects its block's default state. Any other item, or an empty stack, passes
	 * air, so the marker records the item with an air state.
	 */
	public void setProjectedStack(ItemStack stack) {
		BlockState state = Blocks.AIR.defaultBlockState();
		if (!stack.isEmpty() && stack.getItem() instanceof BlockItem blockItem) {
			state = blockItem.getBlock().defaultBlockState();
		}
		setProjection(stack, state);
	}

	public void setProjection(ItemStack stack, BlockState state) {
		// Rebuilding from the item alone drops count and components; a stack of 16 named stone
		// becomes one plain stone.
		projectedStack = stack.isEmpty() ? ItemStack.EMPTY : new ItemStack(stack.getItem());
		// An empty stack forces air even when a real state is passed, which keeps the empty-marker
		// invariant.
		projectedState = projectedStack.isEmpty() || state.isAir()
			? Blocks.AIR.defaultBlockState()
			: state;
		// Any new projection restarts at PLANNED, so progress from the previous target never
		// carries over.
		projectionStatus = ProjectionMarkerStatus.PLANNED;
		setChanged();
		if (level != null) {
			// Sends the client a fresh update packet so it sees the new stack, state and status.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
			if (level instanceof ServerLevel serverLevel) {
				// A cleared marker leaves the index. A filled one is re-registered and projectors
				// are notified, so they pick up the new target.
				if (projectedStack.isEmpty()) {
					ProjectionMarkerIndex.unregister(serverLevel, worldPosition);
				} else {
					ProjectionMarkerIndex.register(serverLevel, worldPosition);
					AreaProjectorBlockEntity.notifyProjectionMarkerChanged(serverLevel, worldPosition);
				}
			}
		}
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Markers loaded with an item rejoin the index the same way setProjection registers them.
		// Empty markers stay out.
		if (level instanceof ServerLevel serverLevel && !projectedStack.isEmpty()) {
			ProjectionMarkerIndex.register(serverLevel, worldPosition);
			AreaProjectorBlockEntity.notifyProjectionMarkerChanged(serverLevel, worldPosition);
		}
	}

	@Override
	public void setRemoved() {
		// Unregisters before super marks the entity removed, so the index never keeps a removed
		// marker.
		if (level instanceof ServerLevel serverLevel) {
			ProjectionMarkerIndex.unregister(serverLevel, worldPosition);
		}
		super.setRemoved();
	}

	public void setProjectionStatus(ProjectionMarkerStatus status) {
		// Setting the status it already has does nothing, which avoids redundant saves and
		// block-update packets.
		if (projectionStatus == status) {
			return;
		}
		projectionStatus = status;
		setChanged();
		if (level != null) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Sends only this entity's custom fields, so the client gets the same stack, state and
		// status written by saveAdditional.
		return saveCustomOnly(registries);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		projectedStack = input.read(TAG_PROJECTED_STACK, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		// Applies the same count-one normalization as setProjection to stacks read from storage.
		if (!projectedStack.isEmpty()) {
			projectedStack = new ItemStack(projectedStack.getItem());
		}
		projectedState = input.read(TAG_PROJECTED_STATE, BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
		// A missing or air stored state is replaced by the block item's default state. A non-block
		// item keeps air.
		if (projectedState.isAir() && projectedStack.getItem() instanceof BlockItem blockItem) {
			projectedState = blockItem.getBlock().defaultBlockState();
		}
		// An absent status tag is read as PLANNED.
		projectionStatus = ProjectionMarkerStatus.byId(input.getStringOr(TAG_PROJECTION_STATUS, ProjectionMarkerStatus.PLANNED.id()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.store(TAG_PROJECTED_STACK, ItemStack.OPTIONAL_CODEC, projectedStack);
		output.store(TAG_PROJECTED_STATE, BlockState.CODEC, projectedState);
		output.putString(TAG_PROJECTION_STATUS, projectionStatus.id());
	}
}
