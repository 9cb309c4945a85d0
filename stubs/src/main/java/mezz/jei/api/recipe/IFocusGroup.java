// Stand-in for the recipe-viewer plug-in API's IFocusGroup (no registry serves it); written from the mod's calls.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
