/*
 * Pairs two logistics interfaces with two clicks: the first click records the interface's
 * position, dimension and endpoint id in the stack's custom data, and the second click on a
 * different interface binds the two to each other. Sneaking on an interface unlinks it and forgets
 * the stored one. Every failed second click clears the stored interface, so the next click starts
 * a new pair. Interfaces that do not allow pair binding are refused, and all work except the block
 * entity check runs on the server only.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LogisticsBinderItem extends Item {
	private static final String TAG_HAS_INTERFACE = "HasLogisticsInterface";
	private static final String TAG_X = "LogisticsX";
	private static final String TAG_Y = "LogisticsY";
	private static final String TAG_Z = "LogisticsZ";
	private static final String TAG_DIMENSION = "LogisticsDimension";
	private static final String TAG_ENDPOINT_ID = "LogisticsEndpointId";

	public LogisticsBinderItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		BlockPos clickedPos = context.getClickedPos();
		BlockEntity clickedBlockEntity = level.getBlockEntity(clickedPos);
		// This check runs before the client-side return, so clicks on other blocks pass on both
		// sides.
		if (!(clickedBlockEntity instanceof LogisticsInterfaceBlockEntity clickedInterface)) {
			return InteractionResult.PASS;
		}
		if (level.isClientSide()) {
			return InteractionResult.CONSUME;
		}

		ItemStack stack = context.getItemInHand();
		Player player = context.getPlayer();
		if (!clickedInterface.allowsLegacyPairBinding()) {
			send(player, "message.etg_engineering.logistics_binder.network_endpoint");
			return InteractionResult.SUCCESS_SERVER;
		}
		// The casts to ServerLevel from here on rely on the client-side return above.
		if (player != null && player.isSecondaryUseActive()) {
			clearLinkedPair((ServerLevel) level, clickedInterface);
			clearStoredInterface(stack);
			send(player, "message.etg_engineering.logistics_binder.cleared");
			playEffects((ServerLevel) level, clickedPos, 0.75F);
			return InteractionResult.SUCCESS_SERVER;
		}

		StoredInterface stored = storedInterface(stack);
		String dimension = level.dimension().identifier().toString();
		if (stored == null) {
			storeInterface(stack, clickedPos, dimension, clickedInterface.endpointId());
			send(
					player,
					"message.etg_engineering.logistics_binder.first",
					clickedPos.getX(),
					clickedPos.getY(),
					clickedPos.getZ()
			);
			playEffects((ServerLevel) level, clickedPos, 1.1F);
			return InteractionResult.SUCCESS_SERVER;
		}
		// Dimensions are compared as identifier strings, so a pair never spans two dimensions.
		if (!dimension.equals(stored.dimension())) {
			clearStoredInterface(stack);
			send(player, "message.etg_engineering.logistics_binder.dimension_mismatch");
			playEffects((ServerLevel) level, clickedPos, 0.65F);
			return InteractionResult.SUCCESS_SERVER;
		}
		if (stored.pos().equals(clickedPos)) {
			clearStoredInterface(stack);
			send(player, "message.etg_engineering.logistics_binder.same_interface");
			playEffects((ServerLevel) level, clickedPos, 0.8F);
			return InteractionResult.SUCCESS_SERVER;
		}
		// An unloaded or removed first interface counts as missing, and its chunk is not loaded
		// here.
		if (!level.isLoaded(stored.pos())
				|| !(level.getBlockEntity(stored.pos()) instanceof LogisticsInterfaceBlockEntity firstInterface)) {
			clearStoredInterface(stack);
			send(player, "message.etg_engineering.logistics_binder.missing_first");
			playEffects((ServerLevel) level, clickedPos, 0.65F);
			return InteractionResult.SUCCESS_SERVER;
		}
		// A different endpoint id at the stored position means the first interface was replaced,
		// so it counts as missing too.
		if (!firstInterface.endpointId().equals(stored.endpointId())) {
			clearStoredInterface(stack);
			send(player, "message.etg_engineering.logistics_binder.missing_first");
			playEffects((ServerLevel) level, clickedPos, 0.65F);
			return InteractionResult.SUCCESS_SERVER;
		}
		if (!firstInterface.allowsLegacyPairBinding()) {
			clearStoredInterface(stack);
			send(player, "message.etg_engineering.logistics_binder.network_endpoint");
			return InteractionResult.SUCCESS_SERVER;
		}

		// Existing links of both interfaces are cleared first, so no third interface is left
		// linked to either of them.
		clearLinkedPair((ServerLevel) level, firstInterface);
		clearLinkedPair((ServerLevel) level, clickedInterface);
		LogisticsInterfaceBlockEntity.bindReciprocal(
				firstInterface,
				1,
				clickedInterface,
				2
		);
		clearStoredInterface(stack);
		send(
				player,
				"message.etg_engineering.logistics_binder.linked",
				stored.pos().getX(),
				stored.pos().getY(),
				stored.pos().getZ(),
				clickedPos.getX(),
				clickedPos.getY(),
				clickedPos.getZ()
		);
		// The chime plays at both ends of the new link.
		playEffects((ServerLevel) level, stored.pos(), 1.35F);
		playEffects((ServerLevel) level, clickedPos, 1.35F);
		return InteractionResult.SUCCESS_SERVER;
	}

	/**
	 * The remote side is unlinked only when it is loaded and still points back at this position
	 * and endpoint id; a remote already linked elsewhere keeps its link. The local side is always
	 * cleared.
	 */
	private static void clearLinkedPair(ServerLevel level, LogisticsInterfaceBlockEntity logistics) {
		if (logistics.hasLinkedPos()) {
			BlockPos linked = logistics.linkedPos();
			if (level.isLoaded(linked)
					&& level.getBlockEntity(linked) instanceof LogisticsInterfaceBlockEntity remote
					&& remote.isLinkedTo(logistics.getBlockPos(), logistics.endpointId())) {
				remote.clearLink();
			}
		}
		logistics.clearLink();
	}

	/**
	 * Writing again overwrites the same keys, so a stored interface is replaced rather than added
	 * to.
	 */
	private static void storeInterface(ItemStack stack, BlockPos pos, String dimension, UUID endpointId) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putBoolean(TAG_HAS_INTERFACE, true);
			tag.putInt(TAG_X, pos.getX());
			tag.putInt(TAG_Y, pos.getY());
			tag.putInt(TAG_Z, pos.getZ());
			tag.putString(TAG_DIMENSION, dimension);
			tag.putString(TAG_ENDPOINT_ID, endpointId.toString());
		});
	}

	private static void clearStoredInterface(ItemStack stack) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.remove(TAG_HAS_INTERFACE);
			tag.remove(TAG_X);
			tag.remove(TAG_Y);
			tag.remove(TAG_Z);
			tag.remove(TAG_DIMENSION);
			tag.remove(TAG_ENDPOINT_ID);
		});
	}

	/**
	 * Returns null when the flag is missing, the dimension fails to parse or the endpoint id is
	 * not a UUID, so malformed data acts like no stored interface. Missing coordinates read as 0.
	 */
	private static StoredInterface storedInterface(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!tag.getBooleanOr(TAG_HAS_INTERFACE, false)) {
			return null;
		}
		String dimension = tag.getStringOr(TAG_DIMENSION, "");
		Identifier id = Identifier.tryParse(dimension);
		if (id == null) {
			return null;
		}
		UUID endpointId;
		try {
			endpointId = UUID.fromString(tag.getStringOr(TAG_ENDPOINT_ID, ""));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
		return new StoredInterface(
				new BlockPos(tag.getIntOr(TAG_X, 0), tag.getIntOr(TAG_Y, 0), tag.getIntOr(TAG_Z, 0)).immutable(),
				id.toString(),
				endpointId
		);
	}

	/**
	 * A null player, such as a use without one, silently gets no message.
	 */
	private static void send(Player player, String key, Object... args) {
		if (player != null) {
			player.sendOverlayMessage(Component.translatable(key, args));
		}
	}

	private static void playEffects(ServerLevel level, BlockPos pos, float pitch) {
		level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.45F, pitch);
	}

	/**
	 * Decoded form of the data that storeInterface writes: position, normalized dimension
	 * identifier and endpoint id.
	 */
	private record StoredInterface(BlockPos pos, String dimension, UUID endpointId) {}
}
