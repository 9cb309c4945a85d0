package com.weldatra.engineering.datagen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import org.junit.jupiter.api.Test;

/** The build's data run writes the mod's recipes, and the server the launcher starts loads every one. */
class DataGenerationJobsTest {
    @Test
    void everyGeneratedRecipeLoadsAtServerStart() {
        RecipeManager recipes = ModTestHost.server().getRecipeManager();
        // Every key is a recipe path in the etg_engineering namespace. The name is passed as the
        // failure message, so a failure shows which recipe did not load.
        for (String name : EtgRecipeProvider.createRecipes().keySet()) {
            assertTrue(recipes.byKey(ResourceKey.create(Registries.RECIPE,
                    Identifier.fromNamespaceAndPath("etg_engineering", name))).isPresent(), name);
        }
    }
}
