// Stand-in for Minecraft's Equippable (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.equipment;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, ResourceKey<EquipmentAsset> assetId) {}
