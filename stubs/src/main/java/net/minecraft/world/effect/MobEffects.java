// Stand-in for Minecraft's MobEffects (no registry serves it); written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = Holder.direct(new MobEffect("absorption"));
    public static final Holder<MobEffect> NIGHT_VISION = Holder.direct(new MobEffect("night_vision"));
    public static final Holder<MobEffect> WATER_BREATHING = Holder.direct(new MobEffect("water_breathing"));

    private MobEffects() {}
}
