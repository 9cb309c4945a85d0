// Stand-in for Minecraft's HolderLookup (no registry serves it); written from the mod's calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        /**
         * Casts to Registry, unlike Minecraft; lookups that aren't registries throw
         * ClassCastException.
         */
        @SuppressWarnings("unchecked")
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return (Registry<T>) lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
        }
        default <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            return this.<T>lookupOrThrow(ResourceKey.<T>createRegistryKey(key.registry())).getOrThrow(key);
        }
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
