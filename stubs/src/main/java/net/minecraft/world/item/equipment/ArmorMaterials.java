// Stand-in for Minecraft's ArmorMaterials (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.equipment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public final class ArmorMaterials {
    /**
     * Repair tag is null here; Minecraft's names a netherite repair tag.
     */
    public static final ArmorMaterial NETHERITE = new ArmorMaterial(37,
            Map.of(ArmorType.BOOTS, 3, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 8, ArmorType.HELMET, 3, ArmorType.BODY, 11),
            15, Holder.direct(SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.withDefaultNamespace("item.armor.equip_netherite"))), 3.0F, 0.1F, null, EquipmentAssets.NETHERITE);

    private ArmorMaterials() {}
}
