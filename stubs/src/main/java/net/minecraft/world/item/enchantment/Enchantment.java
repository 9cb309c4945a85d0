// Stand-in for Minecraft's Enchantment (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.enchantment;

public record Enchantment(String name) {}
