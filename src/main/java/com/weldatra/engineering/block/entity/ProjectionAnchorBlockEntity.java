/*
 * Keeps a text label for the anchor, trims it of surrounding spaces and caps it at
 * MAX_LABEL_LENGTH code points whenever it is set or loaded. The label syncs to clients through
 * the update tag. Only items that carry an explicit custom name supply a label. An empty label
 * falls back to the block's translated name.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Stores a text label for a projection anchor.
 */
public class ProjectionAnchorBlockEntity extends BlockEntity {
	public static final int MAX_LABEL_LENGTH = 64;
	private static final String TAG_LABEL = "Label";

	private String label = "";

	public ProjectionAnchorBlockEntity(BlockPos worldPosition, BlockState blockState) {
		super(ModBlockEntities.PROJECTION_ANCHOR.get(), worldPosition, blockState);
	}

	/**
	 * Returns the item custom name accepted by this anchor, or empty when unnamed.
	 */
	public static String labelFromStack(ItemStack stack) {
		// Only stacks that carry a custom name count. An unrenamed item gives an empty label, not
		// its default name.
		if (!stack.has(DataComponents.CUSTOM_NAME)) {
			return "";
		}
		return normalizeLabel(stack.getHoverName().getString());
	}

	/**
	 * Removes surrounding spaces and limits labels by Unicode code points.
	 */
	public static String normalizeLabel(String label) {
		if (label == null) {
			return "";
		}
		String normalized = label.strip();
		// Counts code points, not chars, so a character stored as a surrogate pair counts once and
		// is never split. Example: a 70-code-point label keeps its first 64 code points. If the
		// 64th is a space, stripTrailing shortens the result further.
		if (normalized.codePointCount(0, normalized.length()) > MAX_LABEL_LENGTH) {
			int endIndex = normalized.offsetByCodePoints(0, MAX_LABEL_LENGTH);
			normalized = normalized.substring(0, endIndex).stripTrailing();
		}
		return normalized;
	}

	public boolean hasLabel() {
		return !label.isBlank();
	}

	public String label() {
		return label;
	}

	/**
	 * Uses the label as literal text when present, otherwise the block's translated name.
	 */
	public Component displayName() {
		return hasLabel()
			? Component.literal(label)
			: Component.translatable("block.etg_engineering.projection_anchor");
	}

	public void setLabel(String label) {
		String normalized = normalizeLabel(label);
		// Comparing after normalization means a label that differs only in outer spaces causes no
		// save or block update.
		if (this.label.equals(normalized)) {
			return;
		}

		this.label = normalized;
		setChanged();
		if (level != null) {
			// UPDATE_ALL notifies neighbours and sends the change to clients, so the new label
			// shows at once.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveCustomOnly(registries);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Labels are normalized on load too, so an oversized stored label is cut to the limit.
		label = normalizeLabel(input.getStringOr(TAG_LABEL, ""));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// Empty labels write no key. Loading then falls back to "".
		if (hasLabel()) {
			output.putString(TAG_LABEL, label);
		}
	}
}
