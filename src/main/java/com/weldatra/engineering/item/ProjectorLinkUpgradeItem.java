/*
 * Adds nothing to Item; it only passes its properties to the base constructor.
 */
package com.weldatra.engineering.item;

import net.minecraft.world.item.Item;

public final class ProjectorLinkUpgradeItem extends Item {
    public ProjectorLinkUpgradeItem(Properties properties) {
        super(properties);
    }
}
