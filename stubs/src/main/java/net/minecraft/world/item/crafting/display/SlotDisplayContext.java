// Stand-in for Minecraft's SlotDisplayContext (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
    private SlotDisplayContext() {}

    /**
     * Always empty here. Minecraft's fills in fuel values and registries.
     */
    public static ContextMap fromLevel(Level level) { return new ContextMap(java.util.Map.of()); }
}
