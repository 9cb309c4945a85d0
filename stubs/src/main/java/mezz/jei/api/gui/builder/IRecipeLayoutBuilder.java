// Stand-in for the recipe-viewer plug-in API's IRecipeLayoutBuilder (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.builder;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addInputSlot(int x, int y);

    IRecipeSlotBuilder addOutputSlot(int x, int y);
}
