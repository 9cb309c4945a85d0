// Stand-in for the block-tooltip plug-in API's IWailaClientRegistration (no registry serves it); written from the mod's calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    void addConfig(Identifier key, boolean defaultValue);

    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
