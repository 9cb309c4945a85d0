// Stand-in for Minecraft's AttributeInstance (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public void setBaseValue(double value) { baseValue = value; }
    /**
     * Returns the base value only; Minecraft also applies modifiers.
     */
    public double getValue() { return baseValue; }
}
