// Stand-in for the loader's item resource: an item with its components, no count.
package net.neoforged.neoforge.transfer.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
    public static final Codec<ItemResource> CODEC = ItemStack.CODEC.xmap(ItemResource::of, resource -> resource.toStack(1));

    private final ItemStack stack;

    private ItemResource(ItemStack stack) { this.stack = stack; }

    public static ItemResource of(ItemStack stack) { return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1)); }

    public static ItemResource of(ItemLike item) { return of(new ItemStack(item)); }

    public boolean isEmpty() { return stack.isEmpty(); }

    public int getMaxStackSize() { return stack.getMaxStackSize(); }

    public ItemStack toStack(int count) { return stack.copyWithCount(count); }

    public boolean matches(ItemStack other) { return ItemStack.isSameItemSameComponents(stack, other); }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ItemResource resource && ItemStack.isSameItemSameComponents(stack, resource.stack);
    }

    @Override
    public int hashCode() { return stack.getItem().hashCode(); }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : CODEC.encodeStart(JsonOps.INSTANCE, this).result().map(String::valueOf).orElse(stack.toString());
    }
}
