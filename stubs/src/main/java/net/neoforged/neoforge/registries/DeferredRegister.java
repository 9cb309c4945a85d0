// Stand-in for the loader's deferred register: fills its registry when the registry event fires.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        DeferredHolder<T, I> holder = createHolder(registryKey, Identifier.fromNamespaceAndPath(namespace, name));
        // Names reused or added after the registry event are accepted here; the loader's register
        // throws in both cases.
        entries.put(holder, supplier);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return DeferredHolder.create(registryKey, id);
    }

    public void register(IEventBus bus) {
        // Calling this twice adds a second listener here; the loader's register throws on a second
        // call.
        bus.addListener(EventPriority.NORMAL, RegisterEvent.class, this::addEntries);
    }


    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        entries.forEach((holder, supplier) -> holder.bind(event.register(registryKey, holder.getId(), supplier)));
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(Registries.BLOCK, namespace); }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.register(name, supplier);
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> key, Identifier id) {
            return new DeferredBlock<>(ResourceKey.create(key, id));
        }

        // Raw result: callers keep it in a var (captured type) and return it as their own DeferredBlock<B>.
        @SuppressWarnings("rawtypes")
        public <B extends Block> DeferredBlock registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                                                             Supplier<BlockBehaviour.Properties> properties) {
            ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(getNamespace(), name));
            return register(name, () -> factory.apply(properties.get().setId(key)));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) { super(Registries.ITEM, namespace); }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.register(name, supplier);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key, Identifier id) {
            return new DeferredItem<>(ResourceKey.create(key, id));
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(getNamespace(), name));
            return register(name, () -> factory.apply(new Item.Properties().setId(key)));
        }

        public DeferredItem<Item> registerSimpleItem(String name) { return registerItem(name, Item::new); }

        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ?> block) {
            return registerItem(block.getId().getPath(), properties -> new BlockItem(block.get(), properties.useBlockDescriptionPrefix()));
        }
    }

    public String getNamespace() { return namespace; }
}
