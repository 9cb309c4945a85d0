/*
 * Appends gray, translatable tooltip lines to this mod's items and block items when an
 * ItemTooltipEvent fires. onItemTooltip walks one long if/else chain that mostly compares the
 * stack's item by identity, so each stack matches at most one branch and the first matching test
 * wins; a stack that matches none gets nothing. Most branches add fixed keys, and some pass
 * literal numbers as format arguments. Items that carry state read it from the stack through
 * static helpers on their item classes, and add extra lines only when that data is present. Every
 * line goes through add, which builds the component and appends it to the event's own list.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.block.CreativeDoorBlock;
import com.weldatra.engineering.item.BlueprintPenItem;
import com.weldatra.engineering.item.CreativeDoorItemData;
import com.weldatra.engineering.item.CrystalCoreItemData;
import com.weldatra.engineering.item.DraupnirItem;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.item.WirelessStorageTerminalItem;
import com.weldatra.engineering.projection.BlueprintPenSelection;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.CreativeRoomFeature;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class EtgTooltipEvents {
    /**
     * Private because the class has only static members and is never instantiated.
     */
    private EtgTooltipEvents() {}

    /**
     * Reads the stack and the live tooltip list from the event and changes that list in place;
     * nothing is returned. The order of tests matters: the group checks (foundation, advanced
     * intermediate, casing) and the two type-based checks (NasumiItem, CreativeDoorBlock) sit
     * among the identity checks, so an item matched by an earlier branch never reaches a later one
     * it also fits.
     */
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> tooltip = event.getToolTip();
        // Each registry entry is resolved with get() at tooltip time and compared with the stack's
        // item.
        if (is(stack, ModItems.RAW_PRISM_SHARD.get())) {
            add(tooltip, "tooltip.etg_engineering.raw_prism_shard");
        } else if (is(stack, ModItems.RESONANT_WAFER.get())) {
            add(tooltip, "tooltip.etg_engineering.resonant_wafer");
        } else if (is(stack, ModItems.CRYSTAL_CORE_FRAME.get())) {
            add(tooltip, "tooltip.etg_engineering.crystal_core_frame");
        } else if (is(stack, ModItems.RESONANT_FILAMENT.get())) {
            add(tooltip, "tooltip.etg_engineering.resonant_filament");
        } else if (is(stack, ModItems.STATION_LOGIC_PLATE.get())) {
            add(tooltip, "tooltip.etg_engineering.station_logic_plate");
        } else if (is(stack, ModItems.ENERGY_WORKBENCH_CONVERTER.get())) {
            add(tooltip, "tooltip.etg_engineering.energy_workbench_converter");
        } else if (is(stack, ModItems.SECONDARY_CRYSTAL.get())) {
            // The stored amount comes from the stack, but the second argument is a fixed literal,
            // so the shown limit does not follow any change to a limit defined elsewhere.
            add(tooltip, "tooltip.etg_engineering.secondary_crystal.energy", SecondaryCrystalItem.storedEtg(stack), 2000);
            add(tooltip, "tooltip.etg_engineering.secondary_crystal.collect");
            add(tooltip, "tooltip.etg_engineering.secondary_crystal.transfer");
        } else if (isFoundationMaterial(stack)) {
            add(tooltip, "tooltip.etg_engineering.foundation_material");
        } else if (isAdvancedIntermediateMaterial(stack)) {
            add(tooltip, "tooltip.etg_engineering.advanced_intermediate_material");
        } else if (isMachineCasing(stack)) {
            add(tooltip, "tooltip.etg_engineering.machine_casing");
        } else if (is(stack, ModItems.LOGISTICS_BINDER.get())) {
            add(tooltip, "tooltip.etg_engineering.logistics_binder");
        } else if (is(stack, ModItems.LOGISTICS_NETWORK_MANAGER.get())) {
            add(tooltip, "tooltip.etg_engineering.logistics_network_manager");
        } else if (is(stack, ModItems.WIRELESS_STORAGE_TERMINAL.get())) {
            add(tooltip, "tooltip.etg_engineering.wireless_storage_terminal");
            // terminalId is an Optional read from the stack, so exactly one of the bound and
            // unbound lines appears. When it is present, only the first eight characters of its
            // string form are shown, and substring throws if that string is shorter than eight.
            WirelessStorageTerminalItem
                    .terminalId(stack)
                    .ifPresentOrElse(
                            terminalId ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.wireless_storage_terminal.bound",
                                            terminalId.toString().substring(0, 8)),
                            () -> add(tooltip, "tooltip.etg_engineering.wireless_storage_terminal.unbound"));
        } else if (is(stack, ModItems.BLUEPRINT_PEN.get())) {
            add(tooltip, "tooltip.etg_engineering.blueprint_pen");
            add(tooltip, "tooltip.etg_engineering.blueprint_pen.adjust");
            // The selection is read once and shared by the cursor, first-corner and volume lines
            // below.
            BlueprintPenSelection selection = BlueprintPenItem.selection(stack);
            // The cursor distance line always appears, even before any corner is picked.
            add(tooltip, "tooltip.etg_engineering.blueprint_pen.cursor", selection.cursorDistance());
            // The first-corner line appears only once a first corner is stored, with the
            // selection's dimension and the corner's x, y and z.
            selection
                    .first()
                    .ifPresent(
                            first ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.blueprint_pen.first",
                                            selection.dimension(),
                                            first.getX(),
                                            first.getY(),
                                            first.getZ()));
            // The size line appears only when volume() yields a value, showing each axis size and
            // the block count it reports.
            selection
                    .volume()
                    .ifPresent(
                            volume ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.blueprint_pen.selection",
                                            volume.xSize(),
                                            volume.ySize(),
                                            volume.zSize(),
                                            volume.blockCount()));
        } else if (is(stack, ModItems.PROJECTION_BLUEPRINT.get())) {
            // The instruction lines always appear. They are followed by the stack's current
            // placement mode and area pattern names, then by state lines that each depend on
            // stored data.
            add(tooltip, "tooltip.etg_engineering.projection_blueprint.place");
            add(tooltip, "tooltip.etg_engineering.projection_blueprint.offhand");
            // The area figure is a fixed literal, not read from the stack.
            add(
                    tooltip,
                    "tooltip.etg_engineering.projection_blueprint.area",
                    262144);
            add(tooltip, "tooltip.etg_engineering.projection_blueprint.transform_control");
            add(tooltip, "tooltip.etg_engineering.projection_blueprint.clear_control");
            add(
                    tooltip,
                    "tooltip.etg_engineering.projection_blueprint.placement_mode",
                    ProjectionBlueprintItem.placementModeName(stack));
            add(
                    tooltip,
                    "tooltip.etg_engineering.projection_blueprint.area_pattern",
                    ProjectionBlueprintItem.areaPatternName(stack));
            // Each of the three optional debug values adds its own line only when present, giving
            // a dimension and x, y, z coordinates.
            ProjectionBlueprintItem.ProjectionBlueprintDebugState debugState = ProjectionBlueprintItem.debugState(stack);
            debugState
                    .pendingPlacement()
                    .ifPresent(
                            pending ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.projection_blueprint.pending_target",
                                            pending.dimension(),
                                            pending.anchorWorldPos().getX(),
                                            pending.anchorWorldPos().getY(),
                                            pending.anchorWorldPos().getZ()));
            debugState
                    .areaAnchor()
                    .ifPresent(
                            anchor ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.projection_blueprint.area_anchor",
                                            anchor.dimension(),
                                            anchor.pos().getX(),
                                            anchor.pos().getY(),
                                            anchor.pos().getZ()));
            debugState
                    .captureAnchor()
                    .ifPresent(
                            anchor ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.projection_blueprint.capture_anchor",
                                            anchor.dimension(),
                                            anchor.pos().getX(),
                                            anchor.pos().getY(),
                                            anchor.pos().getZ()));
            // This line appears only when a rerecord target is stored, and shows its name, id and
            // revision.
            ProjectionBlueprintItem.rerecordTarget(stack)
                    .ifPresent(
                            target ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.projection_blueprint.rerecord_armed",
                                            target.name(),
                                            target.id(),
                                            target.revision()));
            // Every recorded-projection line depends on a captured summary, so a blueprint without
            // one shows only the lines above.
            ProjectionBlueprintItem.capturedProjectionSummary(stack).ifPresent(summary -> {
                add(
                        tooltip,
                        "tooltip.etg_engineering.projection_blueprint.recorded",
                        summary.blockCount(),
                        summary.xSize(),
                        summary.ySize(),
                        summary.zSize());
                // A revision of zero or less gets no line. For example, revision 3 prints one
                // revision line, and revision 0 prints nothing.
                if (summary.revision() > 0) {
                    add(tooltip, "tooltip.etg_engineering.projection_blueprint.revision", summary.revision());
                }
                add(
                        tooltip,
                        "tooltip.etg_engineering.projection_blueprint.materials",
                        summary.materialCount(),
                        summary.materialTypes());
                // A zero anchor offset gets the anchor_min text instead of coordinates. Any other
                // offset, such as (2, 0, -1), prints its three components.
                if (summary.anchorOffset().equals(BlockPos.ZERO)) {
                    add(tooltip, "tooltip.etg_engineering.projection_blueprint.anchor_min");
                } else {
                    add(
                            tooltip,
                            "tooltip.etg_engineering.projection_blueprint.anchor_offset",
                            summary.anchorOffset().getX(),
                            summary.anchorOffset().getY(),
                            summary.anchorOffset().getZ());
                }
                // The rotation name helper takes only the rotation, while the mirror name helper
                // takes the whole summary.
                add(
                        tooltip,
                        "tooltip.etg_engineering.projection_blueprint.transform",
                        ProjectionBlueprintItem.rotationName(summary.rotation()),
                        ProjectionBlueprintItem.mirrorName(summary));
                add(
                        tooltip,
                        "tooltip.etg_engineering.projection_blueprint.offset",
                        summary.offset().getX(),
                        summary.offset().getY(),
                        summary.offset().getZ());
            });
        } else if (is(stack, ModItems.PROCESSING_BLUEPRINT.get())) {
            // Both lines always appear, whether or not the stack holds a recording, since nothing
            // is read from the stack here.
            add(tooltip, "tooltip.etg_engineering.processing_blueprint.blank");
            add(tooltip, "tooltip.etg_engineering.processing_blueprint.recorded");
        } else if (is(stack, ModItems.SYNTHESIS_PLUGIN.get())) {
            add(tooltip, "tooltip.etg_engineering.synthesis_plugin");
        } else if (is(stack, ModItems.LIMITED_PARALLEL_SPACE_GUN.get())) {
            add(tooltip, "tooltip.etg_engineering.limited_parallel_space_gun");
            add(tooltip, "tooltip.etg_engineering.limited_parallel_space_gun.duration");
            add(tooltip, "tooltip.etg_engineering.limited_parallel_space_gun.respawn");
        } else if (stack.getItem() instanceof NasumiItem) {
            // The format argument is a fixed literal, not read from the stack.
            add(tooltip, "tooltip.etg_engineering.na_su_mi", 262144);
            // The single-use line reuses a migration_pen key rather than a na_su_mi one.
            if (NasumiItem.consumesOnRestore(stack)) {
                add(tooltip, "tooltip.etg_engineering.migration_pen.single_use");
            }
            // A stored capture id switches to the filled and restore lines and hides all selection
            // lines. Without one, the stack shows its selection progress the way the blueprint pen
            // does, under its own keys.
            if (NasumiItem.captureId(stack).isPresent()) {
                add(tooltip, "tooltip.etg_engineering.na_su_mi.filled");
                add(tooltip, "tooltip.etg_engineering.migration_pen.restore");
            } else {
                BlueprintPenSelection selection = NasumiItem.selection(stack);
                add(tooltip, "tooltip.etg_engineering.na_su_mi.cursor", selection.cursorDistance());
                selection
                        .first()
                        .ifPresent(
                                first ->
                                        add(
                                                tooltip,
                                                "tooltip.etg_engineering.na_su_mi.first",
                                                selection.dimension(),
                                                first.getX(),
                                                first.getY(),
                                                first.getZ()));
                selection
                        .volume()
                        .ifPresent(
                                volume ->
                                        add(
                                                tooltip,
                                                "tooltip.etg_engineering.na_su_mi.selection",
                                                volume.xSize(),
                                                volume.ySize(),
                                                volume.zSize(),
                                                volume.blockCount()));
            }
        } else if (is(stack, ModItems.KALA.get())) {
            add(tooltip, "tooltip.etg_engineering.kala");
        } else if (is(stack, ModItems.SACRED_HELMET.get())) {
            add(tooltip, "tooltip.etg_engineering.sacred_helmet");
        } else if (is(stack, ModItems.SACRED_CHESTPLATE.get())) {
            add(tooltip, "tooltip.etg_engineering.unburnt_garment");
        } else if (is(stack, ModItems.SACRED_LEGGINGS.get())) {
            add(tooltip, "tooltip.etg_engineering.sacred_leggings");
        } else if (is(stack, ModItems.SACRED_BOOTS.get())) {
            add(tooltip, "tooltip.etg_engineering.sacred_boots");
        } else if (is(stack, ModItems.WUHOU.get())) {
            add(tooltip, "tooltip.etg_engineering.wuhou");
        } else if (is(stack, ModItems.THREE_SUNSETS.get())) {
            add(tooltip, "tooltip.etg_engineering.three_sunsets");
            add(tooltip, "tooltip.etg_engineering.three_sunsets.passive");
            add(tooltip, "tooltip.etg_engineering.three_sunsets.daily");
            add(tooltip, "tooltip.etg_engineering.three_sunsets.grace");
            add(tooltip, "tooltip.etg_engineering.three_sunsets.status");
        } else if (is(stack, ModItems.DRAUPNIR.get())) {
            add(tooltip, "tooltip.etg_engineering.draupnir");
            // Registries come from the tooltip context. When they are null, the stored-item lookup
            // is skipped and only the base line is shown.
            HolderLookup.Provider registries = event.getContext().registries();
            if (registries != null) {
                // The stored stack's hover name is passed as a component argument, so a renamed
                // stack shows its custom name.
                DraupnirItem.storedItem(stack, registries)
                        .ifPresent(
                                stored ->
                                        add(
                                                tooltip,
                                                "tooltip.etg_engineering.draupnir.stored",
                                                stored.stack().getHoverName()));
            }
        } else if (is(stack, ModBlocks.COLLECTOR_PRISM.get().asItem())) {
            // Both figures are fixed literals passed as format arguments.
            add(tooltip, "tooltip.etg_engineering.collector_prism.generation", 1);
            add(tooltip, "tooltip.etg_engineering.collector_prism.transfer", 8);
        } else if (is(stack, ModBlocks.ETG_CRYSTAL_CORE.get().asItem())) {
            // The stored amount is read from the block item's stack data and shown against a fixed
            // literal maximum.
            add(tooltip, "tooltip.etg_engineering.etg_crystal_core.capacity", CrystalCoreItemData.storedEtg(stack),
                    100_000);
        } else if (is(stack, ModBlocks.AREA_PROJECTOR.get().asItem())) {
            // Cost and input figures are literals and do not depend on the stack.
            add(tooltip, "tooltip.etg_engineering.area_projector.cost", 25, 64);
            add(tooltip, "tooltip.etg_engineering.area_projector.inputs", 5);
        } else if (is(stack, ModItems.PROJECTOR_SPEED_UPGRADE.get())) {
            add(tooltip, "tooltip.etg_engineering.projector_speed_upgrade", 48);
        } else if (is(stack, ModItems.PROJECTOR_RANGE_UPGRADE.get())) {
            add(tooltip, "tooltip.etg_engineering.projector_range_upgrade", 64, 32);
        } else if (is(stack, ModItems.PROJECTOR_NO_COST_UPGRADE.get())) {
            add(tooltip, "tooltip.etg_engineering.projector_no_cost_upgrade");
        } else if (is(stack, ModItems.PROJECTOR_LINK_UPGRADE.get())) {
            add(tooltip, "tooltip.etg_engineering.projector_link_upgrade");
        } else if (is(stack, ModItems.POINTER.get())) {
            add(tooltip, "tooltip.etg_engineering.pointer");
            // The range figures are literals, one per axis.
            add(tooltip, "tooltip.etg_engineering.pointer.range", 13, 13, 13);
            // The selected-position line appears only when the pointer stack holds a selection.
            PointerItem.selection(stack)
                    .ifPresent(
                            selection ->
                                    add(
                                            tooltip,
                                            "tooltip.etg_engineering.pointer.selected",
                                            selection.pos().getX(),
                                            selection.pos().getY(),
                                            selection.pos().getZ()));
        } else if (is(stack, ModBlocks.PROJECTION_ANCHOR.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.projection_anchor");
        } else if (is(stack, ModBlocks.MATTER_UPDATER_CORE.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.matter_updater_core.structure");
            add(tooltip, "tooltip.etg_engineering.matter_updater_core.production");
            add(tooltip, "tooltip.etg_engineering.matter_updater_core.interaction");
        } else if (is(stack, ModBlocks.DIMENSION_UPDATER_CORE.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.dimension_updater_core.structure", 96, 96, 4096);
            add(tooltip, "tooltip.etg_engineering.dimension_updater_core.production");
        } else if (is(stack, ModBlocks.COMPREHENSIVE_STATION_CORE.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.comprehensive_station_core.structure");
            add(tooltip, "tooltip.etg_engineering.comprehensive_station_core.production");
            add(tooltip, "tooltip.etg_engineering.comprehensive_station_core.interaction");
        } else if (is(stack, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.comprehensive_processing_matrix");
        } else if (is(stack, ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.comprehensive_storage_matrix");
        } else if (is(stack, ModBlocks.COMPREHENSIVE_IO_PORT.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.comprehensive_station_port");
        } else if (is(stack, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.logistics_input_interface");
        } else if (is(stack, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.logistics_output_interface");
        } else if (is(stack, ModBlocks.LOGISTICS_STORAGE_MATRIX.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.logistics_storage_matrix");
        } else if (stack.getItem() instanceof BlockItem blockItem
                && blockItem.getBlock() instanceof CreativeDoorBlock doorBlock) {
            // Any block item whose block is a CreativeDoorBlock matches here, so a door variant
            // needs no entry of its own. This test sits after the block items above, which each
            // match first by identity. The interior size is read from the block, not the stack.
            add(tooltip, "tooltip.etg_engineering.creative_door.room", doorBlock.interiorSize());
            if (doorBlock.feature() != CreativeRoomFeature.NONE) {
                // The feature id is appended to the key, so each feature other than NONE needs its
                // own translation key; NONE adds no line.
                add(tooltip, "tooltip.etg_engineering.creative_door.feature." + doorBlock.feature().id());
            }
            add(tooltip, "tooltip.etg_engineering.creative_door.binding");
            // The binding instructions above always appear, but the bound line appears only when
            // the stack's door data reports it as bound.
            if (CreativeDoorItemData.isBound(stack)) {
                add(tooltip, "tooltip.etg_engineering.creative_door.bound");
            }
        } else if (is(stack, ModBlocks.DIMENSION_FRAME.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.dimension_frame");
        } else if (is(stack, ModBlocks.DIMENSION_AGRICULTURE_MODULE.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.dimension_agriculture_module");
        } else if (is(stack, ModBlocks.RESONANT_LAMP.get().asItem())) {
            add(tooltip, "tooltip.etg_engineering.resonant_lamp");
        }
    }

    /**
     * Compares only the item's identity; count and stored components are ignored, so a renamed
     * stack or one holding data still matches.
     */
    private static boolean is(ItemStack stack, Item item) {
        return stack.getItem() == item;
    }

    /**
     * True when the stack's item is one of the twelve listed foundation items.
     */
    private static boolean isFoundationMaterial(ItemStack stack) {
        return isAny(
                stack,
                ModItems.PRISM_DUST.get(),
                ModItems.PURIFIED_PRISM.get(),
                ModItems.STABILIZED_PRISM.get(),
                ModItems.CRYSTALLIZED_ALLOY_INGOT.get(),
                ModItems.RESONANT_ALLOY_INGOT.get(),
                ModItems.PHASE_ALLOY_INGOT.get(),
                ModItems.VOID_PHASE_ALLOY_INGOT.get(),
                ModItems.RESONANT_COIL.get(),
                ModItems.ETG_FLOW_PLATE.get(),
                ModItems.LOGIC_CORE.get(),
                ModItems.LOGISTICS_CORE.get(),
                ModItems.STRUCTURAL_CONNECTOR.get());
    }

    /**
     * Matches the four casing blocks through their block items.
     */
    private static boolean isMachineCasing(ItemStack stack) {
        return isAny(
                stack,
                ModBlocks.CRYSTALLIZED_MACHINE_CASING.get().asItem(),
                ModBlocks.RESONANT_MACHINE_CASING.get().asItem(),
                ModBlocks.PHASE_MACHINE_CASING.get().asItem(),
                ModBlocks.LOGISTICS_MACHINE_CASING.get().asItem());
    }

    /**
     * Unlike the fixed lists, membership comes from the ModItems.ADVANCED_INTERMEDIATE_MATERIALS
     * collection, and each entry is resolved with get() on every call. An empty collection matches
     * nothing.
     */
    private static boolean isAdvancedIntermediateMaterial(ItemStack stack) {
        return ModItems.ADVANCED_INTERMEDIATE_MATERIALS.stream().anyMatch(item -> is(stack, item.get()));
    }

    /**
     * A linear scan that stops at the first identity match; with no items given, it returns false.
     */
    private static boolean isAny(ItemStack stack, Item... items) {
        for (Item item : items) {
            if (is(stack, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a translatable component from the key and format arguments, styles it gray and
     * appends it. Lines therefore appear in call order, after whatever the list already held.
     * Arguments pass through unchanged; callers pass numbers, strings and components.
     */
    private static void add(List<Component> tooltip, String key, Object... args) {
        tooltip.add(Component.translatable(key, args).withStyle(ChatFormatting.GRAY));
    }
}
