// Stand-in for Minecraft's RegistryAccess (no registry serves it): every registry known to this process.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    @Override
    @SuppressWarnings("unchecked")
    default <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) BuiltInRegistries.registry(key));
    }
}
