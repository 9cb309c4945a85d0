// Stand-in for Minecraft's SoundType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

/**
 * No sound events, unlike Minecraft.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);

    public final float volume, pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
