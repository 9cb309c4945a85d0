// Stand-in for Minecraft's ItemStack (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /**
     * Keeps only id, count and custom data without a count range check; Minecraft's codec keeps
     * every component.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.getItem())),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            CustomData.CODEC.optionalFieldOf("custom_data", CustomData.EMPTY).forGetter(s -> s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY))
    ).apply(i, ItemStack::decoded));
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(com.mojang.serialization.DynamicOps<T> ops, ItemStack s) {
            return s.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encodeStart(ops, s);
        }
    }, new Codec.Decoder<>() {
        @Override public <T> DataResult<ItemStack> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            // Any parse failure becomes EMPTY; Minecraft's optional codec reports the error.
            return DataResult.success(CODEC.parse(ops, input).result().orElse(EMPTY));
        }
    });
    /**
     * Sends only count, item id and custom data; Minecraft writes the item as a registry holder
     * with its full component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.getValue(buf.readIdentifier());
            return decoded(BuiltInRegistries.ITEM.getKey(item), count, CustomData.of(buf.readNbt()));
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack s) {
            buf.writeVarInt(s.isEmpty() ? 0 : s.count);
            if (s.isEmpty()) return;
            buf.writeIdentifier(BuiltInRegistries.ITEM.getKey(s.item));
            buf.writeNbt(s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
        }
    };

    private final @Nullable Item item;
    private int count;
    /**
     * Damage is a field, not the damage component Minecraft uses, so component lookups do not see
     * it.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new HashMap<>(this.item == null ? Map.of() : this.item.components());
    }

    private static ItemStack decoded(Identifier id, int count, CustomData data) {
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        if (!data.isEmpty()) s.set(DataComponents.CUSTOM_DATA, data);
        return s;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components) && a.damage == b.damage);
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return TagLoader.contains(tag, BuiltInRegistries.ITEM.getKey(getItem())); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public void limitSize(int max) { if (!isEmpty() && count > max) count = max; }
    /**
     * Always shrinks; Minecraft skips the shrink for a user with infinite materials, such as a
     * creative player.
     */
    public void consume(int n, @Nullable LivingEntity user) { shrink(n); }
    public int getMaxStackSize() { return isEmpty() ? 64 : item.maxStackSize; }
    /**
     * Minecraft treats an undamaged damageable item as stackable when its max size allows; this
     * stub never does.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * Ignores the unbreakable component Minecraft checks here.
     */
    public boolean isDamageableItem() { return !isEmpty() && item.maxDamage > 0; }
    public int getMaxDamage() { return isEmpty() ? 0 : item.maxDamage; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public boolean isEnchanted() { return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty(); }
    /**
     * Always true; Minecraft checks the item's required feature flags.
     */
    public boolean isItemEnabled(FeatureFlagSet flags) { return true; }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.components.clear();
        out.components.putAll(components);
        out.damage = damage;
        return out;
    }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v == null ? fallback : v; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) { return value == null ? (T) components.remove(type) : (T) components.put(type, value); }
    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity owner, net.minecraft.world.entity.@Nullable EquipmentSlot slot) {
        if (!isEmpty() && level instanceof net.minecraft.server.level.ServerLevel server) item.inventoryTick(this, server, owner, slot);
    }
    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
