// Stand-in for the block-tooltip plug-in API's ITooltip (no registry serves it); written from the mod's calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public interface ITooltip {
    boolean replace(Identifier tag, Component component);

    void add(int index, Component component, Identifier tag);
}
