// Stand-in for Minecraft's RecipeDisplay (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();
}
