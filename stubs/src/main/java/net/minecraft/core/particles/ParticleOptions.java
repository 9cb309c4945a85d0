// Stand-in for Minecraft's ParticleOptions (no registry serves it).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
