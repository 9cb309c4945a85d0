// Stand-in for Minecraft's ContainerHelper (no registry serves it); written from the mod's calls.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {}

    public static ItemStack removeItem(List<ItemStack> items, int slot, int count) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && count > 0 ? items.get(slot).split(count) : ItemStack.EMPTY;
    }
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack out = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return out;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) { saveAllItems(output, items, true); }
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean allowEmpty) {
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            ValueOutput entry = list.addChild();
            // Unlike Minecraft, which writes a byte Slot beside the stack's own fields, this
            // writes Slot as an int and nests the stack under an Item key.
            entry.putInt("Slot", i);
            entry.store("Item", ItemStack.CODEC, stack);
        }
        if (list.isEmpty() && !allowEmpty) output.discard("Items");
    }
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput entry : input.childrenListOrEmpty("Items")) {
            int slot = entry.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) items.set(slot, entry.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
    }
}
