// Stand-in for Minecraft's MobEffectInstance (no registry serves it); written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * The six-argument constructor drops ambient, visible and showIcon, which Minecraft's instance
 * keeps.
 */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int amplifier;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this(effect, duration, amplifier); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean tick() { return --duration > 0; }
}
