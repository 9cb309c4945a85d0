// Stand-in for Minecraft's BowItem (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) { super(properties); }

    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) { return 72000; }
}
