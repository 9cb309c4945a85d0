/*
 * Stores up to 18 item identities, plus a revision counter, in one root compound inside a
 * synthesis plugin stack's custom data. read decodes that root into an immutable Snapshot. It
 * accepts the current schema (item id strings) or the legacy schema (full serialized stacks), and
 * drops out-of-range, duplicate or unresolvable rows. set and remove read a Snapshot, copy its
 * slots, change one slot, then call write with nextRevision. write always encodes the current
 * schema, so a legacy payload is rewritten on its first change.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Bounded custom data for one synthesis plugin.
 *
 * <p>Empty slots are represented by empty {@link ItemStack}&nbsp;s and are never
 * encoded; a schema-two payload carries at most 18 identity-only entries.</p>
 */
public final class SynthesisPluginData {
    /**
     * Every Snapshot must hold exactly this many entries; slot indices outside 0..17 are rejected
     * or read as empty.
     */
    public static final int SLOT_COUNT = 18;
    /**
     * This is also the default when the Schema key is absent, so a plugin with no stored root
     * reads as an empty current-schema payload.
     */
    public static final int CURRENT_SCHEMA = 2;

    /**
     * Schema one kept each entry as a full serialized stack under Stack; it is only read here,
     * never written.
     */
    private static final int LEGACY_STACK_SCHEMA = 1;
    /**
     * Caps the rows read at 36. An oversized list then costs bounded work, while invalid or
     * duplicate rows still leave room to reach up to 18 valid ones.
     */
    private static final int MAX_ROWS_TO_SCAN = SLOT_COUNT * 2;
    /**
     * Every field sits under this one key, and write replaces only this key, so other keys in the
     * item's custom data are kept.
     */
    private static final String TAG_ROOT = "EtgSynthesisPlugin";
    private static final String TAG_SCHEMA = "Schema";
    private static final String TAG_REVISION = "Revision";
    private static final String TAG_SLOTS = "Slots";
    private static final String TAG_SLOT = "Slot";
    private static final String TAG_ITEM = "Item";
    private static final String TAG_STACK = "Stack";

    private SynthesisPluginData() {
    }

    /**
     * The isBound check comes first so get() is not reached while the registry entry is unbound; a
     * null stack or any other item gives false.
     */
    public static boolean isPlugin(final ItemStack plugin) {
        return plugin != null
            && ModItems.SYNTHESIS_PLUGIN.isBound()
            && plugin.getItem() == ModItems.SYNTHESIS_PLUGIN.get();
    }

    /**
     * Non-plugins and unknown schema numbers yield an empty Snapshot with revision 0 instead of
     * failing.
     */
    public static Snapshot read(final ItemStack plugin) {
        if (!isPlugin(plugin)) {
            return Snapshot.empty();
        }
        // customTag works on a copy, so reading never alters the stack.
        final CompoundTag root = customTag(plugin).getCompoundOrEmpty(TAG_ROOT);
        final int schema = root.getIntOr(TAG_SCHEMA, CURRENT_SCHEMA);
        if (schema != CURRENT_SCHEMA && schema != LEGACY_STACK_SCHEMA) {
            return Snapshot.empty();
        }

        final ListTag encodedEntries = root.getListOrEmpty(TAG_SLOTS);
        final List<ItemStack> slots = emptySlots();
        final boolean[] occupied = new boolean[SLOT_COUNT];
        // The first usable row for a slot wins. For example, rows {Slot:3,Item:a} then
        // {Slot:3,Item:b} leave slot 3 holding a. A row without Slot reads as -1 and is skipped.
        final int rowsToScan = Math.min(encodedEntries.size(), MAX_ROWS_TO_SCAN);
        for (int index = 0; index < rowsToScan; index++) {
            final CompoundTag entry = encodedEntries.getCompoundOrEmpty(index);
            final int slot = entry.getIntOr(TAG_SLOT, -1);
            if (slot < 0 || slot >= SLOT_COUNT || occupied[slot]) {
                continue;
            }
            // Legacy rows are parsed and reduced to identity; current rows are looked up by id, so
            // an empty or unknown id gives EMPTY. An empty result does not mark the slot, so a
            // later row may still fill it.
            final ItemStack stack = schema == LEGACY_STACK_SCHEMA
                ? decodeLegacyStack(entry.get(TAG_STACK))
                : itemIdentity(entry.getStringOr(TAG_ITEM, ""));
            if (!stack.isEmpty()) {
                occupied[slot] = true;
                slots.set(slot, stack);
            }
        }
        // A negative stored revision is clamped to 0.
        return new Snapshot(slots, Math.max(0L, root.getLongOr(TAG_REVISION, 0L)));
    }

    public static Snapshot emptySnapshot() {
        return Snapshot.empty();
    }

    /**
     * Out-of-range slots and non-plugins both give EMPTY; read handles the non-plugin case.
     */
    public static ItemStack get(final ItemStack plugin, final int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return ItemStack.EMPTY;
        }
        return read(plugin).slot(slot);
    }

    /**
     * Matches by item type only, because stored stacks carry nothing else.
     */
    public static boolean containsItem(final ItemStack plugin, final Item item) {
        if (!isPlugin(plugin) || item == null) {
            return false;
        }
        return read(plugin).slots.stream()
            .filter(stack -> !stack.isEmpty())
            .anyMatch(stack -> stack.getItem() == item);
    }

    /**
     * Returns false, without writing or bumping the revision, when the stack is not a plugin, the
     * slot is out of range, or the normalized value already matches the slot. A null or empty
     * value clears the slot, and a stack of 64 is stored as one item.
     */
    public static boolean set(final ItemStack plugin, final int slot, final ItemStack value) {
        if (!isPlugin(plugin) || slot < 0 || slot >= SLOT_COUNT) {
            return false;
        }
        final Snapshot before = read(plugin);
        final ItemStack normalized = normalize(value);
        if (ItemStack.matches(before.slot(slot), normalized)) {
            return false;
        }
        final List<ItemStack> next = before.copySlots();
        next.set(slot, normalized);
        write(plugin, new Snapshot(next, nextRevision(before.revision())));
        return true;
    }

    /**
     * Passing Integer.MAX_VALUE means the whole content of the slot is taken.
     */
    public static ItemStack remove(final ItemStack plugin, final int slot) {
        return remove(plugin, slot, Integer.MAX_VALUE);
    }

    /**
     * Returns a copy of what was taken; a non-positive count or an empty slot changes nothing and
     * returns EMPTY.
     */
    public static ItemStack remove(final ItemStack plugin, final int slot, final int count) {
        if (!isPlugin(plugin) || slot < 0 || slot >= SLOT_COUNT) {
            return ItemStack.EMPTY;
        }
        if (count <= 0) {
            return ItemStack.EMPTY;
        }
        final Snapshot before = read(plugin);
        final ItemStack current = before.slot(slot);
        if (current.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // normalize leaves each stored stack with a count of one, so any positive count removes it
        // all. For example, count 5 gives min(5,1)=1, remaining is 0 and the slot becomes EMPTY.
        final int removedCount = Math.min(count, current.getCount());
        final ItemStack removed = current.copyWithCount(removedCount);
        final List<ItemStack> next = before.copySlots();
        final int remaining = current.getCount() - removedCount;
        next.set(slot, remaining <= 0 ? ItemStack.EMPTY : current.copyWithCount(remaining));
        write(plugin, new Snapshot(next, nextRevision(before.revision())));
        return removed;
    }

    /**
     * Throws for a null snapshot even when the stack is not a plugin, because the null check runs
     * before isPlugin. For a plugin, the whole root is rebuilt from the snapshot, empty slots are
     * omitted, and rows are written in ascending slot order.
     */
    public static boolean write(final ItemStack plugin, final Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (!isPlugin(plugin)) {
            return false;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, plugin, tag -> {
            final CompoundTag root = new CompoundTag();
            root.putInt(TAG_SCHEMA, CURRENT_SCHEMA);
            root.putLong(TAG_REVISION, Math.max(0L, snapshot.revision()));
            final ListTag entries = new ListTag();
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                final ItemStack stack = normalize(snapshot.slot(slot));
                if (stack.isEmpty()) {
                    continue;
                }
                final CompoundTag entry = new CompoundTag();
                entry.putInt(TAG_SLOT, slot);
                // Only the registry key is written, so count and components are not kept.
                entry.putString(TAG_ITEM, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                entries.add(entry);
            }
            root.put(TAG_SLOTS, entries);
            tag.put(TAG_ROOT, root);
        });
        return true;
    }

    /**
     * Treats negatives as 0 and wraps at the top: 7 gives 8, -5 gives 1, and Long.MAX_VALUE gives
     * 0 instead of overflowing.
     */
    public static long nextRevision(final long revision) {
        return revision == Long.MAX_VALUE ? 0L : Math.max(0L, revision) + 1L;
    }

    private static List<ItemStack> emptySlots() {
        final List<ItemStack> slots = new ArrayList<>(SLOT_COUNT);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            slots.add(ItemStack.EMPTY);
        }
        return slots;
    }

    /**
     * Reduces any stack to one item of the same type with that item's default components; null and
     * empty become EMPTY.
     */
    private static ItemStack normalize(final ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : new ItemStack(stack.getItem());
    }

    private static CompoundTag customTag(final ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * tryParse yields null for a malformed id, and getOptional is empty for an unregistered one;
     * both give EMPTY.
     */
    private static ItemStack itemIdentity(final String itemId) {
        final Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * A tag that fails to parse gives EMPTY rather than an error, and a parsed stack keeps only
     * its item identity.
     */
    private static ItemStack decodeLegacyStack(final Tag tag) {
        if (tag == null) {
            return ItemStack.EMPTY;
        }
        return ItemStack.CODEC.parse(NbtOps.INSTANCE, tag)
            .result()
            .map(SynthesisPluginData::normalize)
            .orElse(ItemStack.EMPTY);
    }

    /**
     * An immutable view of all 18 slots and a revision. The constructor rejects a null list or one
     * of the wrong size, normalizes every slot into an unmodifiable list and clamps the revision
     * at 0. The public accessors return copies, so callers cannot alter the stacks it holds.
     */
    public record Snapshot(List<ItemStack> slots, long revision) {
        public Snapshot {
            if (slots == null || slots.size() != SLOT_COUNT) {
                throw new IllegalArgumentException("Synthesis plugin snapshots require exactly "
                    + SLOT_COUNT + " slots");
            }
            slots = slots.stream().map(SynthesisPluginData::normalize).toList();
            revision = Math.max(0L, revision);
        }

        private static Snapshot empty() {
            return new Snapshot(SynthesisPluginData.emptySlots(), 0L);
        }

        /**
         * An out-of-range index gives EMPTY instead of throwing.
         */
        public ItemStack slot(final int index) {
            return index < 0 || index >= SLOT_COUNT
                ? ItemStack.EMPTY
                : slots.get(index).copy();
        }

        public boolean isEmpty() {
            return slots.stream().allMatch(ItemStack::isEmpty);
        }

        public int occupiedCount() {
            return (int) slots.stream().filter(stack -> !stack.isEmpty()).count();
        }

        public boolean containsItem(final Item item) {
            return item != null
                && slots.stream().filter(stack -> !stack.isEmpty()).anyMatch(stack -> stack.getItem() == item);
        }

        /**
         * Unlike slots(), this returns a mutable list, which set and remove edit before building
         * the next Snapshot.
         */
        public List<ItemStack> copySlots() {
            return new ArrayList<>(slots.stream().map(ItemStack::copy).toList());
        }

        /**
         * Replaces the record accessor so that callers get copied stacks rather than the stored
         * ones.
         */
        public List<ItemStack> slots() {
            return slots.stream().map(ItemStack::copy).toList();
        }
    }
}
