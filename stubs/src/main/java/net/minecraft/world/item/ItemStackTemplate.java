// Stand-in for Minecraft's ItemStackTemplate (no registry serves it); written from the mod's calls.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public ItemStack create() { return new ItemStack(item, count); }
}
