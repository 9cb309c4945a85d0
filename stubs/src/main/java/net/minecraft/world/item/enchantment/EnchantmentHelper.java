// Stand-in for Minecraft's EnchantmentHelper (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /**
     * Only Protection counts; the game adds fire, blast, projectile and fall protection per
     * source.
     */
    public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) {
        float total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!slot.isArmor()) continue;
            ItemEnchantments e = entity.getItemBySlot(slot).getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            for (var h : e.keySet()) if (h.is(Enchantments.PROTECTION)) total += e.getLevel(h);
        }
        return total;
    }
}
