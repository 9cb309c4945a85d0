// Stand-in for Minecraft's BuiltInRegistries (no registry serves it): one registry per key, made on first use.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<Item> ITEM = registry(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = registry(Registries.MENU);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = registry(Registries.PARTICLE_TYPE);

    private BuiltInRegistries() {}

    /**
     * Any key gets an empty, unfrozen MappedRegistry on first lookup; Minecraft fills its built-in
     * registries with vanilla entries at bootstrap, then freezes them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry((ResourceKey) k));
    }
}
