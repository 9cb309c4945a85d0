/*
 * Declares two creative inventory tabs in a deferred register under the etg_engineering namespace;
 * the tabs exist only once that register is attached to the mod event bus. Each tab reads its
 * entries through ModItems and ModBlocks holders, and get() is only called inside the icon and
 * displayItems lambdas, so lookup waits until the game builds the tab, after those registries are
 * filled. The main tab mixes fixed single entries with whole groups expanded from shared lists,
 * while the prototypes tab shows only the candidate block list.
 */
package com.weldatra.engineering.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * Every tab registered here gets the etg_engineering namespace, so the ids become
     * etg_engineering:main and etg_engineering:prototypes.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "etg_engineering");

    /**
     * The title is a translation key resolved by the language files, and the icon supplier builds
     * a fresh stack each time it is asked.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.etg_engineering.main"))
            .icon(() -> new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()))
            .displayItems((parameters, output) -> {
                // Entries appear in the tab in the exact order of these accept calls. Vanilla's
                // display builder throws if the same stack is added twice, so an item listed
                // singly here must not also be in one of the expanded lists.
                output.accept(ModItems.PROJECTION_BLUEPRINT.get());
                output.accept(ModItems.BLUEPRINT_PEN.get());
                output.accept(ModItems.MIGRATION_PEN.get());
                output.accept(ModItems.RAW_PRISM_SHARD.get());
                output.accept(ModItems.RESONANT_WAFER.get());
                output.accept(ModItems.CRYSTAL_CORE_FRAME.get());
                output.accept(ModItems.RESONANT_FILAMENT.get());
                output.accept(ModItems.STATION_LOGIC_PLATE.get());
                output.accept(ModItems.ENERGY_WORKBENCH_CONVERTER.get());
                // Expands each shared list in its declared order: twelve foundation materials,
                // then four advanced ones. SECONDARY_CRYSTAL is declared among the materials but
                // is in neither list, so it is added on its own just after.
                ModItems.FOUNDATION_MATERIALS.forEach(item -> output.accept(item.get()));
                ModItems.ADVANCED_INTERMEDIATE_MATERIALS.forEach(item -> output.accept(item.get()));
                output.accept(ModItems.SECONDARY_CRYSTAL.get());
                output.accept(ModItems.LOGISTICS_NETWORK_MANAGER.get());
                output.accept(ModItems.WIRELESS_STORAGE_TERMINAL.get());
                output.accept(ModItems.PROCESSING_BLUEPRINT.get());
                output.accept(ModItems.SYNTHESIS_PLUGIN.get());
                output.accept(ModItems.PROJECTOR_SPEED_UPGRADE.get());
                output.accept(ModItems.PROJECTOR_RANGE_UPGRADE.get());
                output.accept(ModItems.PROJECTOR_NO_COST_UPGRADE.get());
                output.accept(ModItems.PROJECTOR_LINK_UPGRADE.get());
                output.accept(ModItems.CAPACITY_UPGRADE.get());
                output.accept(ModItems.POINTER.get());
                output.accept(ModItems.TELEPORT_STONE.get());
                output.accept(ModItems.LIMITED_PARALLEL_SPACE_GUN.get());
                // Each entry of ModBlocks.FOUNDATION_BLOCKS is added in list order, between the
                // items and the single machine blocks.
                ModBlocks.FOUNDATION_BLOCKS.forEach(block -> output.accept(block.get()));
                output.accept(ModBlocks.COLLECTOR_PRISM.get());
                output.accept(ModBlocks.ETG_CRYSTAL_CORE.get());
                output.accept(ModBlocks.AREA_PROJECTOR.get());
                output.accept(ModBlocks.PROJECTION_ANCHOR.get());
                output.accept(ModBlocks.PROJECTION_BLUEPRINT_LIBRARY.get());
                output.accept(ModBlocks.MATTER_UPDATER_CORE.get());
                output.accept(ModBlocks.COMPREHENSIVE_STATION_CORE.get());
                output.accept(ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
                output.accept(ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());
                output.accept(ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get());
                output.accept(ModBlocks.COMPREHENSIVE_IO_PORT.get());
                output.accept(ModBlocks.LOGISTICS_INPUT_INTERFACE.get());
                output.accept(ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get());
                output.accept(ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
                output.accept(ModBlocks.LOGISTICS_STORAGE_CORE.get());
                output.accept(ModBlocks.LOGISTICS_STORAGE_CASING.get());
                output.accept(ModBlocks.TELEPORT_BASE.get());
                output.accept(ModBlocks.TELEPORT_ANCHOR.get());
                // Every door in ModBlocks.CREATIVE_DOORS is added here, in the list's own order,
                // before the dimension blocks.
                ModBlocks.CREATIVE_DOORS.forEach(door -> output.accept(door.get()));
                output.accept(ModBlocks.DIMENSION_UPDATER_CORE.get());
                output.accept(ModBlocks.DIMENSION_FRAME.get());
                output.accept(ModBlocks.DIMENSION_AGRICULTURE_MODULE.get());
                output.accept(ModBlocks.HIGH_DIMENSIONAL_BRICK.get());
                output.accept(ModBlocks.REFRACTIVE_GLASS.get());
                output.accept(ModBlocks.PHASE_PLATE_BLOCK.get());
                output.accept(ModBlocks.RESONANT_LAMP.get());
            })
            .build());

    /**
     * A second tab whose whole contents come from ModBlocks.CANDIDATE_BLOCKS, so adding a block to
     * that list is enough to show it here.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PROTOTYPES = CREATIVE_MODE_TABS.register("prototypes", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.etg_engineering.prototypes"))
            .icon(() -> new ItemStack(ModBlocks.CANDIDATE_A_CLAUSE_SOCKET.get()))
            .displayItems((parameters, output) -> ModBlocks.CANDIDATE_BLOCKS.forEach(block -> output.accept(block.get())))
            .build());

    /**
     * Private and empty because the class only holds static registration fields.
     */
    private ModCreativeTabs() {
    }
}
