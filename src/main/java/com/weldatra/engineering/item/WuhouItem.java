/*
 * Plain item whose only setting is a stack size of one.
 */
package com.weldatra.engineering.item;

import net.minecraft.world.item.Item;

public final class WuhouItem extends Item {
    public WuhouItem(final Properties properties) {
        super(properties.stacksTo(1));
    }
}
