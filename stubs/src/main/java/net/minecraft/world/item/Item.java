// Stand-in for Minecraft's Item (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> components;
    private final Map<DataComponentType<?>, Function<HolderLookup.Provider, ?>> delayed;
    private @Nullable Map<DataComponentType<?>, Object> resolved;
    private final @Nullable ItemStackTemplate craftingRemainder;
    final String descriptionPrefix;
    final int maxStackSize, maxDamage;

    /**
     * Properties.id is never read, so no setId is needed; Minecraft's Item throws without it.
     */
    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
        this.delayed = Map.copyOf(properties.delayed);
        this.craftingRemainder = properties.craftingRemainder;
        this.descriptionPrefix = properties.descriptionPrefix;
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    public synchronized Map<DataComponentType<?>, Object> components() {
        if (resolved == null) {
            Map<DataComponentType<?>, Object> all = new LinkedHashMap<>(components);
            HolderLookup.Provider registries = new HolderLookup.Provider() {
                @SuppressWarnings("unchecked")
                @Override public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return Optional.of(BuiltInRegistries.registry(key));
                }
            };
            delayed.forEach((type, f) -> all.put(type, f.apply(registries)));
            resolved = Map.copyOf(all);
        }
        return resolved;
    }
    @Override public Item asItem() { return this; }
    public Holder.Reference<Item> builtInRegistryHolder() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return BuiltInRegistries.ITEM.get(id).orElseGet(() -> new Holder.Reference<>(ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, id), this));
    }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public @Nullable ItemStackTemplate getCraftingRemainder() { return craftingRemainder; }
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return descriptionPrefix + "." + (id == null ? "unregistered" : id.getNamespace() + "." + id.getPath());
    }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    /**
     * Always PASS; Minecraft's Item.use starts consuming consumables and swaps equippable items
     * into their slot.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {}
    public void onCraftedBy(ItemStack stack, Player player) {}
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) { return false; }
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    /**
     * Not clamped to 0..13 as in Minecraft.
     */
    public int getBarWidth(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage()); }
    /**
     * Fixed green; Minecraft shades the bar from green toward red as damage grows.
     */
    public int getBarColor(ItemStack stack) { return 0x00FF00; }

    @Override public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.@Nullable Provider registries();
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        final Map<DataComponentType<?>, Function<HolderLookup.Provider, ?>> delayed = new LinkedHashMap<>();
        @Nullable ItemStackTemplate craftingRemainder;
        String descriptionPrefix = "item";
        int maxStackSize = 64, maxDamage;
        public @Nullable ResourceKey<Item> id;

        public <T> Properties delayedComponent(DataComponentType<T> type, Function<HolderLookup.Provider, T> value) {
            delayed.put(type, value);
            return this;
        }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        /**
         * Stored as a field; Minecraft's Properties sets a max stack size component instead.
         */
        public Properties stacksTo(int max) { maxStackSize = max; return this; }
        public Properties durability(int max) { maxDamage = max; return stacksTo(1); }
        /**
         * Ignored here; Minecraft's Properties adds a damage resistance component.
         */
        public Properties fireResistant() { return this; }
        public Properties useBlockDescriptionPrefix() { descriptionPrefix = "block"; return this; }
        public Properties craftRemainder(Item item) { craftingRemainder = new ItemStackTemplate(item, 1); return this; }
        /**
         * Uses only the durability; Minecraft's Properties also adds attack modifiers, a tool
         * component and repair rules.
         */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) { return durability(material.durability()); }
        /**
         * Only equippable and durability; Minecraft also adds armor attribute modifiers and repair
         * rules.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            component(DataComponents.EQUIPPABLE, new Equippable(type.getSlot(), material.assetId()));
            return durability(type.getDurability(material.durability()));
        }
    }
}
