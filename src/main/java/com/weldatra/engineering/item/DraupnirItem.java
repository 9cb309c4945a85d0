/*
 * Keeps one copy of an item in the vessel stack's custom data and, once enough in-game days have
 * passed, empties the vessel and gives the player nine single copies. use acts only on the server
 * and takes one branch: report unreadable data, insert from the other hand while sneaking, report
 * empty, report days left, or pay out. storedItem decodes the schema number, encoded stack and
 * insertion day that writeStoredItem puts in the tag, and clear removes those same three keys.
 */
package com.weldatra.engineering.item;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Holds a single item and hands out nine copies of it once nine days have
 * passed since it was inserted.
 */
public final class DraupnirItem extends Item {
	/**
	 * storedItem treats any tag whose schema number differs from this as holding nothing.
	 */
	private static final int SCHEMA_VERSION = 1;
	private static final long REQUIRED_NIGHTS = 9L;
	private static final String TAG_SCHEMA = "DraupnirSchema";
	private static final String TAG_STORED = "StoredItem";
	private static final String TAG_INSERTED_DAY = "InsertedDay";

	public DraupnirItem(Properties properties) {
		super(properties.stacksTo(1));
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) {
			return InteractionResult.CONSUME;
		}
		ItemStack vessel = player.getItemInHand(hand);
		Optional<StoredItem> stored = storedItem(vessel, level.registryAccess());
		// The key is present but storedItem could not read it, because of a schema mismatch or a
		// failed decode. Returning here also keeps the insert branch below from overwriting that
		// data.
		if (stored.isEmpty() && vessel.getOrDefault(
				DataComponents.CUSTOM_DATA,
				CustomData.EMPTY
		).copyTag().contains(TAG_STORED)) {
			player.sendOverlayMessage(Component.translatable("message.etg_engineering.draupnir.unreadable"));
			return InteractionResult.SUCCESS_SERVER;
		}
		InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
				? InteractionHand.OFF_HAND
				: InteractionHand.MAIN_HAND;
		ItemStack offered = player.getItemInHand(otherHand);

		if (stored.isEmpty() && player.isShiftKeyDown() && !offered.isEmpty()) {
			ItemStack inserted = offered.copyWithCount(1);
			writeStoredItem(vessel, inserted, day(level), level.registryAccess());
			// Creative players keep the offered item, so inserting duplicates it for them.
			if (!player.getAbilities().instabuild) {
				offered.shrink(1);
			}
			player.sendSystemMessage(Component.translatable(
					"message.etg_engineering.draupnir.inserted",
					inserted.getHoverName()
			));
			return InteractionResult.SUCCESS_SERVER;
		}
		if (stored.isEmpty()) {
			player.sendOverlayMessage(Component.translatable("message.etg_engineering.draupnir.empty"));
			return InteractionResult.SUCCESS_SERVER;
		}

		StoredItem contents = stored.orElseThrow();
		// Example: inserted on day 10 and now day 15 gives 10 + 9 - 15 = 4 days left; from day 19
		// on the result is 0 and the payout runs. If the clock moves backwards, the wait can grow
		// beyond nine days.
		long nightsRemaining = Math.max(0L, contents.insertedDay() + REQUIRED_NIGHTS - day(level));
		if (nightsRemaining > 0L) {
			player.sendOverlayMessage(Component.translatable(
					"message.etg_engineering.draupnir.waiting",
					nightsRemaining
			));
			return InteractionResult.SUCCESS_SERVER;
		}

		// The contents were already captured in contents, so the vessel is emptied before the
		// copies go out.
		clear(vessel);
		for (int i = 0; i < 9; i++) {
			// Each copy is handed out separately with a count of one, so nine single items are
			// given or dropped, never one stack of nine.
			giveOrDrop(player, contents.stack().copyWithCount(1));
		}
		player.sendSystemMessage(Component.translatable(
				"message.etg_engineering.draupnir.completed",
				contents.stack().getHoverName()
		));
		return InteractionResult.SUCCESS_SERVER;
	}

	public static Optional<StoredItem> storedItem(ItemStack vessel, HolderLookup.Provider registries) {
		if (!(vessel.getItem() instanceof DraupnirItem)) {
			return Optional.empty();
		}
		CompoundTag tag = vessel.getOrDefault(
				DataComponents.CUSTOM_DATA,
				CustomData.EMPTY
		).copyTag();
		if (tag.getIntOr(TAG_SCHEMA, 0) != SCHEMA_VERSION) {
			return Optional.empty();
		}
		Tag storedTag = tag.get(TAG_STORED);
		// A decode failure leaves an empty stack, which the check below turns into
		// Optional.empty().
		ItemStack stack = storedTag == null
				? ItemStack.EMPTY
				: ItemStack.CODEC.parse(
						registries.createSerializationContext(NbtOps.INSTANCE),
						storedTag
				)
				.result()
				.map(ItemStack::copy)
				.orElse(ItemStack.EMPTY);
		if (stack.isEmpty()) {
			return Optional.empty();
		}
		// A missing day key reads as day 0.
		return Optional.of(new StoredItem(stack.copyWithCount(1), tag.getLongOr(TAG_INSERTED_DAY, 0L)));
	}

	private static void writeStoredItem(
			ItemStack vessel,
			ItemStack stored,
			long insertedDay,
			HolderLookup.Provider registries
	) {
		// Encoding failure throws before the tag is written and, on the insert path, before the
		// offered item is shrunk.
		Tag encoded = ItemStack.CODEC.encodeStart(
				registries.createSerializationContext(NbtOps.INSTANCE),
				stored
		).getOrThrow(error -> new IllegalStateException("Draupnir item did not encode: " + error));
		CustomData.update(DataComponents.CUSTOM_DATA, vessel, tag -> {
			tag.putInt(TAG_SCHEMA, SCHEMA_VERSION);
			tag.put(TAG_STORED, encoded);
			tag.putLong(TAG_INSERTED_DAY, insertedDay);
		});
	}

	private static void clear(ItemStack vessel) {
		CustomData.update(DataComponents.CUSTOM_DATA, vessel, tag -> {
			tag.remove(TAG_SCHEMA);
			tag.remove(TAG_STORED);
			tag.remove(TAG_INSERTED_DAY);
		});
	}

	private static long day(Level level) {
		// Example: 50,000 ticks gives day 2; floorDiv keeps negative clock values on the earlier
		// day.
		return Math.floorDiv(level.getOverworldClockTime(), 24_000L);
	}

	private static void giveOrDrop(Player player, ItemStack stack) {
		// Items the inventory cannot take are dropped at the player.
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
	}

	public record StoredItem(ItemStack stack, long insertedDay) {}
}
