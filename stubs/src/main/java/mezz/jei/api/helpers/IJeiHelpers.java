// Stand-in for the recipe-viewer plug-in API's IJeiHelpers (no registry serves it); written from the mod's calls.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
