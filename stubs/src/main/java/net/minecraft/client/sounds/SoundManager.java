// Stand-in for Minecraft's SoundManager (no registry serves it); written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /**
     * Plays nothing, unlike Minecraft's SoundManager.
     */
    public void play(SoundInstance sound) {
    }
}
