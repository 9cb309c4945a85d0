// Stand-in for the loader's GUI render events; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphicsExtractor guiGraphics;
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public GuiGraphicsExtractor getGuiGraphics() { return guiGraphics; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) { super(guiGraphics, partialTick); }
    }
}
