// Stand-in for Minecraft's EquipmentAsset (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {}
