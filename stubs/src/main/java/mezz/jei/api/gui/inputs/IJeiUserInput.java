// Stand-in for the recipe-viewer plug-in API's IJeiUserInput (no registry serves it); written from the mod's calls.
package mezz.jei.api.gui.inputs;

public interface IJeiUserInput {
    boolean isSimulate();
}
