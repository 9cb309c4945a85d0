// Stand-in for Minecraft's RecipeBookType (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

public enum RecipeBookType { CRAFTING }
