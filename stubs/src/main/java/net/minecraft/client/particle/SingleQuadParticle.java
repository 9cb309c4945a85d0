// Stand-in for Minecraft's SingleQuadParticle (no registry serves it); written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    public void setSpriteFromAge(SpriteSet sprites) {
        sprite = sprites.get(age, lifetime);
    }

    public enum Layer {
        TRANSLUCENT
    }
}
