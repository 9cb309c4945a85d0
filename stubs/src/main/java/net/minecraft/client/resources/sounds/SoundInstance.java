// Stand-in for Minecraft's SoundInstance (no registry serves it); written from the mod's calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
