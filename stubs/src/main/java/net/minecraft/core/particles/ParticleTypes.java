// Stand-in for Minecraft's ParticleTypes (no registry serves it): the vanilla particles the mod sends.
package net.minecraft.core.particles;

/**
 * Unlike Minecraft's ParticleTypes, these instances are not registered in the particle type
 * registry.
 */
public final class ParticleTypes {
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType(false);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType(false);

    private ParticleTypes() {}
}
