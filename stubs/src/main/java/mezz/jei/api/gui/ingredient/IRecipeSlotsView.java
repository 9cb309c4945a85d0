// Stand-in for the recipe-viewer plug-in API's IRecipeSlotsView (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
