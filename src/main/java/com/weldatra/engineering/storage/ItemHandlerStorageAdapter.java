/*
 * Presents a slot-based item handler as a key-and-amount storage. keys and amount scan every slot.
 * insert offers capped stacks slot by slot, and extract pulls only from slots whose stack matches
 * the key. The access mode gates insert and extract, while keys and amount ignore it.
 * Action.SIMULATE is passed as the handler's simulate flag, so a simulated call runs the same loop
 * without changing slots.
 */
package com.weldatra.engineering.storage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Wraps an item handler through ordinary slot insertion and extraction. */
public final class ItemHandlerStorageAdapter implements StorageInterface<StorageKey> {
  private final IItemHandler handler;
  private final StorageAccessMode mode;

  public ItemHandlerStorageAdapter(IItemHandler handler, StorageAccessMode mode) {
    this.handler = Objects.requireNonNull(handler, "handler");
    this.mode = Objects.requireNonNull(mode, "mode");
  }

  @Override
  public StorageAccessMode mode() {
    return mode;
  }

  @Override
  public Set<StorageKey> keys() {
    // The LinkedHashSet merges keys that appear in several slots; Set.copyOf then returns an
    // unmodifiable set whose iteration order is not kept.
    LinkedHashSet<StorageKey> keys = new LinkedHashSet<>();
    for (int slot = 0; slot < handler.getSlots(); slot++) {
      ItemStack stack = handler.getStackInSlot(slot);
      if (!stack.isEmpty()) {
        keys.add(StorageKey.of(stack));
      }
    }
    return Set.copyOf(keys);
  }

  @Override
  public long amount(StorageKey key) {
    Objects.requireNonNull(key, "key");
    long total = 0L;
    for (int slot = 0; slot < handler.getSlots(); slot++) {
      ItemStack stack = handler.getStackInSlot(slot);
      if (key.matches(stack)) {
        // Summed as a long, so many full slots of one key cannot overflow an int total.
        total += stack.getCount();
      }
    }
    return total;
  }

  @Override
  public long insert(StorageKey key, long amount, Action action) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(action, "action");
    if (amount <= 0L || !mode.allowsInsertion()) {
      return 0L;
    }
    long remaining = amount;
    for (int slot = 0; slot < handler.getSlots() && remaining > 0L; slot++) {
      // Each offer is capped at the item's max stack size, so 100 items of a 64-stack item offer
      // 64 first and then at most 36; after the cap, the int cast cannot lose value.
      int offered = (int) Math.min(remaining, key.resource().getMaxStackSize());
      ItemStack stack = key.toStack(offered);
      ItemStack remainder =
          handler.insertItem(slot, stack, action == Action.SIMULATE);
      // The remainder is what the slot refused. Math.max keeps accepted from going negative if the
      // remainder is larger than the offer.
      int accepted = Math.max(0, offered - remainder.getCount());
      remaining -= accepted;
    }
    // Returns the amount accepted, which is 0 when no slot took anything.
    return amount - remaining;
  }

  @Override
  public long extract(StorageKey key, long amount, Action action) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(action, "action");
    if (amount <= 0L || !mode.allowsExtraction()) {
      return 0L;
    }
    long remaining = amount;
    for (int slot = 0; slot < handler.getSlots() && remaining > 0L; slot++) {
      ItemStack present = handler.getStackInSlot(slot);
      if (!key.matches(present)) {
        continue;
      }
      // Never asks a slot for more than it holds or than is still wanted.
      int requested = (int) Math.min(remaining, present.getCount());
      ItemStack extracted = handler.extractItem(slot, requested, action == Action.SIMULATE);
      // The result is rechecked against the key and capped at the request, so an unexpected item
      // or an oversized return is not counted.
      if (!extracted.isEmpty() && key.matches(extracted)) {
        remaining -= Math.min(requested, extracted.getCount());
      }
    }
    return amount - remaining;
  }
}
