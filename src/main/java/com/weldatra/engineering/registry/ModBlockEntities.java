/*
 * Declares the mod's block entity types in one deferred register under the etg_engineering
 * namespace, each pairing a block entity constructor with the block or blocks allowed to carry it.
 * Registration is lazy: each supplier runs only when the register fires, which is why the
 * ModBlocks lookups sit inside the lambdas instead of running at class load. Those blocks must
 * therefore already be registered by then. BLOCK_ENTITY_TYPES has to be attached to the mod event
 * bus for any holder here to resolve.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.NasumiBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionBlueprintLibraryBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Each registry name below becomes the path of the type id, for example
     * etg_engineering:collector_prism. The namespace is the same one ModBlockTags uses.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE,
            "etg_engineering"
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CollectorPrismBlockEntity>> COLLECTOR_PRISM =
            BLOCK_ENTITY_TYPES.register(
                    "collector_prism",
                    () -> new BlockEntityType<>(
                            CollectorPrismBlockEntity::new,
                            ModBlocks.COLLECTOR_PRISM.get()
                    )
            );

    /**
     * The supplier is not called until registration, so ModBlocks.ETG_CRYSTAL_CORE is resolved
     * only at that point.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrystalCoreBlockEntity>> ETG_CRYSTAL_CORE =
            BLOCK_ENTITY_TYPES.register(
                    "etg_crystal_core",
                    () -> new BlockEntityType<>(
                            CrystalCoreBlockEntity::new,
                            ModBlocks.ETG_CRYSTAL_CORE.get()
                    )
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AreaProjectorBlockEntity>> AREA_PROJECTOR =
            BLOCK_ENTITY_TYPES.register(
                    "area_projector",
                    () -> new BlockEntityType<>(
                            AreaProjectorBlockEntity::new,
                            ModBlocks.AREA_PROJECTOR.get()
                    )
            );

    /**
     * The registry path is matter_updater, yet the only valid block is the updater's core block,
     * so other parts of that structure get no entity of this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterUpdaterBlockEntity>> MATTER_UPDATER =
            BLOCK_ENTITY_TYPES.register(
                    "matter_updater",
                    () -> new BlockEntityType<>(
                            MatterUpdaterBlockEntity::new,
                            ModBlocks.MATTER_UPDATER_CORE.get()
                    )
            );

    /**
     * As with the matter updater, only the core block of the station carries this entity, under
     * the path comprehensive_station.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ComprehensiveStationBlockEntity>> COMPREHENSIVE_STATION =
            BLOCK_ENTITY_TYPES.register(
                    "comprehensive_station",
                    () -> new BlockEntityType<>(
                            ComprehensiveStationBlockEntity::new,
                            ModBlocks.COMPREHENSIVE_STATION_CORE.get()
                    )
            );

    /**
     * A single type is shared by four blocks (station interface, comprehensive IO port, input
     * interface and output interface). All four therefore create the same entity class under one
     * type id.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LogisticsInterfaceBlockEntity>> STATION_LOGISTICS_INTERFACE =
            BLOCK_ENTITY_TYPES.register(
                    "station_logistics_interface",
                    () -> new BlockEntityType<>(
                            LogisticsInterfaceBlockEntity::new,
                            ModBlocks.STATION_LOGISTICS_INTERFACE.get(),
                            ModBlocks.COMPREHENSIVE_IO_PORT.get(),
                            ModBlocks.LOGISTICS_INPUT_INTERFACE.get(),
                            ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get()
                    )
            );

    /**
     * The matrix has its own type, separate from the storage core below. ModCapabilities exposes
     * an item handler for the core type and for casing blocks, but not for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LogisticsStorageBlockEntity>> LOGISTICS_STORAGE_MATRIX =
            BLOCK_ENTITY_TYPES.register(
                    "logistics_storage_matrix",
                    () -> new BlockEntityType<>(
                            LogisticsStorageBlockEntity::new,
                            ModBlocks.LOGISTICS_STORAGE_MATRIX.get()
                    )
            );

    /**
     * ModCapabilities reads this holder when registering the item capability, so the type must be
     * registered by the time that event runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LogisticsStorageCoreBlockEntity>> LOGISTICS_STORAGE_CORE =
            BLOCK_ENTITY_TYPES.register(
                    "logistics_storage_core",
                    () -> new BlockEntityType<>(
                            LogisticsStorageCoreBlockEntity::new,
                            ModBlocks.LOGISTICS_STORAGE_CORE.get()
                    )
            );

    /**
     * The valid-block set is built by creativeDoorBlocks when the supplier runs. It covers every
     * CREATIVE_DOORS entry plus the exit door, so all of them share one entity type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeDoorBlockEntity>> CREATIVE_DOOR =
            BLOCK_ENTITY_TYPES.register(
                    "creative_door",
                    () -> new BlockEntityType<>(
                            CreativeDoorBlockEntity::new,
                            creativeDoorBlocks()
                    )
            );

    /**
     * Attached to the dimension updater core block while the path is dimension_updater;
     * ModBlockTags names the growth-target tag used with this machine.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DimensionUpdaterBlockEntity>> DIMENSION_UPDATER =
            BLOCK_ENTITY_TYPES.register(
                    "dimension_updater",
                    () -> new BlockEntityType<>(
                            DimensionUpdaterBlockEntity::new,
                            ModBlocks.DIMENSION_UPDATER_CORE.get()
                    )
            );

    /**
     * Each projection block (marker, anchor and blueprint library) gets its own type and its own
     * single valid block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectionMarkerBlockEntity>> PROJECTION_MARKER =
            BLOCK_ENTITY_TYPES.register(
                    "projection_marker",
                    () -> new BlockEntityType<>(
                            ProjectionMarkerBlockEntity::new,
                            ModBlocks.PROJECTION_MARKER.get()
                    )
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectionAnchorBlockEntity>> PROJECTION_ANCHOR =
            BLOCK_ENTITY_TYPES.register(
                    "projection_anchor",
                    () -> new BlockEntityType<>(
                            ProjectionAnchorBlockEntity::new,
                            ModBlocks.PROJECTION_ANCHOR.get()
                    )
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectionBlueprintLibraryBlockEntity>> PROJECTION_BLUEPRINT_LIBRARY =
            BLOCK_ENTITY_TYPES.register(
                    "projection_blueprint_library",
                    () -> new BlockEntityType<>(
                            ProjectionBlueprintLibraryBlockEntity::new,
                            ModBlocks.PROJECTION_BLUEPRINT_LIBRARY.get()
                    )
            );

    /**
     * The id uses the path na_su_mi exactly as written, independent of the entity class name.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NasumiBlockEntity>> NA_SU_MI =
            BLOCK_ENTITY_TYPES.register(
                    "na_su_mi",
                    () -> new BlockEntityType<>(
                            NasumiBlockEntity::new,
                            ModBlocks.NA_SU_MI.get()
                    )
            );

    /**
     * Any new type needs another holder registered through BLOCK_ENTITY_TYPES, with a path unique
     * within this register.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TeleportAnchorBlockEntity>> TELEPORT_ANCHOR =
            BLOCK_ENTITY_TYPES.register(
                    "teleport_anchor",
                    () -> new BlockEntityType<>(
                            TeleportAnchorBlockEntity::new,
                            ModBlocks.TELEPORT_ANCHOR.get()
                    )
            );

    /**
     * Holds only static registrations, so the constructor is private and unused.
     */
    private ModBlockEntities() {
    }

    /**
     * Builds the valid-block array for the creative door type. Example: with three creative doors
     * the array has length 4, indexes 0 to 2 hold the doors in list order, and index 3 holds the
     * exit door.
     */
    private static Block[] creativeDoorBlocks() {
        // The extra slot is reserved for the exit door. An empty CREATIVE_DOORS list still yields
        // a one-element array holding just the exit door.
        Block[] blocks = new Block[ModBlocks.CREATIVE_DOORS.size() + 1];
        for (int index = 0; index < ModBlocks.CREATIVE_DOORS.size(); index++) {
            // Each list element is itself a holder, so get resolves the registered block. This
            // works because the method runs only inside the lazy supplier.
            blocks[index] = ModBlocks.CREATIVE_DOORS.get(index).get();
        }
        // blocks.length - 1 equals CREATIVE_DOORS.size(), the first index the loop left unfilled.
        blocks[blocks.length - 1] = ModBlocks.CREATIVE_EXIT_DOOR.get();
        return blocks;
    }
}
