// Stand-in for Minecraft's Attributes (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("max_health", 20.0));
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("armor", 0.0));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute("armor_toughness", 0.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute("knockback_resistance", 0.0));

    private Attributes() {}
}
