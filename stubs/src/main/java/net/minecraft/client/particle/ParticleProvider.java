// Stand-in for Minecraft's ParticleProvider (no registry serves it); written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    @Nullable Particle createParticle(T type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed, RandomSource random);
}
