package com.weldatra.engineering.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * Tinted spark drifting out of an open creative door; it keeps the speed it was spawned with and
 * fades out over its life.
 */
public final class CreativePortalParticle extends SingleQuadParticle {
    private final SpriteSet sprites;

    private CreativePortalParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet sprites,
            float red,
            float green,
            float blue,
            RandomSource random) {
        // The first sprite is only a placeholder until setSpriteFromAge picks one by age.
        super(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites.first());
        this.sprites = sprites;
        // The base constructor jitters the speed; the door already chose it, so it is set back.
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        // Without physics the spark passes through blocks instead of stopping against them.
        this.hasPhysics = false;
        // Lifetime is 20 to 31 ticks.
        this.lifetime = 20 + random.nextInt(12);
        this.setColor(red, green, blue);
        this.setSpriteFromAge(sprites);
    }

    @Override
    protected Layer getLayer() {
        // The translucent layer is needed for the fading alpha below to show.
        return Layer.TRANSLUCENT;
    }

    @Override
    public void tick() {
        super.tick();
        this.setSpriteFromAge(this.sprites);
        // Fades linearly: with a lifetime of 20 at age 10, alpha is 0.5, and it reaches 0 as age
        // reaches the lifetime.
        this.alpha = 1.0F - (float) this.age / this.lifetime;
    }

    /** One provider per particle type; the three floats are that type's tint. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final float red;
        private final float green;
        private final float blue;

        /**
         * The tint is fixed per provider, so every particle of one type gets the same colour.
         */
        public Provider(SpriteSet sprites, float red, float green, float blue) {
            this.sprites = sprites;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed,
                RandomSource random) {
            return new CreativePortalParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.red, this.green, this.blue, random);
        }
    }
}
