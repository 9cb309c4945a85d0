// Stand-in for Minecraft's Bootstrap (no registry serves it): loads the vanilla content classes so they register; registers the vanilla recipe serializers and dimension types.
package net.minecraft.server;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (Class<?> type : List.of(Blocks.class, Items.class, EntityType.class, Enchantments.class, WorldClocks.class)) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only the shaped and shapeless serializers and three dimension types, each built from two
        // fixed numbers, are registered; in Minecraft there are many more recipe serializers, and
        // dimension types come from data packs.
        Registry<RecipeSerializer<?>> serializers = BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER);
        Registry.register(serializers, Identifier.withDefaultNamespace("crafting_shaped"), ShapedRecipe.SERIALIZER);
        Registry.register(serializers, Identifier.withDefaultNamespace("crafting_shapeless"), ShapelessRecipe.SERIALIZER);
        Registry<DimensionType> types = BuiltInRegistries.registry(Registries.DIMENSION_TYPE);
        Registry.register(types, Identifier.withDefaultNamespace("overworld"), new DimensionType(-64, 384));
        Registry.register(types, Identifier.withDefaultNamespace("the_nether"), new DimensionType(0, 256));
        Registry.register(types, Identifier.withDefaultNamespace("the_end"), new DimensionType(0, 256));
    }
}
