// Stand-in for the recipe-viewer plug-in API's IButtonState (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.drawable.IDrawableStatic;

public interface IButtonState {
    void setIcon(IDrawableStatic icon);

    void setVisible(boolean visible);

    void setActive(boolean active);
}
