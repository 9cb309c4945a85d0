// Stand-in for the recipe-viewer plug-in API's ITooltipBuilder (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.Component;

public interface ITooltipBuilder {
    void add(Component line);
}
