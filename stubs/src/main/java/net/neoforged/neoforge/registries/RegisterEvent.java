// Stand-in for the loader's registry event (fired once per registry); written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public final class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        this.key = key;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }


    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> registryKey, Identifier id, Supplier<? extends T> value) {
        if (!key.equals(registryKey)) {
            return null;
        }
        // The value is returned so holders can bind to it; the loader's register returns nothing.
        T registered = Registry.register((Registry<T>) registry, id, value.get());
        if (registered instanceof BlockItem blockItem) {
            blockItem.registerBlocks(Item.BY_BLOCK, blockItem);
        }
        return registered;
    }
}
