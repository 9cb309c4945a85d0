// Stand-in for the loader's registry holder; resolves once its register has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, Identifier id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    @SuppressWarnings("unchecked")
    void bind(Object registered) { value = (T) registered; }

    @Override
    public T get() {
        // Only DeferredRegister-bound values resolve here; the loader's holder looks its key up in
        // the registry.
        if (value == null) {
            throw new IllegalStateException("Registry object not present: " + key.identifier());
        }
        return value;
    }

    public boolean isBound() { return value != null; }

    public Identifier getId() { return key.identifier(); }
}
