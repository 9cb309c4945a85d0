// Stand-in for the loader's item holder; written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public class DeferredItem<I extends Item> extends DeferredHolder<Item, I> {
    protected DeferredItem(ResourceKey<Item> key) { super(key); }
}
