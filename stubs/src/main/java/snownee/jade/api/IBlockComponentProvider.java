// Stand-in for the block-tooltip plug-in API's IBlockComponentProvider (no registry serves it); written from the mod's calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;
import snownee.jade.api.config.IPluginConfig;

public interface IBlockComponentProvider {
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);

    Identifier getUid();
}
