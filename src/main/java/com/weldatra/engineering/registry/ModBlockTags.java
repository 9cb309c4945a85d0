/*
 * Defines the block tag key etg_engineering:dimension_updater_growth_targets; the key only names
 * the tag, and its members come from tag data loaded at runtime.
 */
package com.weldatra.engineering.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModBlockTags {
    public static final TagKey<Block> DIMENSION_UPDATER_GROWTH_TARGETS = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("etg_engineering", "dimension_updater_growth_targets")
    );

    private ModBlockTags() {
    }
}
