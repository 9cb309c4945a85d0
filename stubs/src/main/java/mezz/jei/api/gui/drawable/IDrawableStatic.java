// Stand-in for the recipe-viewer plug-in API's IDrawableStatic (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IDrawableStatic {
    void draw(GuiGraphicsExtractor graphics, int x, int y);
}
