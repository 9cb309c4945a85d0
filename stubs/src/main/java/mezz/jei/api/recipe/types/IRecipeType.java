// Stand-in for the recipe-viewer plug-in API's IRecipeType (no registry serves it); written from the mod's calls.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

public interface IRecipeType<T> {
    Identifier getUid();

    /**
     * The plug-in API's type keeps the recipe class; this stub drops it and keeps only the id.
     */
    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new Simple<>(Identifier.fromNamespaceAndPath(namespace, path));
    }

    record Simple<T>(Identifier getUid) implements IRecipeType<T> {
    }
}
