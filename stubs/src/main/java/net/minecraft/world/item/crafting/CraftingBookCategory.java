// Stand-in for Minecraft's CraftingBookCategory (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory { BUILDING, REDSTONE, EQUIPMENT, MISC }
