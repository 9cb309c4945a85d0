/*
 * Holds a capture id, a consume-on-restore flag and a preview tag with its decoded form, and saves
 * them to block entity data and sends them to clients. When the block loads on a server and the
 * preview is missing or not detailed, upgradePreview rebuilds it from the snapshot that
 * NasumiSavedData keeps for the capture id. It then marks the entity changed and sends a block
 * update so clients receive the new preview.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.item.NasumiPreview;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.world.NasumiSavedData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class NasumiBlockEntity extends BlockEntity {
	public static final String TAG_CAPTURE_ID = "CaptureId";
	public static final String TAG_PREVIEW = "Preview";
	public static final String TAG_CONSUME_ON_RESTORE = "ConsumeOnRestore";

	private UUID captureId;
	private boolean consumeOnRestore;
	private CompoundTag preview;
	private NasumiPreview.Preview decodedPreview;

	public NasumiBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.NA_SU_MI.get(), pos, state);
	}

	public Optional<UUID> captureId() {
		return Optional.ofNullable(captureId);
	}

	public boolean consumesOnRestore() {
		return consumeOnRestore;
	}

	public Optional<CompoundTag> preview() {
		// Returns a copy, so callers cannot change the stored tag.
		return Optional.ofNullable(preview).map(CompoundTag::copy);
	}

	public Optional<NasumiPreview.Preview> decodedPreview() {
		return Optional.ofNullable(decodedPreview);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		upgradePreview();
	}

	public void upgradePreview() {
		// Runs only on the server, only with a capture id, and only when there is no decoded
		// preview or it is not detailed. If no snapshot exists for the id, nothing changes.
		if (level instanceof ServerLevel serverLevel && captureId != null && (decodedPreview == null || !decodedPreview.detailed())) {
			NasumiSavedData.get(serverLevel.getServer()).snapshot(captureId).ifPresent(snapshot -> {
				preview = NasumiPreview.create(snapshot);
				// Decodes the new tag at once so preview and decodedPreview stay in step.
				decodedPreview = NasumiPreview.read(preview).orElseThrow();
				setChanged();
				// UPDATE_CLIENTS resends the block to clients, which then receive the data built
				// by getUpdateTag.
				level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
			});
		}
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients get the same fields that saveAdditional writes.
		return saveCustomOnly(registries);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		consumeOnRestore = input.getBooleanOr(TAG_CONSUME_ON_RESTORE, false);
		// A missing key reads as "". A blank or malformed string such as "abc" gives a null id
		// instead of failing the load.
		String value = input.getStringOr(TAG_CAPTURE_ID, "");
		try {
			captureId = value.isBlank() ? null : UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			captureId = null;
		}
		preview = input.read(TAG_PREVIEW, CompoundTag.CODEC).map(CompoundTag::copy).orElse(null);
		// If the stored preview cannot be read, decodedPreview stays null. upgradePreview then
		// treats it as missing on the next load.
		decodedPreview = preview == null ? null : NasumiPreview.read(preview).orElse(null);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// Only true is written. A missing key reads back as false, so the value survives a save
		// and load.
		if (consumeOnRestore) {
			output.putBoolean(TAG_CONSUME_ON_RESTORE, true);
		}
		if (captureId != null) {
			output.putString(TAG_CAPTURE_ID, captureId.toString());
		}
		if (preview != null) {
			output.store(TAG_PREVIEW, CompoundTag.CODEC, preview);
		}
	}
}
