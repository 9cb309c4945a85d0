// Stand-in for Minecraft's SimpleSoundInstance (no registry serves it); written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }
}
