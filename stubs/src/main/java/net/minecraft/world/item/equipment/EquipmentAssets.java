// Stand-in for Minecraft's EquipmentAssets (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class EquipmentAssets {
    public static final ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));
    public static final ResourceKey<EquipmentAsset> NETHERITE = ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace("netherite"));

    private EquipmentAssets() {}
}
