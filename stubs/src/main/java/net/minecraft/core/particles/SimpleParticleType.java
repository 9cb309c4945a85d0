// Stand-in for Minecraft's SimpleParticleType (no registry serves it): a particle type without options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

}
