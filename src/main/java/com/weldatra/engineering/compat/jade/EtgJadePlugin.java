/*
 * Client-side Jade plugin that can replace the name line in the tooltip of a multiblock's core, or
 * of a block in a complete multiblock, with that structure's name. registerClient adds three
 * config toggles, all on by default, and attaches three providers to every block. When its toggle
 * is on and the looked-at block belongs to its structure, each provider swaps Jade's object-name
 * line for a translated structure name. If there is no name line to replace, it inserts one at the
 * top under the same id. The providers differ only in the structure check and the translation key
 * they use.
 */
package com.weldatra.engineering.compat.jade;

import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.DimensionUpdaterStructure;
import com.weldatra.engineering.machine.MatterUpdaterStructure;
import com.weldatra.engineering.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade 显示：核心方块及完整多方块结构的外壳方块显示结构名称，替换原本的方块名。
 */
@WailaPlugin
public final class EtgJadePlugin implements IWailaPlugin {

    /**
     * Each identifier is both a config key and a provider uid, because getUid returns the same
     * value that registerClient passed to addConfig, so config.get(this) reads that provider's own
     * toggle.
     */
    private static final Identifier MATTER_UPDATER_STRUCTURE = Identifier.fromNamespaceAndPath("etg_engineering", "matter_updater_structure_name");
    private static final Identifier DIMENSION_UPDATER_STRUCTURE = Identifier.fromNamespaceAndPath("etg_engineering", "dimension_updater_structure_name");
    private static final Identifier COMPREHENSIVE_STATION_STRUCTURE = Identifier.fromNamespaceAndPath("etg_engineering", "comprehensive_station_structure_name");

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.addConfig(MATTER_UPDATER_STRUCTURE, true);
        registration.addConfig(DIMENSION_UPDATER_STRUCTURE, true);
        registration.addConfig(COMPREHENSIVE_STATION_STRUCTURE, true);
        // Registering against Block.class offers every block to each provider, so appendTooltip
        // must do all the filtering itself.
        registration.registerBlockComponent(MatterUpdaterStructureNameProvider.INSTANCE, Block.class);
        registration.registerBlockComponent(DimensionUpdaterStructureNameProvider.INSTANCE, Block.class);
        registration.registerBlockComponent(ComprehensiveStationStructureNameProvider.INSTANCE, Block.class);
    }

    private enum ComprehensiveStationStructureNameProvider implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // The cheap config check runs first, so a disabled toggle skips the world lookup in
            // the structure check.
            if (!config.get(this) || !isComprehensiveStationStructure(accessor)) return;
            Component name = Component.translatable("container.etg_engineering.comprehensive_station");
            // replace returns false when no line carries the core-name id; the name is then added
            // at index 0 under that id so it still appears first.
            if (!tooltip.replace(JadeIds.CORE_OBJECT_NAME, name)) {
                tooltip.add(0, name, JadeIds.CORE_OBJECT_NAME);
            }
        }

        @Override
        public Identifier getUid() {
            return COMPREHENSIVE_STATION_STRUCTURE;
        }
    }

    private enum DimensionUpdaterStructureNameProvider implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // Same pattern as the other providers, except the check uses the boundary-block lookup
            // and the name comes from the core block's translation key.
            if (!config.get(this) || !isDimensionUpdaterStructure(accessor)) return;
            Component name = Component.translatable("block.etg_engineering.dimension_updater_core");
            if (!tooltip.replace(JadeIds.CORE_OBJECT_NAME, name)) {
                tooltip.add(0, name, JadeIds.CORE_OBJECT_NAME);
            }
        }

        @Override
        public Identifier getUid() {
            return DIMENSION_UPDATER_STRUCTURE;
        }
    }

    private enum MatterUpdaterStructureNameProvider implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            if (!config.get(this) || !isMatterUpdaterStructure(accessor)) return;
            Component name = Component.translatable("container.etg_engineering.matter_updater");
            if (!tooltip.replace(JadeIds.CORE_OBJECT_NAME, name)) {
                tooltip.add(0, name, JadeIds.CORE_OBJECT_NAME);
            }
        }

        @Override
        public Identifier getUid() {
            return MATTER_UPDATER_STRUCTURE;
        }
    }

    /**
     * The core block matches on its state alone; any other block matches only when the shell
     * lookup from its position returns a non-null core position.
     */
    private static boolean isMatterUpdaterStructure(BlockAccessor accessor) {
        if (accessor.getBlockState().is(ModBlocks.MATTER_UPDATER_CORE.get())) {
            return true;
        }
        BlockPos corePos = MatterUpdaterStructure.completeCoreForShellBlock(accessor.getLevel(), accessor.getPosition());
        return corePos != null;
    }

    private static boolean isDimensionUpdaterStructure(BlockAccessor accessor) {
        if (accessor.getBlockState().is(ModBlocks.DIMENSION_UPDATER_CORE.get())) {
            return true;
        }
        // This structure resolves its core through boundary blocks, not shell blocks, but a
        // non-null result still means a match.
        BlockPos corePos = DimensionUpdaterStructure.completeCoreForBoundaryBlock(accessor.getLevel(), accessor.getPosition());
        return corePos != null;
    }

    private static boolean isComprehensiveStationStructure(BlockAccessor accessor) {
        if (accessor.getBlockState().is(ModBlocks.COMPREHENSIVE_STATION_CORE.get())) {
            return true;
        }
        BlockPos corePos = ComprehensiveStationStructure.completeCoreForShellBlock(accessor.getLevel(), accessor.getPosition());
        return corePos != null;
    }
}
