// Stand-in for Minecraft's InsideBlockEffectApplier (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
