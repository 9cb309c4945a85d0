/*
 * Holds the area projector's items in three regions, one blueprint slot, five material input slots
 * and twelve upgrade slots, all reached through one flat container index that inputIndex and
 * upgradeIndex map onto list positions. Container-style methods (getItem, setItem, removeItem,
 * canPlaceItem) present the regions as a single inventory. The material methods insert, count,
 * describe and extract input stacks for projection, and the upgrade queries count installed
 * upgrades by item type. Every slot is saved under its own key, and an older single input key is
 * read into the first input slot only when no per-slot input was found.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Container layout: index 0 is the blueprint, indexes 1 to 5 are inputs, 6 to 17 are upgrades, and
 * CONTAINER_SIZE is 18. Each region constant derives from the one before it, so changing a count
 * shifts every later region.
 */
final class AreaProjectorInventory {
    static final int BLUEPRINT_SLOT = 0;
    static final int INPUT_SLOT_START = 1;
    static final int INPUT_SLOT_COUNT = 5;
    static final int INPUT_SLOT_END = INPUT_SLOT_START + INPUT_SLOT_COUNT;
    static final int UPGRADE_SLOT_START = INPUT_SLOT_END;
    static final int UPGRADE_SLOT_COUNT = 12;
    static final int UPGRADE_SLOT_END = UPGRADE_SLOT_START + UPGRADE_SLOT_COUNT;
    static final int CONTAINER_SIZE = UPGRADE_SLOT_END;

    /**
     * The legacy key and the input prefix share the same text, but per-slot keys always carry a
     * digit ("Input0" to "Input4"), so reading the legacy key cannot pick up a per-slot entry.
     */
    private static final String TAG_LEGACY_INPUT = "Input";
    private static final String TAG_BLUEPRINT_SLOT = "BlueprintSlot";
    private static final String TAG_INPUT_PREFIX = "Input";
    private static final String TAG_UPGRADE_PREFIX = "Upgrade";

    private final NonNullList<ItemStack> inputs = NonNullList.withSize(INPUT_SLOT_COUNT, ItemStack.EMPTY);
    private final NonNullList<ItemStack> upgrades = NonNullList.withSize(UPGRADE_SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Always a stack and never null. Emptying it swaps in the shared empty stack, and setItem
     * keeps it at no more than one item.
     */
    private ItemStack blueprintSlot = ItemStack.EMPTY;

    ItemStack blueprintSlot() {
        return blueprintSlot;
    }

    /**
     * Adds exactly one item. It tops up the first matching non-full stack, and only when none
     * exists does it use the first empty slot. The caller's stack is not shrunk, so the caller
     * must remove the item itself after a true result.
     */
    boolean insertOne(ItemStack stack) {
        if (stack.isEmpty() || !ProjectionPlan.isProjectableStack(stack)) {
            return false;
        }

        int slot = inputSlotFor(stack);
        if (slot < 0) {
            slot = emptyInputSlot();
        }
        if (slot < 0) {
            return false;
        }

        ItemStack input = inputs.get(slot);
        if (input.isEmpty()) {
            inputs.set(slot, stack.copyWithCount(1));
        } else {
            input.grow(1);
        }
        return true;
    }

    /**
     * Moves at most maxCount items by inserting a limited copy and measuring what remained, then
     * shrinks the caller's stack by that amount. Example: a stack of 40 with maxCount 16 and 10
     * free spaces leaves 6 in the copy, so 10 are moved and the stack drops to 30.
     */
    int insertInputMaterials(ItemStack stack, int maxCount) {
        if (stack.isEmpty() || maxCount <= 0 || !ProjectionPlan.isProjectableStack(stack)) {
            return 0;
        }

        int requested = Math.min(stack.getCount(), maxCount);
        ItemStack insertion = stack.copyWithCount(requested);
        insertIntoInputSlots(insertion);
        int moved = requested - insertion.getCount();
        stack.shrink(moved);
        return moved;
    }

    /**
     * Sums free room in matching stacks plus a full stack size for every empty slot. Example: one
     * slot holding 60 of a 64-stack item and four empty slots gives 4 + 4 × 64 = 260.
     */
    int inputCapacityFor(ItemStack stack) {
        if (stack.isEmpty() || !ProjectionPlan.isProjectableStack(stack)) {
            return 0;
        }

        int capacity = 0;
        for (ItemStack input : inputs) {
            if (!input.isEmpty() && ItemStack.isSameItemSameComponents(input, stack)) {
                capacity += Math.max(0, input.getMaxStackSize() - input.getCount());
            } else if (input.isEmpty()) {
                capacity += stack.getMaxStackSize();
            }
        }
        return capacity;
    }

    /**
     * True when a matching non-full stack or any empty slot exists. Unlike the insert methods, it
     * does not test isProjectableStack.
     */
    boolean canAcceptInput(ItemStack stack) {
        return inputSlotFor(stack) >= 0 || emptyInputSlot() >= 0;
    }

    boolean hasInput() {
        return inputs.stream().anyMatch(stack -> !stack.isEmpty());
    }

    /**
     * Lists the non-empty input slots in slot order, joined by ", ". Each entry is built from the
     * stack's hover name and count through the stack translation key.
     */
    Component inputDescription() {
        if (!hasInput()) {
            return Component.translatable("message.etg_engineering.area_projector.input.empty");
        }

        MutableComponent description = Component.empty();
        boolean first = true;
        for (ItemStack input : inputs) {
            if (input.isEmpty()) {
                continue;
            }
            if (!first) {
                description.append(Component.literal(", "));
            }
            description.append(Component.translatable(
                "message.etg_engineering.area_projector.input.stack",
                input.getHoverName(),
                input.getCount()
            ));
            first = false;
        }
        return description;
    }

    /**
     * Every input slot is handed to the builder with its count, empty slots included.
     */
    ProjectionMaterialBill storedMaterials() {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        for (ItemStack input : inputs) {
            builder.add(input, input.getCount());
        }
        return builder.build();
    }

    /**
     * One PROJECTOR source per non-empty slot, all tagged with the owner's position. List.copyOf
     * returns an unmodifiable list.
     */
    List<ProjectionMaterialReport.Source> materialSources(BlockPos ownerPos) {
        List<ProjectionMaterialReport.Source> sources = new ArrayList<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) {
                continue;
            }
            sources.add(new ProjectionMaterialReport.Source(
                input,
                ProjectionMaterialReport.SourceKind.PROJECTOR,
                ownerPos,
                input.getCount()
            ));
        }
        return List.copyOf(sources);
    }

    /**
     * Takes the whole first non-empty slot rather than a single item. The caller receives a copy
     * and the slot is cleared.
     */
    ItemStack removeInput() {
        for (int slot = 0; slot < inputs.size(); slot++) {
            ItemStack input = inputs.get(slot);
            if (!input.isEmpty()) {
                ItemStack taken = input.copy();
                inputs.set(slot, ItemStack.EMPTY);
                return taken;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Drains matching slots in order until maximum is reached, matching by item type only, so
     * stacks whose components differ still count. Example: maximum 70 with slots of 64 and 20
     * removes 64 and then 6, returns 70, and empties only the first slot.
     */
    long extractInputMaterial(ItemStack requiredStack, long maximum) {
        if (requiredStack.isEmpty() || maximum <= 0) {
            return 0;
        }
        long extracted = 0;
        for (int slot = 0; slot < inputs.size(); slot++) {
            ItemStack input = inputs.get(slot);
            if (!matchesRequiredMaterial(input, requiredStack)) {
                continue;
            }
            // The cast cannot overflow because the minimum is never larger than the slot's int
            // count.
            int removed = (int)Math.min(maximum - extracted, input.getCount());
            input.shrink(removed);
            extracted += removed;
            // A fully drained slot is replaced with the shared empty stack.
            if (input.isEmpty()) {
                inputs.set(slot, ItemStack.EMPTY);
            }
            if (extracted >= maximum) {
                break;
            }
        }
        return extracted;
    }

    /**
     * Mutates the given stack and returns how many items left it. The first pass fills existing
     * matching stacks before the second pass opens empty slots, so items merge instead of
     * spreading into new slots.
     */
    int insertIntoInputSlots(ItemStack stack) {
        int originalCount = stack.getCount();
        if (stack.isEmpty()) {
            return 0;
        }

        for (int slot = 0; slot < inputs.size() && !stack.isEmpty(); slot++) {
            ItemStack input = inputs.get(slot);
            if (input.isEmpty() || !ItemStack.isSameItemSameComponents(input, stack)) {
                continue;
            }
            int moved = Math.min(stack.getCount(), input.getMaxStackSize() - input.getCount());
            if (moved > 0) {
                input.grow(moved);
                stack.shrink(moved);
            }
        }

        // An oversized stack is split across several empty slots, one max-size chunk per slot.
        for (int slot = 0; slot < inputs.size() && !stack.isEmpty(); slot++) {
            if (!inputs.get(slot).isEmpty()) {
                continue;
            }
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            inputs.set(slot, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        return originalCount - stack.getCount();
    }

    boolean hasSpeedUpgrade() {
        return speedUpgradeCount() > 0;
    }

    boolean hasRangeUpgrade() {
        return rangeUpgradeCount() > 0;
    }

    boolean hasNoCostUpgrade() {
        return noCostUpgradeCount() > 0;
    }

    /**
     * These counts are slot counts. setItem caps each upgrade slot at one item, so this also
     * equals the number of upgrade items.
     */
    int speedUpgradeCount() {
        return upgradeCount(ModItems.PROJECTOR_SPEED_UPGRADE.get());
    }

    int rangeUpgradeCount() {
        return upgradeCount(ModItems.PROJECTOR_RANGE_UPGRADE.get());
    }

    int noCostUpgradeCount() {
        return upgradeCount(ModItems.PROJECTOR_NO_COST_UPGRADE.get());
    }

    boolean hasLinkUpgrade() {
        return upgradeCount(ModItems.PROJECTOR_LINK_UPGRADE.get()) > 0;
    }

    /**
     * Returns the live stack from the first link-upgrade slot, not a copy, so changes to it alter
     * the installed upgrade.
     */
    ItemStack linkUpgrade() {
        for (ItemStack upgrade : upgrades) {
            if (upgrade.getItem() == ModItems.PROJECTOR_LINK_UPGRADE.get()) {
                return upgrade;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Counts occupied upgrade slots of any kind.
     */
    int installedUpgradeCount() {
        int installed = 0;
        for (ItemStack upgrade : upgrades) {
            if (!upgrade.isEmpty()) {
                installed++;
            }
        }
        return installed;
    }

    int getContainerSize() {
        return CONTAINER_SIZE;
    }

    boolean isEmpty() {
        if (!blueprintSlot.isEmpty()) {
            return false;
        }
        for (ItemStack input : inputs) {
            if (!input.isEmpty()) {
                return false;
            }
        }
        for (ItemStack upgrade : upgrades) {
            if (!upgrade.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any index outside the three regions, including negatives, yields the empty stack. In-range
     * indexes return the live stored stack.
     */
    ItemStack getItem(int slot) {
        if (slot == BLUEPRINT_SLOT) {
            return blueprintSlot;
        }
        int inputSlot = inputIndex(slot);
        if (inputSlot >= 0) {
            return inputs.get(inputSlot);
        }
        int upgradeSlot = upgradeIndex(slot);
        return upgradeSlot < 0 ? ItemStack.EMPTY : upgrades.get(upgradeSlot);
    }

    /**
     * When the blueprint is drained by split, it is swapped for the shared empty stack so later
     * identity checks against ItemStack.EMPTY hold.
     */
    ItemStack removeItem(int slot, int count) {
        if (slot == BLUEPRINT_SLOT) {
            ItemStack removed = blueprintSlot.split(count);
            if (blueprintSlot.isEmpty()) {
                blueprintSlot = ItemStack.EMPTY;
            }
            return removed;
        }
        int inputSlot = inputIndex(slot);
        if (inputSlot >= 0) {
            return ContainerHelper.removeItem(inputs, inputSlot, count);
        }
        int upgradeSlot = upgradeIndex(slot);
        return upgradeSlot < 0 ? ItemStack.EMPTY : ContainerHelper.removeItem(upgrades, upgradeSlot, count);
    }

    /**
     * Removes the whole slot at once. An out-of-range index changes nothing and returns the empty
     * stack.
     */
    ItemStack removeItemNoUpdate(int slot) {
        if (slot == BLUEPRINT_SLOT) {
            ItemStack removed = blueprintSlot;
            blueprintSlot = ItemStack.EMPTY;
            return removed;
        }
        int inputSlot = inputIndex(slot);
        if (inputSlot >= 0) {
            return ContainerHelper.takeItem(inputs, inputSlot);
        }
        int upgradeSlot = upgradeIndex(slot);
        return upgradeSlot < 0 ? ItemStack.EMPTY : ContainerHelper.takeItem(upgrades, upgradeSlot);
    }

    /**
     * Stores a copy of the given stack. A stack that canPlaceItem rejects clears the slot rather
     * than keeping the old contents. The blueprint and upgrade slots are capped at one item and
     * input slots at the item's max stack size, so setting three speed upgrades stores one.
     */
    void setItem(int slot, ItemStack itemStack) {
        if (slot == BLUEPRINT_SLOT) {
            if (itemStack.isEmpty() || canPlaceItem(slot, itemStack)) {
                blueprintSlot = itemStack.copy();
                if (blueprintSlot.getCount() > 1) {
                    blueprintSlot.setCount(1);
                }
            } else {
                blueprintSlot = ItemStack.EMPTY;
            }
            return;
        }

        int inputSlot = inputIndex(slot);
        if (inputSlot >= 0) {
            if (itemStack.isEmpty() || canPlaceItem(slot, itemStack)) {
                ItemStack input = itemStack.copy();
                if (input.getCount() > input.getMaxStackSize()) {
                    input.setCount(input.getMaxStackSize());
                }
                inputs.set(inputSlot, input);
            } else {
                inputs.set(inputSlot, ItemStack.EMPTY);
            }
            return;
        }

        int upgradeSlot = upgradeIndex(slot);
        if (upgradeSlot < 0) {
            return;
        }
        if (itemStack.isEmpty() || canPlaceItem(slot, itemStack)) {
            ItemStack upgrade = itemStack.copy();
            if (upgrade.getCount() > 1) {
                upgrade.setCount(1);
            }
            upgrades.set(upgradeSlot, upgrade);
        } else {
            upgrades.set(upgradeSlot, ItemStack.EMPTY);
        }
    }

    /**
     * Blueprint slots accept only the blueprint item, input slots accept projectable stacks, and
     * upgrade slots go through the upgrade rules. Indexes outside every region are rejected.
     */
    boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == BLUEPRINT_SLOT) {
            return stack.getItem() == ModItems.PROJECTION_BLUEPRINT.get();
        }
        if (inputIndex(slot) >= 0) {
            return ProjectionPlan.isProjectableStack(stack);
        }
        return upgradeIndex(slot) >= 0 && canPlaceUpgradeItem(slot, stack);
    }

    /**
     * The lists keep their sizes and are refilled with empty stacks, so later index lookups stay
     * valid.
     */
    void clearContent() {
        blueprintSlot = ItemStack.EMPTY;
        inputs.clear();
        upgrades.clear();
    }

    boolean isInputSlot(int containerSlot) {
        return inputIndex(containerSlot) >= 0;
    }

    boolean isUpgradeSlot(int containerSlot) {
        return upgradeIndex(containerSlot) >= 0;
    }

    /**
     * A missing key reads as empty, so every slot is overwritten and nothing from the previous
     * state survives.
     */
    void load(ValueInput input) {
        blueprintSlot = input.read(TAG_BLUEPRINT_SLOT, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        for (int slot = 0; slot < inputs.size(); slot++) {
            inputs.set(slot, input.read(TAG_INPUT_PREFIX + slot, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        }
        for (int slot = 0; slot < upgrades.size(); slot++) {
            upgrades.set(slot, input.read(TAG_UPGRADE_PREFIX + slot, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        }
        // Falls back to the single older key only when all five per-slot inputs came back empty,
        // placing that stack in the first input slot.
        if (!hasInput()) {
            inputs.set(0, input.read(TAG_LEGACY_INPUT, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        }
    }

    /**
     * Empty slots are written too. The older single input key is never written.
     */
    void save(ValueOutput output) {
        output.store(TAG_BLUEPRINT_SLOT, ItemStack.OPTIONAL_CODEC, blueprintSlot);
        for (int slot = 0; slot < inputs.size(); slot++) {
            output.store(TAG_INPUT_PREFIX + slot, ItemStack.OPTIONAL_CODEC, inputs.get(slot));
        }
        for (int slot = 0; slot < upgrades.size(); slot++) {
            output.store(TAG_UPGRADE_PREFIX + slot, ItemStack.OPTIONAL_CODEC, upgrades.get(slot));
        }
    }

    /**
     * True only for the four projector upgrade items; an empty stack is never an upgrade.
     */
    static boolean isProjectorUpgrade(ItemStack stack) {
        return !stack.isEmpty()
            && (stack.getItem() == ModItems.PROJECTOR_SPEED_UPGRADE.get()
                || stack.getItem() == ModItems.PROJECTOR_RANGE_UPGRADE.get()
                || stack.getItem() == ModItems.PROJECTOR_NO_COST_UPGRADE.get()
                || stack.getItem() == ModItems.PROJECTOR_LINK_UPGRADE.get());
    }

    /**
     * Compares item type only and ignores components, unlike the insert paths, which require the
     * same components.
     */
    static boolean matchesRequiredMaterial(ItemStack stack, ItemStack requiredStack) {
        return !stack.isEmpty() && ItemStack.isSameItem(stack, requiredStack);
    }

    /**
     * Compares item identity per slot, so an empty slot never matches a real upgrade item.
     */
    private int upgradeCount(Item item) {
        int count = 0;
        for (ItemStack upgrade : upgrades) {
            if (upgrade.getItem() == item) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first slot whose item and components match and that still has room, or -1.
     */
    private int inputSlotFor(ItemStack stack) {
        for (int slot = 0; slot < inputs.size(); slot++) {
            ItemStack input = inputs.get(slot);
            if (!input.isEmpty() && ItemStack.isSameItemSameComponents(input, stack) && input.getCount() < input.getMaxStackSize()) {
                return slot;
            }
        }
        return -1;
    }

    private int emptyInputSlot() {
        for (int slot = 0; slot < inputs.size(); slot++) {
            if (inputs.get(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Example: container slot 3 maps to input 2, while slot 6 gives 5, which is not below 5, so it
     * returns -1.
     */
    private static int inputIndex(int containerSlot) {
        int inputSlot = containerSlot - INPUT_SLOT_START;
        return inputSlot >= 0 && inputSlot < INPUT_SLOT_COUNT ? inputSlot : -1;
    }

    /**
     * Example: container slot 6 maps to upgrade 0, slot 17 to 11, and slot 18 returns -1.
     */
    private static int upgradeIndex(int containerSlot) {
        int upgradeSlot = containerSlot - UPGRADE_SLOT_START;
        return upgradeSlot >= 0 && upgradeSlot < UPGRADE_SLOT_COUNT ? upgradeSlot : -1;
    }

    /**
     * Speed and range upgrades may fill any number of slots.
     */
    private boolean canPlaceUpgradeItem(int containerSlot, ItemStack stack) {
        if (!isProjectorUpgrade(stack)) {
            return false;
        }

        Item item = stack.getItem();
        // No-cost and link upgrades may only be installed once
        if (item != ModItems.PROJECTOR_NO_COST_UPGRADE.get() && item != ModItems.PROJECTOR_LINK_UPGRADE.get()) {
            return true;
        }

        // The target slot is skipped, so placing a no-cost or link upgrade back into the slot that
        // already holds it is still allowed.
        int targetUpgradeSlot = upgradeIndex(containerSlot);
        for (int slot = 0; slot < upgrades.size(); slot++) {
            if (slot != targetUpgradeSlot && upgrades.get(slot).getItem() == item) {
                return false;
            }
        }
        return true;
    }
}
