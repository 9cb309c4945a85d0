// Stand-in for the recipe-viewer plug-in API's IIconButtonController (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.buttons;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiUserInput;

public interface IIconButtonController {
    default void initState(IButtonState state) {
    }

    default void updateState(IButtonState state) {
    }

    default void getTooltips(ITooltipBuilder tooltip) {
    }

    default boolean onPress(IJeiUserInput input) {
        return false;
    }
}
