/*
 * Registers serializers for two custom recipe classes, each pairing the recipe's data codec with
 * its network stream codec. The static initializer also raises the shaped recipe grid limit to 5
 * by 5. That change runs on the first load of this class, before the register field is created.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.recipe.EnergyWorkbenchRecipe;
import com.weldatra.engineering.recipe.UnboundCreativeDoorUpgradeRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Recipe serializers for the mod's custom recipes; also widens shaped patterns to 5x5. */
public final class ModRecipeSerializers {
    static {
        // Sets a global limit in ShapedRecipePattern, so it affects every shaped recipe parsed
        // afterwards, not only this mod's. Patterns checked before this class loads still see the
        // earlier limit.
        ShapedRecipePattern.setCraftingSize(5, 5);
    }

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "etg_engineering");

    /**
     * CODEC reads the recipe from data pack files; STREAM_CODEC carries it to clients.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<UnboundCreativeDoorUpgradeRecipe>>
            UNBOUND_CREATIVE_DOOR_UPGRADE = RECIPE_SERIALIZERS.register(
            "unbound_creative_door_upgrade",
            () -> new RecipeSerializer<>(
                    UnboundCreativeDoorUpgradeRecipe.CODEC,
                    UnboundCreativeDoorUpgradeRecipe.STREAM_CODEC
            )
    );

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<EnergyWorkbenchRecipe>>
            ENERGY_WORKBENCH = RECIPE_SERIALIZERS.register(
            "energy_workbench",
            () -> new RecipeSerializer<>(
                    EnergyWorkbenchRecipe.CODEC,
                    EnergyWorkbenchRecipe.STREAM_CODEC
            )
    );

    private ModRecipeSerializers() {
    }
}
