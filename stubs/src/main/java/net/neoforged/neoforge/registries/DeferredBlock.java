// Stand-in for the loader's block holder; written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> {
    protected DeferredBlock(ResourceKey<Block> key) { super(key); }

    @Override
    public B get() { return super.get(); }
}
