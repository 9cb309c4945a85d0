// Stand-in for Minecraft's ItemEnchantments (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = levels; }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }
    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) { levels = new LinkedHashMap<>(from.levels); }

        /**
         * Levels are kept as given; the game caps them at 255 here and in upgrade.
         */
        public void set(Holder<Enchantment> enchantment, int level) { if (level <= 0) levels.remove(enchantment); else levels.put(enchantment, level); }
        public void upgrade(Holder<Enchantment> enchantment, int level) { if (level > 0) levels.merge(enchantment, level, Math::max); }
        public ItemEnchantments toImmutable() { return levels.isEmpty() ? EMPTY : new ItemEnchantments(Map.copyOf(levels)); }
    }
}
