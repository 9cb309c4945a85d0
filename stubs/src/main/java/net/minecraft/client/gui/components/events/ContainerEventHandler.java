// Stand-in for Minecraft's ContainerEventHandler (no registry serves it); written from the mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.List;
import org.jspecify.annotations.Nullable;

/**
 * This stub passes no mouse events to children, unlike Minecraft.
 */
public interface ContainerEventHandler extends GuiEventListener {

    List<? extends GuiEventListener> children();

    @Nullable GuiEventListener getFocused();

    void setFocused(@Nullable GuiEventListener focused);

    void setDragging(boolean dragging);
}
