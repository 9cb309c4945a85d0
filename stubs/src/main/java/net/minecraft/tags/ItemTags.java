// Stand-in for Minecraft's ItemTags (no registry serves it): the item tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> HEAD_ARMOR = bind("head_armor");
    public static final TagKey<Item> CHEST_ARMOR = bind("chest_armor");
    public static final TagKey<Item> LEG_ARMOR = bind("leg_armor");
    public static final TagKey<Item> FOOT_ARMOR = bind("foot_armor");

    private ItemTags() {}

    private static TagKey<Item> bind(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }
}
