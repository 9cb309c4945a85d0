// Stand-in for Minecraft's DamageType (no registry serves it); written from the mod's calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}
