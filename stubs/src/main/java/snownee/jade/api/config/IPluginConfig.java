// Stand-in for the block-tooltip plug-in API's IPluginConfig (no registry serves it); written from the mod's calls.
package snownee.jade.api.config;

import snownee.jade.api.IBlockComponentProvider;

public interface IPluginConfig {
    boolean get(IBlockComponentProvider provider);
}
