/*
 * Lists the built-in matter updater outputs with their ETG costs, looked up by position in
 * BUILT_INS.
 */
package com.weldatra.engineering.machine;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MatterUpdaterTargets {
    public static final List<MatterUpdaterTarget> BUILT_INS = List.of(
            target("coal", new ItemStack(Items.COAL), 2),
            target("raw_copper", new ItemStack(Items.RAW_COPPER), 2),
            target("raw_iron", new ItemStack(Items.RAW_IRON), 3),
            target("raw_gold", new ItemStack(Items.RAW_GOLD), 4),
            target("redstone", new ItemStack(Items.REDSTONE), 2),
            target("lapis_lazuli", new ItemStack(Items.LAPIS_LAZULI), 3),
            target("nether_quartz", new ItemStack(Items.QUARTZ), 3),
            target("diamond", new ItemStack(Items.DIAMOND), 12),
            target("emerald", new ItemStack(Items.EMERALD), 12),
            target("ancient_debris", new ItemStack(Items.ANCIENT_DEBRIS), 64)
    );

    private MatterUpdaterTargets() {
    }

    /**
     * Out-of-range indices fall back to the first entry, coal, instead of throwing. With ten
     * entries, both -1 and 10 give coal.
     */
    public static MatterUpdaterTarget byIndex(int index) {
        if (index < 0 || index >= BUILT_INS.size()) {
            return BUILT_INS.get(0);
        }
        return BUILT_INS.get(index);
    }

    /**
     * Uses the same range rule as byIndex, so byIndex(normalizeIndex(i)) is the entry byIndex(i)
     * returns. For example, 7 stays 7 (diamond) and 12 becomes 0.
     */
    public static int normalizeIndex(int index) {
        if (index >= 0 && index < BUILT_INS.size()) {
            return index;
        }
        return 0;
    }

    private static MatterUpdaterTarget target(String id, ItemStack output, int etgCost) {
        return new MatterUpdaterTarget(id, output, etgCost);
    }
}
