// Stand-in for Minecraft's EquipmentClientInfo (no registry serves it); written from the mod's calls.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
    public enum LayerType {
        HUMANOID, HUMANOID_BABY, HUMANOID_LEGGINGS
    }
}
