// Stand-in for Minecraft's CreativeModeTab (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    /**
     * Title, icon and generator are stored but never read or called; Minecraft's tab exposes them
     * and builds its item list from the generator.
     */
    private CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder() { return new Builder(); }


    public enum TabVisibility { PARENT_AND_SEARCH_TABS }

    public interface ItemDisplayParameters {}

    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
