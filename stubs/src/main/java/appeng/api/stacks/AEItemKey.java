// Stand-in for AE2's item key: an item with its components; written from the mod's calls.
package appeng.api.stacks;

import net.minecraft.world.item.ItemStack;

public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) { this.stack = stack; }

    public static AEItemKey of(ItemStack stack) { return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1)); }

    public ItemStack toStack() { return stack.copy(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && ItemStack.isSameItemSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() { return stack.getItem().hashCode(); }
}
