// Stand-in for Minecraft's SoundSource (no registry serves it).
package net.minecraft.sounds;

/**
 * Holds only two of Minecraft's sound categories.
 */
public enum SoundSource {
    BLOCKS, PLAYERS
}
