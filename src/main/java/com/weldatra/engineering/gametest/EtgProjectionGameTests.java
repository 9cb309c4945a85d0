package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.AreaProjectorBuildMode;
import com.weldatra.engineering.block.entity.AreaProjectorManualPlacement;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CreativeDoorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.MultiProjectorBuildCoordinator;
import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.block.entity.ProjectorGroupBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.event.ProjectionPreviewServerEvents;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.network.ProjectionPreviewGeometryPayload;
import com.weldatra.engineering.network.ProjectionPreviewPayload;
import com.weldatra.engineering.projection.ProjectionAnchorPreview;
import com.weldatra.engineering.projection.ProjectionAnchorResolver;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionAreaPlanner;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapter;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapterRegistry;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapters;
import com.weldatra.engineering.projection.ProjectionBlockEntityApplication;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBlueprintAccess;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintExportPackage;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildPlanPreparation;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionLitematicImport;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionPlanSummary;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionSpongeSchematicImport;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskOrigin;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVanillaStructureImport;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.world.CreativeRoomFeature;
import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds the projection game tests registered with NeoForge. Every test here reuses one shared
 * environment, and a DirectGameTestInstance forwards each test to a static method in this class.
 */
public final class EtgProjectionGameTests {
    /**
     * Offsets are relative to the test structure. The projector sits at (1,1,1), with its core one
     * block toward -z and the chest one block toward +z.
     */
    private static final BlockPos PROJECTOR_POS = new BlockPos(1, 1, 1);
    private static final BlockPos CORE_POS = new BlockPos(1, 1, 0);
    private static final BlockPos CHEST_POS = new BlockPos(1, 1, 2);
    /**
     * The first target is two blocks along +x from the projector, and the second is three blocks
     * along +x.
     */
    private static final BlockPos TARGET_POS = new BlockPos(3, 1, 1);
    private static final BlockPos SECOND_TARGET_POS = new BlockPos(4, 1, 1);
    /**
     * This is the same cell as BALANCED_PROJECTOR_POS (5,1,1). A test that places both a source
     * and a balanced projector would put them on one block.
     */
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);
    /**
     * The coordinated projector sits 69 blocks along x from PROJECTOR_POS. Its target at x=68 is
     * two blocks away on the -x side.
     */
    private static final BlockPos COORDINATED_PROJECTOR_POS = new BlockPos(70, 1, 1);
    private static final BlockPos COORDINATED_CORE_POS = new BlockPos(70, 1, 0);
    private static final BlockPos COORDINATED_TARGET_POS = new BlockPos(68, 1, 1);
    /**
     * The balanced core is one block toward -z, matching the layout of the main projector and its
     * core.
     */
    private static final BlockPos BALANCED_PROJECTOR_POS = new BlockPos(5, 1, 1);
    private static final BlockPos BALANCED_CORE_POS = new BlockPos(5, 1, 0);
    /**
     * At the standard 20 ticks per second, 160 ticks is 8 seconds.
     */
    private static final int MAX_TICKS = 160;
    private static final int PADDING = 5;
    /**
     * This is a namespaced identifier. Any code that looks the adapter up must use exactly this
     * string.
     */
    private static final String MATERIAL_COST_ADAPTER_ID = "etg_engineering:gametest_material_cost";

    /**
     * Because this flag is static, its value lasts for the life of the class and is shared across
     * every call to register.
     */
    private static boolean registeredGameTestAdapters;

    /**
     * This is a static holder and is never instantiated.
     */
    private EtgProjectionGameTests() {
    }

    /**
     * This returns the same flag that register checks. When it is true, none of the projection
     * tests below are registered.
     */
    public static boolean isFunctionalBuildingTargetRun() {
        return MckrFunctionalBuildingGameTests.requested();
    }

    /**
     * Registers the adapters first and then the tests. When a functional-building run is
     * requested, only that suite is registered and this method returns early.
     */
    public static void register(RegisterGameTestsEvent event) {
        // This runs before the early return, so the adapters are also in place for the
        // functional-building-only run.
        registerGameTestAdapters();
        if (MckrFunctionalBuildingGameTests.requested()) {
            MckrFunctionalBuildingGameTests.register(event);
            return;
        }
        // The precision, redstone-projection and blueprint-pen suites are registered only when
        // this is not a functional-building run.
        MckrPrecisionGameTests.register(event);
        MckrRedstoneProjectionGameTests.register(event);
        BlueprintPenGameTests.register(event);
        // The environment is an AllOf over an empty array, so it adds no setup conditions. One
        // holder is shared by every test registered below.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("projection/default"),
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        // Each test's id is "projection/" plus the name passed to DirectGameTestInstance. The
        // instance builds its function key from that name in the same way, so the two strings must
        // stay identical.
        event.registerTest(
                id("projection/area_projector_places_blueprint_task"),
                new DirectGameTestInstance("area_projector_places_blueprint_task", testData(environment), EtgProjectionGameTests::areaProjectorPlacesBlueprintTask)
        );
        event.registerTest(
                id("projection/area_projector_skips_already_satisfied_task"),
                new DirectGameTestInstance("area_projector_skips_already_satisfied_task", testData(environment), EtgProjectionGameTests::areaProjectorSkipsAlreadySatisfiedTask)
        );
        event.registerTest(
                id("projection/area_projector_cancels_reserved_adjacent_material"),
                new DirectGameTestInstance("area_projector_cancels_reserved_adjacent_material", testData(environment), EtgProjectionGameTests::areaProjectorCancelsReservedAdjacentMaterial)
        );
        event.registerTest(
                id("projection/area_projector_pause_resume_delays_execution"),
                new DirectGameTestInstance("area_projector_pause_resume_delays_execution", testData(environment), EtgProjectionGameTests::areaProjectorPauseResumeDelaysExecution)
        );
        event.registerTest(
                id("projection/area_projector_uses_generic_upgrade_slots"),
                new DirectGameTestInstance("area_projector_uses_generic_upgrade_slots", testData(environment), EtgProjectionGameTests::areaProjectorUsesGenericUpgradeSlots)
        );
        event.registerTest(
                id("projection/area_projector_defaults_to_manual_build_mode"),
                new DirectGameTestInstance("area_projector_defaults_to_manual_build_mode", testData(environment), EtgProjectionGameTests::areaProjectorDefaultsToManualBuildMode)
        );
        event.registerTest(
                id("projection/area_projector_manual_mode_places_nearest_matching_projection"),
                new DirectGameTestInstance("area_projector_manual_mode_places_nearest_matching_projection", testData(environment), EtgProjectionGameTests::areaProjectorManualModePlacesNearestMatchingProjection)
        );

        // From here on, the tests cover block-entity blueprints and how each adapter copies or
        // resets machine state.
        event.registerTest(
                id("projection/area_projector_places_reset_only_block_entity_blueprint"),
                new DirectGameTestInstance("area_projector_places_reset_only_block_entity_blueprint", testData(environment), EtgProjectionGameTests::areaProjectorPlacesResetOnlyBlockEntityBlueprint)
        );
        event.registerTest(
                id("projection/matter_updater_adapter_copies_selected_target_only"),
                new DirectGameTestInstance("matter_updater_adapter_copies_selected_target_only", testData(environment), EtgProjectionGameTests::matterUpdaterAdapterCopiesSelectedTargetOnly)
        );
        event.registerTest(
                id("projection/dimension_updater_adapter_copies_public_config_only"),
                new DirectGameTestInstance("dimension_updater_adapter_copies_public_config_only", testData(environment), EtgProjectionGameTests::dimensionUpdaterAdapterCopiesPublicConfigOnly)
        );
        event.registerTest(
                id("projection/dimension_updater_adapter_drops_external_output_config"),
                new DirectGameTestInstance("dimension_updater_adapter_drops_external_output_config", testData(environment), EtgProjectionGameTests::dimensionUpdaterAdapterDropsExternalOutputConfig)
        );
        event.registerTest(
                id("projection/comprehensive_station_adapter_copies_public_config_only"),
                new DirectGameTestInstance("comprehensive_station_adapter_copies_public_config_only", testData(environment), EtgProjectionGameTests::comprehensiveStationAdapterCopiesPublicConfigOnly)
        );
        event.registerTest(
                id("projection/comprehensive_station_adapter_drops_external_container_modes"),
                new DirectGameTestInstance("comprehensive_station_adapter_drops_external_container_modes", testData(environment), EtgProjectionGameTests::comprehensiveStationAdapterDropsExternalContainerModes)
        );
        event.registerTest(
                id("projection/logistics_storage_adapter_resets_inventory"),
                new DirectGameTestInstance("logistics_storage_adapter_resets_inventory", testData(environment), EtgProjectionGameTests::logisticsStorageAdapterResetsInventory)
        );
        event.registerTest(
                id("projection/area_projector_adapter_resets_runtime_state"),
                new DirectGameTestInstance("area_projector_adapter_resets_runtime_state", testData(environment), EtgProjectionGameTests::areaProjectorAdapterResetsRuntimeState)
        );
        event.registerTest(
                id("projection/creative_door_adapter_resets_binding_state"),
                new DirectGameTestInstance("creative_door_adapter_resets_binding_state", testData(environment), EtgProjectionGameTests::creativeDoorAdapterResetsBindingState)
        );
        event.registerTest(
                id("projection/logistics_interface_blueprint_resets_network_membership"),
                new DirectGameTestInstance("logistics_interface_blueprint_resets_network_membership", testData(environment), EtgProjectionGameTests::logisticsInterfaceBlueprintResetsNetworkMembership)
        );
        // These tests cover capture anchors and the preview pipeline that runs before anything is
        // queued.
        event.registerTest(
                id("projection/capture_uses_unique_machine_controller_as_anchor"),
                new DirectGameTestInstance("capture_uses_unique_machine_controller_as_anchor", testData(environment), EtgProjectionGameTests::captureUsesUniqueMachineControllerAsAnchor)
        );
        event.registerTest(
                id("projection/projection_blueprint_item_previews_area_fill_before_queue"),
                new DirectGameTestInstance("projection_blueprint_item_previews_area_fill_before_queue", testData(environment), EtgProjectionGameTests::projectionBlueprintItemPreviewsAreaFillBeforeQueue)
        );
        event.registerTest(
                id("projection/projection_preview_settings_repreview_area_fill_before_queue"),
                new DirectGameTestInstance("projection_preview_settings_repreview_area_fill_before_queue", testData(environment), EtgProjectionGameTests::projectionPreviewSettingsRepreviewAreaFillBeforeQueue)
        );
        event.registerTest(
                id("projection/projection_preview_pattern_repreviews_area_fill_before_queue"),
                new DirectGameTestInstance("projection_preview_pattern_repreviews_area_fill_before_queue", testData(environment), EtgProjectionGameTests::projectionPreviewPatternRepreviewsAreaFillBeforeQueue)
        );
        event.registerTest(
                id("projection/projection_preview_snapshot_reports_projector_material_sources"),
                new DirectGameTestInstance("projection_preview_snapshot_reports_projector_material_sources", testData(environment), EtgProjectionGameTests::projectionPreviewSnapshotReportsProjectorMaterialSources)
        );
        event.registerTest(
                id("projection/projection_preview_snapshot_reports_omitted_status_counts"),
                new DirectGameTestInstance("projection_preview_snapshot_reports_omitted_status_counts", testData(environment), EtgProjectionGameTests::projectionPreviewSnapshotReportsOmittedStatusCounts)
        );
        event.registerTest(
                id("projection/projection_preview_review_does_not_depend_on_cell_budget"),
                new DirectGameTestInstance("projection_preview_review_does_not_depend_on_cell_budget", testData(environment), EtgProjectionGameTests::projectionPreviewReviewDoesNotDependOnCellBudget)
        );
        event.registerTest(
                id("projection/projection_preview_geometry_chunk_respects_packet_budget"),
                new DirectGameTestInstance("projection_preview_geometry_chunk_respects_packet_budget", testData(environment), EtgProjectionGameTests::projectionPreviewGeometryChunkRespectsPacketBudget)
        );
        event.registerTest(
                id("projection/projection_preview_area_cursor_respects_work_budget"),
                new DirectGameTestInstance("projection_preview_area_cursor_respects_work_budget", testData(environment), EtgProjectionGameTests::projectionPreviewAreaCursorRespectsWorkBudget)
        );
        event.registerTest(
                id("projection/projection_preview_new_planning_ticket_cancels_old"),
                new DirectGameTestInstance("projection_preview_new_planning_ticket_cancels_old", testData(environment), EtgProjectionGameTests::projectionPreviewNewPlanningTicketCancelsOld)
        );
        event.registerTest(
                id("projection/projection_preview_scheduler_publishes_verified_batches_before_completion"),
                new DirectGameTestInstance("projection_preview_scheduler_publishes_verified_batches_before_completion", testData(environment), EtgProjectionGameTests::projectionPreviewSchedulerPublishesVerifiedBatchesBeforeCompletion)
        );
        event.registerTest(
                id("projection/projection_preview_scheduler_limits_each_job_to_one_batch_per_tick"),
                new DirectGameTestInstance("projection_preview_scheduler_limits_each_job_to_one_batch_per_tick", testData(environment), EtgProjectionGameTests::projectionPreviewSchedulerLimitsEachJobToOneBatchPerTick)
        );
        event.registerTest(
                id("projection/projection_preview_review_fingerprint_covers_materials_outside_diagnostics"),
                new DirectGameTestInstance("projection_preview_review_fingerprint_covers_materials_outside_diagnostics", testData(environment), EtgProjectionGameTests::projectionPreviewReviewFingerprintCoversMaterialsOutsideDiagnostics)
        );
        event.registerTest(
                id("projection/projection_preview_review_fingerprint_covers_material_sources_outside_diagnostics"),
                new DirectGameTestInstance("projection_preview_review_fingerprint_covers_material_sources_outside_diagnostics", testData(environment), EtgProjectionGameTests::projectionPreviewReviewFingerprintCoversMaterialSourcesOutsideDiagnostics)
        );
        event.registerTest(
                id("projection/machine_group_scan_preview_reports_discovered_cells"),
                new DirectGameTestInstance("machine_group_scan_preview_reports_discovered_cells", testData(environment), EtgProjectionGameTests::machineGroupScanPreviewReportsDiscoveredCells)
        );
        event.registerTest(
                id("projection/projection_preview_confirm_queues_area_fill"),
                new DirectGameTestInstance("projection_preview_confirm_queues_area_fill", testData(environment), EtgProjectionGameTests::projectionPreviewConfirmQueuesAreaFill)
        );
        event.registerTest(
                id("projection/projection_preview_cancel_clears_area_fill"),
                new DirectGameTestInstance("projection_preview_cancel_clears_area_fill", testData(environment), EtgProjectionGameTests::projectionPreviewCancelClearsAreaFill)
        );
        event.registerTest(
                id("projection/projection_preview_pull_materials_from_player_inventory"),
                new DirectGameTestInstance("projection_preview_pull_materials_from_player_inventory", testData(environment), EtgProjectionGameTests::projectionPreviewPullMaterialsFromPlayerInventory)
        );
        event.registerTest(
                id("projection/projection_preview_rejects_mismatched_pending_area_fill_data"),
                new DirectGameTestInstance("projection_preview_rejects_mismatched_pending_area_fill_data", testData(environment), EtgProjectionGameTests::projectionPreviewRejectsMismatchedPendingAreaFillData)
        );
        event.registerTest(
                id("projection/projection_preview_refresh_clears_mismatched_pending_area_fill_data"),
                new DirectGameTestInstance("projection_preview_refresh_clears_mismatched_pending_area_fill_data", testData(environment), EtgProjectionGameTests::projectionPreviewRefreshClearsMismatchedPendingAreaFillData)
        );
        event.registerTest(
                id("projection/projection_preview_refresh_clears_invalid_pending_area_pattern"),
                new DirectGameTestInstance("projection_preview_refresh_clears_invalid_pending_area_pattern", testData(environment), EtgProjectionGameTests::projectionPreviewRefreshClearsInvalidPendingAreaPattern)
        );
        event.registerTest(
                id("projection/projection_preview_pull_clears_mismatched_pending_area_fill_data"),
                new DirectGameTestInstance("projection_preview_pull_clears_mismatched_pending_area_fill_data", testData(environment), EtgProjectionGameTests::projectionPreviewPullClearsMismatchedPendingAreaFillData)
        );
        event.registerTest(
                id("projection/projection_preview_clears_unsafe_pending_area_fill_data"),
                new DirectGameTestInstance("projection_preview_clears_unsafe_pending_area_fill_data", testData(environment), EtgProjectionGameTests::projectionPreviewClearsUnsafePendingAreaFillData)
        );
        event.registerTest(
                id("projection/projection_preview_clears_partial_pending_area_fill_coordinates"),
                new DirectGameTestInstance("projection_preview_clears_partial_pending_area_fill_coordinates", testData(environment), EtgProjectionGameTests::projectionPreviewClearsPartialPendingAreaFillCoordinates)
        );
        event.registerTest(
                id("projection/projection_preview_confirm_requires_blueprint_slot"),
                new DirectGameTestInstance("projection_preview_confirm_requires_blueprint_slot", testData(environment), EtgProjectionGameTests::projectionPreviewConfirmRequiresBlueprintSlot)
        );
        event.registerTest(
                id("projection/projection_blueprint_item_previews_positioned_blueprint_without_projector"),
                new DirectGameTestInstance("projection_blueprint_item_previews_positioned_blueprint_without_projector", testData(environment), EtgProjectionGameTests::projectionBlueprintItemPreviewsPositionedBlueprintWithoutProjector)
        );
        event.registerTest(
                id("projection/area_projector_blueprint_slot_queues_positioned_blueprint"),
                new DirectGameTestInstance("area_projector_blueprint_slot_queues_positioned_blueprint", testData(environment), EtgProjectionGameTests::areaProjectorBlueprintSlotQueuesPositionedBlueprint)
        );
        event.registerTest(
                id("projection/area_projector_blueprint_slot_does_not_restart_unchanged_preview"),
                new DirectGameTestInstance("area_projector_blueprint_slot_does_not_restart_unchanged_preview", testData(environment), EtgProjectionGameTests::areaProjectorBlueprintSlotDoesNotRestartUnchangedPreview)
        );
        event.registerTest(
                id("projection/area_projector_blueprint_slot_rejects_ambiguous_pending_preview"),
                new DirectGameTestInstance("area_projector_blueprint_slot_rejects_ambiguous_pending_preview", testData(environment), EtgProjectionGameTests::areaProjectorBlueprintSlotRejectsAmbiguousPendingPreview)
        );
        event.registerTest(
                id("projection/main_hand_preview_rejects_ambiguous_pending_preview"),
                new DirectGameTestInstance("main_hand_preview_rejects_ambiguous_pending_preview", testData(environment), EtgProjectionGameTests::mainHandPreviewRejectsAmbiguousPendingPreview)
        );
        event.registerTest(
                id("projection/area_projector_slot_preview_rejects_ambiguous_pending_preview"),
                new DirectGameTestInstance("area_projector_slot_preview_rejects_ambiguous_pending_preview", testData(environment), EtgProjectionGameTests::areaProjectorSlotPreviewRejectsAmbiguousPendingPreview)
        );
        event.registerTest(
                id("projection/projection_preview_settings_reject_ambiguous_pending_preview"),
                new DirectGameTestInstance("projection_preview_settings_reject_ambiguous_pending_preview", testData(environment), EtgProjectionGameTests::projectionPreviewSettingsRejectAmbiguousPendingPreview)
        );
        event.registerTest(
                id("projection/projection_preview_cancel_clears_recorded_blueprint"),
                new DirectGameTestInstance("projection_preview_cancel_clears_recorded_blueprint", testData(environment), EtgProjectionGameTests::projectionPreviewCancelClearsRecordedBlueprint)
        );
        event.registerTest(
                id("projection/projection_blueprint_clear_held_recording_removes_preview_state"),
                new DirectGameTestInstance("projection_blueprint_clear_held_recording_removes_preview_state", testData(environment), EtgProjectionGameTests::projectionBlueprintClearHeldRecordingRemovesPreviewState)
        );
        event.registerTest(
                id("projection/projection_preview_pull_materials_requires_blueprint_slot"),
                new DirectGameTestInstance("projection_preview_pull_materials_requires_blueprint_slot", testData(environment), EtgProjectionGameTests::projectionPreviewPullMaterialsRequiresBlueprintSlot)
        );
        event.registerTest(
                id("projection/projection_blueprint_item_repreviews_area_fill_after_state_change"),
                new DirectGameTestInstance("projection_blueprint_item_repreviews_area_fill_after_state_change", testData(environment), EtgProjectionGameTests::projectionBlueprintItemRepreviewsAreaFillAfterStateChange)
        );
        event.registerTest(
                id("projection/machine_group_capture_keeps_connected_etg_blocks_only"),
                new DirectGameTestInstance("machine_group_capture_keeps_connected_etg_blocks_only", testData(environment), EtgProjectionGameTests::machineGroupCaptureKeepsConnectedEtgBlocksOnly)
        );
        // These tests cover the blueprint library commands, including the importers for structure,
        // schematic and litematic files.
        event.registerTest(
                id("projection/projection_blueprint_command_refreshes_stale_reference"),
                new DirectGameTestInstance("projection_blueprint_command_refreshes_stale_reference", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandRefreshesStaleReference)
        );

        event.registerTest(
                id("projection/projection_blueprint_command_duplicates_reference"),
                new DirectGameTestInstance("projection_blueprint_command_duplicates_reference", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandDuplicatesReference)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_rebinds_reference"),
                new DirectGameTestInstance("projection_blueprint_command_rebinds_reference", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandRebindsReference)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_rerecords_reference"),
                new DirectGameTestInstance("projection_blueprint_command_rerecords_reference", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandRerecordsReference)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_renames_reference"),
                new DirectGameTestInstance("projection_blueprint_command_renames_reference", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandRenamesReference)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_shows_history"),
                new DirectGameTestInstance("projection_blueprint_command_shows_history", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandShowsHistory)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_inspects_library_entry_by_id"),
                new DirectGameTestInstance("projection_blueprint_command_inspects_library_entry_by_id", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandInspectsLibraryEntryById)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_shows_audit_details"),
                new DirectGameTestInstance("projection_blueprint_command_shows_audit_details", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandShowsAuditDetails)
        );
        event.registerTest(
                id("projection/projection_blueprint_permission_rule_controls_library_actions"),
                new DirectGameTestInstance("projection_blueprint_permission_rule_controls_library_actions", testData(environment), EtgProjectionGameTests::projectionBlueprintPermissionRuleControlsLibraryActions)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_sets_export_policy"),
                new DirectGameTestInstance("projection_blueprint_command_sets_export_policy", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandSetsExportPolicy)
        );
        event.registerTest(
                id("projection/projection_blueprint_imports_vanilla_structure_safely"),
                new DirectGameTestInstance("projection_blueprint_imports_vanilla_structure_safely", testData(environment), EtgProjectionGameTests::projectionBlueprintImportsVanillaStructureSafely)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_imports_vanilla_structure_file"),
                new DirectGameTestInstance("projection_blueprint_command_imports_vanilla_structure_file", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandImportsVanillaStructureFile)
        );
        event.registerTest(
                id("projection/projection_blueprint_imports_sponge_schematic_safely"),
                new DirectGameTestInstance("projection_blueprint_imports_sponge_schematic_safely", testData(environment), EtgProjectionGameTests::projectionBlueprintImportsSpongeSchematicSafely)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_imports_sponge_schematic_file"),
                new DirectGameTestInstance("projection_blueprint_command_imports_sponge_schematic_file", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandImportsSpongeSchematicFile)
        );
        event.registerTest(
                id("projection/projection_blueprint_imports_litematic_safely"),
                new DirectGameTestInstance("projection_blueprint_imports_litematic_safely", testData(environment), EtgProjectionGameTests::projectionBlueprintImportsLitematicSafely)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_imports_litematic_file"),
                new DirectGameTestInstance("projection_blueprint_command_imports_litematic_file", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandImportsLitematicFile)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_lists_external_files"),
                new DirectGameTestInstance("projection_blueprint_command_lists_external_files", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandListsExternalFiles)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_deletes_reference"),
                new DirectGameTestInstance("projection_blueprint_command_deletes_reference", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandDeletesReference)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_rejects_foreign_mutation"),
                new DirectGameTestInstance("projection_blueprint_command_rejects_foreign_mutation", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandRejectsForeignMutation)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_lists_entries"),
                new DirectGameTestInstance("projection_blueprint_command_lists_entries", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandListsEntries)
        );
        // These tests cover machine-group capture and how it chooses an anchor.
        event.registerTest(
                id("projection/machine_group_capture_includes_matter_etg_source_at_access_distance"),
                new DirectGameTestInstance("machine_group_capture_includes_matter_etg_source_at_access_distance", testData(environment), EtgProjectionGameTests::machineGroupCaptureIncludesMatterEtgSourceAtAccessDistance)
        );
        event.registerTest(
                id("projection/machine_group_capture_expands_complete_matter_shell_from_shell_block"),
                new DirectGameTestInstance("machine_group_capture_expands_complete_matter_shell_from_shell_block", testData(environment), EtgProjectionGameTests::machineGroupCaptureExpandsCompleteMatterShellFromShellBlock)
        );
        event.registerTest(
                id("projection/machine_group_capture_expands_complete_dimension_boundary_from_boundary_block"),
                new DirectGameTestInstance("machine_group_capture_expands_complete_dimension_boundary_from_boundary_block", testData(environment), EtgProjectionGameTests::machineGroupCaptureExpandsCompleteDimensionBoundaryFromBoundaryBlock)
        );
        event.registerTest(
                id("projection/machine_group_capture_includes_station_shell_etg_source"),
                new DirectGameTestInstance("machine_group_capture_includes_station_shell_etg_source", testData(environment), EtgProjectionGameTests::machineGroupCaptureIncludesStationShellEtgSource)
        );
        event.registerTest(
                id("projection/machine_group_capture_excludes_station_interior_residue"),
                new DirectGameTestInstance("machine_group_capture_excludes_station_interior_residue", testData(environment), EtgProjectionGameTests::machineGroupCaptureExcludesStationInteriorResidue)
        );
        event.registerTest(
                id("projection/machine_group_capture_includes_configured_station_container"),
                new DirectGameTestInstance("machine_group_capture_includes_configured_station_container", testData(environment), EtgProjectionGameTests::machineGroupCaptureIncludesConfiguredStationContainer)
        );
        event.registerTest(
                id("projection/machine_group_capture_includes_disabled_dimension_output_container"),
                new DirectGameTestInstance("machine_group_capture_includes_disabled_dimension_output_container", testData(environment), EtgProjectionGameTests::machineGroupCaptureIncludesDisabledDimensionOutputContainer)
        );
        event.registerTest(
                id("projection/capture_prefers_unique_span_anchor_over_machine_controllers"),
                new DirectGameTestInstance("capture_prefers_unique_span_anchor_over_machine_controllers", testData(environment), EtgProjectionGameTests::capturePrefersUniqueSpanAnchorOverMachineControllers)
        );
        event.registerTest(
                id("projection/capture_uses_volume_min_when_controller_anchor_is_ambiguous"),
                new DirectGameTestInstance("capture_uses_volume_min_when_controller_anchor_is_ambiguous", testData(environment), EtgProjectionGameTests::captureUsesVolumeMinWhenControllerAnchorIsAmbiguous)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_lists_anchor_candidates"),
                new DirectGameTestInstance("projection_blueprint_command_lists_anchor_candidates", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandListsAnchorCandidates)
        );
        event.registerTest(
                id("projection/projection_blueprint_command_paginates_anchor_candidates"),
                new DirectGameTestInstance("projection_blueprint_command_paginates_anchor_candidates", testData(environment), EtgProjectionGameTests::projectionBlueprintCommandPaginatesAnchorCandidates)
        );

        event.registerTest(
                id("projection/projection_anchor_uses_placed_stack_custom_name"),
                new DirectGameTestInstance("projection_anchor_uses_placed_stack_custom_name", testData(environment), EtgProjectionGameTests::projectionAnchorUsesPlacedStackCustomName)
        );
        event.registerTest(
                id("projection/projection_anchor_name_survives_capture_and_build"),
                new DirectGameTestInstance("projection_anchor_name_survives_capture_and_build", testData(environment), EtgProjectionGameTests::projectionAnchorNameSurvivesCaptureAndBuild)
        );
        event.registerTest(
                id("projection/projection_capture_skips_projection_markers"),
                new DirectGameTestInstance("projection_capture_skips_projection_markers", testData(environment), EtgProjectionGameTests::projectionCaptureSkipsProjectionMarkers)
        );

        event.registerTest(
                id("projection/blank_blueprint_quick_edits_projection_markers"),
                new DirectGameTestInstance("blank_blueprint_quick_edits_projection_markers", testData(environment), EtgProjectionGameTests::blankBlueprintQuickEditsProjectionMarkers)
        );

        event.registerTest(
                id("projection/projection_protection_forbids_capture"),
                new DirectGameTestInstance("projection_protection_forbids_capture", testData(environment), EtgProjectionGameTests::projectionProtectionForbidsCapture)
        );
        event.registerTest(
                id("projection/projection_protection_capture_receives_actor_context"),
                new DirectGameTestInstance("projection_protection_capture_receives_actor_context", testData(environment), EtgProjectionGameTests::projectionProtectionCaptureReceivesActorContext)
        );
        event.registerTest(
                id("projection/unsupported_matter_updater_blueprint_resets_runtime_state"),
                new DirectGameTestInstance("unsupported_matter_updater_blueprint_resets_runtime_state", testData(environment), EtgProjectionGameTests::unsupportedMatterUpdaterBlueprintResetsRuntimeState)
        );
        event.registerTest(
                id("projection/unsupported_dimension_updater_blueprint_resets_runtime_state"),
                new DirectGameTestInstance("unsupported_dimension_updater_blueprint_resets_runtime_state", testData(environment), EtgProjectionGameTests::unsupportedDimensionUpdaterBlueprintResetsRuntimeState)
        );
        event.registerTest(
                id("projection/unsupported_area_projector_blueprint_resets_active_session"),
                new DirectGameTestInstance("unsupported_area_projector_blueprint_resets_active_session", testData(environment), EtgProjectionGameTests::unsupportedAreaProjectorBlueprintResetsActiveSession)
        );

        // These tests cover saving and reloading the session, and how material reservations are
        // accounted for.
        event.registerTest(
                id("projection/area_projector_resumes_queued_session_after_reload"),
                new DirectGameTestInstance("area_projector_resumes_queued_session_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorResumesQueuedSessionAfterReload)
        );
        event.registerTest(
                id("projection/area_projector_keeps_paused_session_after_reload"),
                new DirectGameTestInstance("area_projector_keeps_paused_session_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorKeepsPausedSessionAfterReload)
        );
        event.registerTest(
                id("projection/area_projector_keeps_canceled_session_inert_after_reload"),
                new DirectGameTestInstance("area_projector_keeps_canceled_session_inert_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorKeepsCanceledSessionInertAfterReload)
        );
        event.registerTest(
                id("projection/area_projector_drains_failed_block_entity_application"),
                new DirectGameTestInstance("area_projector_drains_failed_block_entity_application", testData(environment), EtgProjectionGameTests::areaProjectorDrainsFailedBlockEntityApplication)
        );
        event.registerTest(
                id("projection/area_projector_reserves_and_consumes_adapter_material_cost"),
                new DirectGameTestInstance("area_projector_reserves_and_consumes_adapter_material_cost", testData(environment), EtgProjectionGameTests::areaProjectorReservesAndConsumesAdapterMaterialCost)
        );
        event.registerTest(
                id("projection/area_projector_material_sources_preserve_partial_multi_material_reservation"),
                new DirectGameTestInstance("area_projector_material_sources_preserve_partial_multi_material_reservation", testData(environment), EtgProjectionGameTests::areaProjectorMaterialSourcesPreservePartialMultiMaterialReservation)
        );
        // These tests cover linked projectors and the multi-projector coordinator.
        event.registerTest(
                id("projection/multi_projector_coordinator_partitions_disjoint_reachability"),
                new DirectGameTestInstance("multi_projector_coordinator_partitions_disjoint_reachability", testData(environment), EtgProjectionGameTests::multiProjectorCoordinatorPartitionsDisjointReachability)
        );
        event.registerTest(
                id("projection/projector_link_upgrade_stacks_to_64"),
                new DirectGameTestInstance("projector_link_upgrade_stacks_to_64", testData(environment), EtgProjectionGameTests::projectorLinkUpgradeStacksTo64)
        );
        event.registerTest(
                id("projection/area_projector_exposes_dedicated_link_page"),
                new DirectGameTestInstance("area_projector_exposes_dedicated_link_page", testData(environment), EtgProjectionGameTests::areaProjectorExposesDedicatedLinkPage)
        );
        event.registerTest(
                id("projection/projector_link_upgrade_binds_multiple_secondaries"),
                new DirectGameTestInstance("projector_link_upgrade_binds_multiple_secondaries", testData(environment), EtgProjectionGameTests::projectorLinkUpgradeBindsMultipleSecondaries)
        );
        event.registerTest(
                id("projection/projector_link_primary_distributes_plan_to_secondary"),
                new DirectGameTestInstance("projector_link_primary_distributes_plan_to_secondary", testData(environment), EtgProjectionGameTests::projectorLinkPrimaryDistributesPlanToSecondary)
        );
        event.registerTest(
                id("projection/projector_link_secondary_rejects_direct_build_admission"),
                new DirectGameTestInstance("projector_link_secondary_rejects_direct_build_admission", testData(environment), EtgProjectionGameTests::projectorLinkSecondaryRejectsDirectBuildAdmission)
        );
        event.registerTest(
                id("projection/multi_projector_coordinator_rejects_stale_partition_before_commit"),
                new DirectGameTestInstance("multi_projector_coordinator_rejects_stale_partition_before_commit", testData(environment), EtgProjectionGameTests::multiProjectorCoordinatorRejectsStalePartitionBeforeCommit)
        );
        event.registerTest(
                id("projection/multi_projector_coordinator_balances_reachable_tasks_deterministically"),
                new DirectGameTestInstance("multi_projector_coordinator_balances_reachable_tasks_deterministically", testData(environment), EtgProjectionGameTests::multiProjectorCoordinatorBalancesReachableTasksDeterministically)
        );
        event.registerTest(
                id("projection/multi_projector_coordinator_does_not_double_spend_shared_source"),
                new DirectGameTestInstance("multi_projector_coordinator_does_not_double_spend_shared_source", testData(environment), EtgProjectionGameTests::multiProjectorCoordinatorDoesNotDoubleSpendSharedSource)
        );
        event.registerTest(
                id("projection/area_projector_waits_when_range_upgrade_is_removed"),
                new DirectGameTestInstance("area_projector_waits_when_range_upgrade_is_removed", testData(environment), EtgProjectionGameTests::areaProjectorWaitsWhenRangeUpgradeIsRemoved)
        );
        event.registerTest(
                id("projection/area_projector_rejects_partial_out_of_range_blueprint_plan"),
                new DirectGameTestInstance("area_projector_rejects_partial_out_of_range_blueprint_plan", testData(environment), EtgProjectionGameTests::areaProjectorRejectsPartialOutOfRangeBlueprintPlan)
        );
        event.registerTest(
                id("projection/area_projector_rejects_stale_partial_range_plan"),
                new DirectGameTestInstance("area_projector_rejects_stale_partial_range_plan", testData(environment), EtgProjectionGameTests::areaProjectorRejectsStalePartialRangePlan)
        );
        event.registerTest(
                id("projection/area_projector_admission_rejects_stale_world_plan_atomically"),
                new DirectGameTestInstance("area_projector_admission_rejects_stale_world_plan_atomically", testData(environment), EtgProjectionGameTests::areaProjectorAdmissionRejectsStaleWorldPlanAtomically)
        );
        event.registerTest(
                id("projection/area_projector_construction_schedule_preserves_retry_backoff_after_reload"),
                new DirectGameTestInstance("area_projector_construction_schedule_preserves_retry_backoff_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorConstructionSchedulePreservesRetryBackoffAfterReload)
        );

        event.registerTest(
                id("projection/area_projector_cancels_reserved_material_after_reload"),
                new DirectGameTestInstance("area_projector_cancels_reserved_material_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorCancelsReservedMaterialAfterReload)
        );
        event.registerTest(
                id("projection/area_projector_reconciles_reserved_material_count_after_reload"),
                new DirectGameTestInstance("area_projector_reconciles_reserved_material_count_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorReconcilesReservedMaterialCountAfterReload)
        );
        event.registerTest(
                id("projection/area_projector_retries_missing_material_when_supplied"),
                new DirectGameTestInstance("area_projector_retries_missing_material_when_supplied", testData(environment), EtgProjectionGameTests::areaProjectorRetriesMissingMaterialWhenSupplied)
        );
        event.registerTest(
                id("projection/area_projector_skips_already_satisfied_after_reload"),
                new DirectGameTestInstance("area_projector_skips_already_satisfied_after_reload", testData(environment), EtgProjectionGameTests::areaProjectorSkipsAlreadySatisfiedAfterReload)
        );

        event.registerTest(
                id("projection/area_projector_continues_partial_reservation_when_supplied"),
                new DirectGameTestInstance("area_projector_continues_partial_reservation_when_supplied", testData(environment), EtgProjectionGameTests::areaProjectorContinuesPartialReservationWhenSupplied)
        );
        event.registerTest(
                id("projection/area_projector_returns_canceled_reservation_to_adjacent_overflow"),
                new DirectGameTestInstance("area_projector_returns_canceled_reservation_to_adjacent_overflow", testData(environment), EtgProjectionGameTests::areaProjectorReturnsCanceledReservationToAdjacentOverflow)
        );

        event.registerTest(
                id("projection/area_projector_builds_mixed_material_queue_in_order"),
                new DirectGameTestInstance("area_projector_builds_mixed_material_queue_in_order", testData(environment), EtgProjectionGameTests::areaProjectorBuildsMixedMaterialQueueInOrder)
        );
        event.registerTest(
                id("projection/area_projector_rejects_mismatched_low_level_task_material"),
                new DirectGameTestInstance("area_projector_rejects_mismatched_low_level_task_material", testData(environment), EtgProjectionGameTests::areaProjectorRejectsMismatchedLowLevelTaskMaterial)
        );
        event.registerTest(
                id("projection/area_projector_rejects_unsupported_area_replace_task"),
                new DirectGameTestInstance("area_projector_rejects_unsupported_area_replace_task", testData(environment), EtgProjectionGameTests::areaProjectorRejectsUnsupportedAreaReplaceTask)
        );
        event.registerTest(
                id("projection/area_projector_builds_same_item_wall_variant"),
                new DirectGameTestInstance("area_projector_builds_same_item_wall_variant", testData(environment), EtgProjectionGameTests::areaProjectorBuildsSameItemWallVariant)
        );

        // These tests cover replacing occupied targets, protection hooks, and returning material
        // when placement is denied.
        event.registerTest(
                id("projection/area_projector_default_settings_refuse_occupied_blueprint_target"),
                new DirectGameTestInstance("area_projector_default_settings_refuse_occupied_blueprint_target", testData(environment), EtgProjectionGameTests::areaProjectorDefaultSettingsRefuseOccupiedBlueprintTarget)
        );
        event.registerTest(
                id("projection/area_projector_replaces_occupied_blueprint_target_when_allowed"),
                new DirectGameTestInstance("area_projector_replaces_occupied_blueprint_target_when_allowed", testData(environment), EtgProjectionGameTests::areaProjectorReplacesOccupiedBlueprintTargetWhenAllowed)
        );
        event.registerTest(
                id("projection/area_projector_revalidates_replacement_settings_before_spending"),
                new DirectGameTestInstance("area_projector_revalidates_replacement_settings_before_spending", testData(environment), EtgProjectionGameTests::areaProjectorRevalidatesReplacementSettingsBeforeSpending)
        );
        event.registerTest(
                id("projection/area_projector_protects_block_entity_replacement_targets"),
                new DirectGameTestInstance("area_projector_protects_block_entity_replacement_targets", testData(environment), EtgProjectionGameTests::areaProjectorProtectsBlockEntityReplacementTargets)
        );
        event.registerTest(
                id("projection/projection_protection_forbids_verifier_and_runtime_placement"),
                new DirectGameTestInstance("projection_protection_forbids_verifier_and_runtime_placement", testData(environment), EtgProjectionGameTests::projectionProtectionForbidsVerifierAndRuntimePlacement)
        );
        event.registerTest(
                id("projection/area_projector_returns_material_when_execute_protection_denies"),
                new DirectGameTestInstance("area_projector_returns_material_when_execute_protection_denies", testData(environment), EtgProjectionGameTests::areaProjectorReturnsMaterialWhenExecuteProtectionDenies)
        );
        event.registerTest(
                id("projection/area_projector_returns_unowned_task_material_when_execute_protection_denies"),
                new DirectGameTestInstance("area_projector_returns_unowned_task_material_when_execute_protection_denies", testData(environment), EtgProjectionGameTests::areaProjectorReturnsUnownedTaskMaterialWhenExecuteProtectionDenies)
        );
        event.registerTest(
                id("projection/area_projector_returns_unowned_task_material_after_canceled_session"),
                new DirectGameTestInstance("area_projector_returns_unowned_task_material_after_canceled_session", testData(environment), EtgProjectionGameTests::areaProjectorReturnsUnownedTaskMaterialAfterCanceledSession)
        );
        event.registerTest(
                id("projection/area_projector_drops_canceled_actor_for_unowned_task"),
                new DirectGameTestInstance("area_projector_drops_canceled_actor_for_unowned_task", testData(environment), EtgProjectionGameTests::areaProjectorDropsCanceledActorForUnownedTask)
        );
        event.registerTest(
                id("projection/area_projector_rejects_unowned_task_during_active_session"),
                new DirectGameTestInstance("area_projector_rejects_unowned_task_during_active_session", testData(environment), EtgProjectionGameTests::areaProjectorRejectsUnownedTaskDuringActiveSession)
        );
        event.registerTest(
                id("projection/projection_protection_runtime_receives_actor_and_projector_context"),
                new DirectGameTestInstance("projection_protection_runtime_receives_actor_and_projector_context", testData(environment), EtgProjectionGameTests::projectionProtectionRuntimeReceivesActorAndProjectorContext)
        );
    }

    /**
     * This adapter turns a plain Consumer into a function game test. Its function key is derived
     * from the test name, so the key and the registered test id share one string.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final String name;
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> info, Consumer<GameTestHelper> test) {
            // If the name passed in differs from the suffix given to registerTest, the function
            // key no longer matches the test id.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection/" + name)), info);
            this.name = name;
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // The helper is passed straight to the test body. Any scheduling, tick limits or
            // success reporting must happen inside that body.
            this.test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // This label comes from the short name without the "projection/" prefix, so it is what
            // identifies the test in reports.
            return Component.literal("ETG direct game test: " + this.name);
        }
    }

    /*
     * Game tests for the Area Projector and projection blueprint adapters; each method drives one
     * fixture in the test structure and passes or fails through the helper.
     */

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {}

    private static void areaProjectorPlacesBlueprintTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

        // The ETG check runs on every poll until it passes, so the core must fall from the 25
        // given in setup to exactly 0 once the stone appears.
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not consume ETG for the placed task");
            }
        });
    }

    private static void areaProjectorSkipsAlreadySatisfiedTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // The target is filled after queueing, so the projector finds the task already satisfied
        // when it runs it, not when it plans it.
        helper.setBlock(TARGET_POS, Blocks.STONE);

        helper.succeedWhen(() -> {
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the already-satisfied task");
            }
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            // Skipping a satisfied task must leave all 25 ETG in the core and hand the reserved
            // stone back to the projector input.
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector consumed ETG for an already-satisfied task");
            }
            if (!fixture.projector().hasInput()) {
                helper.fail("Area Projector did not return reserved material for an already-satisfied task");
            }
        });
    }

    private static void areaProjectorCancelsReservedAdjacentMaterial(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // Queueing pulls the stone out of the adjacent chest straight away; an empty slot 0 shows
        // the material is reserved before any tick runs.
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve material from the adjacent chest");
        }

        if (!fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to cancel an active build session");
        }
        if (fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Area Projector left queued work after cancellation");
        }
        // Cancelling must route the reserved stone into the projector input, not back into the
        // chest it came from.
        ItemStack returned = fixture.projector().removeInput();
        if (!returned.is(Blocks.STONE.asItem())) {
            helper.fail("Area Projector did not return reserved material after cancellation");
        }
        helper.succeed();
    }

    private static void areaProjectorPauseResumeDelaysExecution(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        if (!fixture.projector().pauseBuildSession()) {
            helper.fail("Area Projector failed to pause an active build session");
        }
        // After 40 ticks paused, the target must still be air; only after the resume may the stone
        // appear.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (!fixture.projector().resumeBuildSession()) {
                helper.fail("Area Projector failed to resume a paused build session");
            }
        });
        helper.succeedWhen(() -> helper.assertBlockPresent(Blocks.STONE, TARGET_POS));
    }

    private static void areaProjectorDefaultsToManualBuildMode(GameTestHelper helper) {
        // Zero ETG is enough here because this test only reads and toggles the mode and never
        // builds.
        ProjectorFixture fixture = setupProjector(helper, 0);
        if (fixture.projector().buildMode() != AreaProjectorBuildMode.MANUAL) {
            helper.fail("New Area Projector did not default to manual build mode");
        }
        // The toggle must report success and also move the mode from MANUAL to AUTOMATIC; either
        // failure fails the test.
        if (!fixture.projector().toggleBuildMode()
                || fixture.projector().buildMode() != AreaProjectorBuildMode.AUTOMATIC) {
            helper.fail("Area Projector did not switch from manual to automatic build mode");
        }
        helper.succeed();
    }

    private static void areaProjectorManualModePlacesNearestMatchingProjection(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        // Registering the projector in the index lets the manual placement below find it from the
        // player's position.
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        // Two stones one block apart on X give a blueprint with exactly two targets, which the
        // size check below relies on.
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS.offset(1, 0, 0))
                )
        ).blueprint().orElseThrow(() -> helper.assertionException("Manual placement source was not captured"));
        var reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Manual Placement Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Manual placement blueprint was not positioned");
        }
        // Putting the blueprint in slot 0 and opening the menu starts preview planning for this
        // player.
        fixture.projector().setItem(0, blueprintStack);
        fixture.projector().createMenu(1, player.getInventory(), player);
        // Planning is advanced by hand, 64 units per call, until the scheduler stops reporting
        // work, so the cached plan is complete before it is read.
        while (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            ProjectionPreviewPlanningScheduler.tickPlayer(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, 64);
        }
        ProjectionBuildPlan completedPlan = fixture.projector()
                .cachedBlueprintSlotPlan(player, blueprintStack)
                .orElseThrow(() -> helper.assertionException("Manual placement preview was not cached"));
        // Sorting by X makes the first entry the target nearer the source offset's origin and the
        // last entry the farther one.
        List<BlockPos> targets = completedPlan.queueableTasks()
                .stream()
                .map(ProjectionTask::targetPos)
                .sorted(Comparator.comparingInt(Vec3i::getX))
                .toList();
        if (targets.size() != 2) {
            helper.fail("Manual placement blueprint did not expose two targets");
        }

        BlockPos fartherTarget = targets.getLast();
        ItemStack heldMaterial = new ItemStack(Blocks.STONE, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, heldMaterial);
        // The player stands 3 blocks off the farther target on Z, so that target is nearest to
        // both the player and the clicked position.
        player.setPos(fartherTarget.getX() + 0.5, fartherTarget.getY(), fartherTarget.getZ() + 3.0);
        AreaProjectorManualPlacement.Result placementResult = AreaProjectorManualPlacement.placeNearest(player,
                InteractionHand.MAIN_HAND, fartherTarget);
        if (placementResult != AreaProjectorManualPlacement.Result.PLACED) {
            helper.fail("Manual mode did not place a matching projected material: " + placementResult);
        }
        if (!helper.getLevel().getBlockState(fartherTarget).is(Blocks.STONE)
                || !helper.getLevel().getBlockState(targets.getFirst()).isAir()) {
            helper.fail("Manual mode did not prioritize the target nearest the clicked projection");
        }
        // Two stones were held, so exactly one left means one was used.
        if (heldMaterial.getCount() != 1) {
            helper.fail("Manual mode did not consume exactly one held material");
        }
        helper.succeed();
    }

    private static void areaProjectorUsesGenericUpgradeSlots(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        AreaProjectorBlockEntity projector = fixture.projector();
        // Slot 6 is the first generic upgrade slot; slots 6 to 10 are filled below.
        int firstUpgradeSlot = 6;

        ItemStack noCostUpgrade = new ItemStack(ModItems.PROJECTOR_NO_COST_UPGRADE.get());
        projector.setItem(firstUpgradeSlot, noCostUpgrade);
        if (!projector.hasNoCostUpgrade()) {
            helper.fail("Area Projector did not accept a no-cost upgrade in a generic slot");
        }
        // A second no-cost upgrade must be refused by canPlaceItem, and also by setItem, which
        // leaves the slot empty.
        if (projector.canPlaceItem(firstUpgradeSlot + 1, noCostUpgrade)) {
            helper.fail("Area Projector allowed multiple no-cost upgrades");
        }
        projector.setItem(firstUpgradeSlot + 1, noCostUpgrade);
        if (!projector.getItem(firstUpgradeSlot + 1).isEmpty()) {
            helper.fail("Area Projector inserted a second no-cost upgrade");
        }

        projector.setItem(firstUpgradeSlot + 1, new ItemStack(ModItems.PROJECTOR_SPEED_UPGRADE.get()));
        projector.setItem(firstUpgradeSlot + 2, new ItemStack(ModItems.PROJECTOR_SPEED_UPGRADE.get()));
        projector.setItem(firstUpgradeSlot + 3, new ItemStack(ModItems.PROJECTOR_RANGE_UPGRADE.get()));
        projector.setItem(firstUpgradeSlot + 4, new ItemStack(ModItems.PROJECTOR_RANGE_UPGRADE.get()));

        // Expected totals for two speed and two range upgrades stacked; the values are fixed here
        // and not derived in this file.
        int expectedPlacements = 112;
        int expectedRadius = 192;
        int expectedVerticalRadius = 128;
        if (projector.effectivePlacementsPerTick() != expectedPlacements) {
            helper.fail("Area Projector did not stack speed upgrades");
        }
        if (projector.effectiveWorkRadius() != expectedRadius
                || projector.effectiveVerticalRadius() != expectedVerticalRadius) {
            helper.fail("Area Projector did not stack range upgrades");
        }
        helper.succeed();
    }

    private static void areaProjectorPlacesResetOnlyBlockEntityBlueprint(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.ETG_CRYSTAL_CORE.get()));
        helper.setBlock(SOURCE_POS, ModBlocks.ETG_CRYSTAL_CORE.get());
        CrystalCoreBlockEntity sourceCore = helper.getBlockEntity(SOURCE_POS, CrystalCoreBlockEntity.class);
        // The source core is charged with 1000 ETG so that capture can be shown to drop it.
        sourceCore.etg().receive(1000, false);
        sourceCore.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("ETG Crystal Core blueprint was not captured"));
        if (blueprint.blockEntities().size() != 1) {
            helper.fail("Reset-only block entity adapter did not record safe block entity data");
        }
        // The reset-only adapter must record one block entity entry whose safe data has no "Etg"
        // key.
        if (blueprint.blockEntities().getFirst().safeData().containsKey("Etg")) {
            helper.fail("Reset-only block entity adapter copied stored ETG");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(
                helper.getLevel(),
                blueprint,
                helper.absolutePos(TARGET_POS),
                fixture.projector()::canReach
        );
        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(
                new ProjectionVolume(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                plan
        );
        // A reset-only adapter must still raise a preview warning, since the built block will not
        // match the source's state.
        if (!preview.hasWarnings()) {
            helper.fail("Reset-only block entity adapter did not surface preview warnings");
        }
        // Null for the second argument works here; exactly one queued task is expected for the
        // single-block plan.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only block entity blueprint");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.ETG_CRYSTAL_CORE.get(), TARGET_POS);
            CrystalCoreBlockEntity targetCore = helper.getBlockEntity(TARGET_POS, CrystalCoreBlockEntity.class);
            // The placed core must start with 0 ETG even though the source held 1000.
            if (targetCore.etg().stored() != 0) {
                helper.fail("Reset-only block entity blueprint copied stored ETG");
            }
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the reset-only block entity blueprint");
            }
        });
    }

    private static void matterUpdaterAdapterCopiesSelectedTargetOnly(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());
        MatterUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, MatterUpdaterBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIAMOND_BLOCK));
        // Queued production, a full inventory slot and the running flag are set up only so the
        // test can show none of them is copied.
        if (!source.addProductionTask(1, 7)) {
            helper.fail("Matter Updater source did not accept a queued production task");
        }
        source.setSelectedTarget(3);
        source.toggleRunning();
        source.setChanged();

        ProjectionBlueprintData blueprint = captureConfiguredMatterUpdaterBlueprint(helper);
        ProjectionBlockEntityData blockEntityData = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:matter_updater".equals(blockEntityData.adapterId())) {
            helper.fail("Matter Updater adapter did not capture its configured safe-data id");
        }
        // Safe data must hold exactly one entry, selected_target stored as the string "3";
        // anything more counts as leaked state.
        if (!"3".equals(blockEntityData.safeValue("selected_target"))
                || blockEntityData.safeData().size() != 1) {
            helper.fail("Matter Updater adapter captured unsafe or incorrect safe data");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(
                helper.getLevel(),
                blueprint,
                helper.absolutePos(TARGET_POS),
                fixture.projector()::canReach
        );
        // The selected target is applied after the block is placed, so the plan must carry one
        // block entity application and at least one warning.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Matter Updater adapter did not produce a post-placement application and warning");
        }

        // Material is inserted only after the plan is built, so planning does not depend on
        // projector stock.
        insertProjectorMaterial(helper, fixture.projector(),
                new ItemStack(ModBlocks.MATTER_UPDATER_CORE.get()));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a configured Matter Updater blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.MATTER_UPDATER_CORE.get(), TARGET_POS);
            MatterUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, MatterUpdaterBlockEntity.class);
            if (target.selectedTargetIndex() != 3) {
                helper.fail("Matter Updater adapter did not apply the selected target");
            }
            // The target must get the selected target of 3 and nothing else: no inventory, no
            // running flag and nothing in queue slot 0.
            if (!target.isEmpty()) {
                helper.fail("Matter Updater adapter copied inventory contents");
            }
            if (target.running() || target.queuedRemaining(0) != 0) {
                helper.fail("Matter Updater adapter copied running state or queued work");
            }
        });
    }

    /*
     * Game tests that check how projection adapters copy the public configuration of machine blocks
     * and drop external or runtime state.
     */

    private static void dimensionUpdaterAdapterCopiesPublicConfigOnly(GameTestHelper helper) {
        // The second argument sizes the projector setup; tests that place two blocks pass 50, and
        // single-block tests pass 25.
        ProjectorFixture setup = setupProjector(helper, 50);
        BlockPos sourceContainer = SOURCE_POS.offset(1, 0, 0);
        BlockPos targetContainer = TARGET_POS.offset(0, 0, 1);
        int sourceSlot = DimensionUpdaterBlockEntity.adjacentContainerIndex(1, 0, 0);
        int targetSlot = DimensionUpdaterBlockEntity.adjacentContainerIndex(0, 0, 1);
        ProjectionTransform transform = new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, false, false, BlockPos.ZERO);

        helper.setBlock(SOURCE_POS, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(sourceContainer, Blocks.CHEST);
        DimensionUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, DimensionUpdaterBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIRT));
        source.etg().receive(750, false);
        source.setGrowthMultiplier(16);
        source.toggleAutoTill();
        source.toggleAutoHarvest();
        source.cycleFilterMode();
        source.toggleAdjacentContainerOutput(sourceSlot);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(sourceContainer));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Dimension Updater blueprint was not captured"));
        // The container at SOURCE_POS+(1,0,0) lies inside the volume, so the chest is the one
        // block entity without an adapter; the core is the only recorded entry.
        if (capture.unsupportedBlockEntities() != 1 || blueprint.blockEntities().size() != 1) {
            helper.fail("Dimension Updater adapter did not record exactly one configured safe-data entry");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:dimension_updater".equals(recorded.adapterId())) {
            helper.fail("Dimension Updater adapter did not capture its configured safe-data id");
        }
        // adjacent_output_count of 1 counts only outputs whose container lies inside the captured
        // volume.
        if (!Integer.toString(source.growthMultiplier()).equals(recorded.safeValue("growth_multiplier"))
                || !"true".equals(recorded.safeValue("auto_till"))
                || !"true".equals(recorded.safeValue("auto_harvest"))
                || !"1".equals(recorded.safeValue("adjacent_output_count"))) {
            helper.fail("Dimension Updater adapter captured unsafe or incorrect safe data");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), transform, setup.projector()::canReach);
        // A post-placement application is expected because block-entity data is written after the
        // block is placed; the non-empty warnings list shows the plan reports that state is being
        // reset or filtered.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Dimension Updater adapter did not produce a post-placement application and warning");
        }
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.DIMENSION_UPDATER_CORE.get()));
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(Blocks.CHEST));
        // The count of 2 is the number of queued placements, the core and the chest, each paid for
        // by one inserted item.
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan, transform,
                ProjectionPlacementSettings.EMPTY_ONLY) != 2) {
            helper.fail("Area Projector failed to queue a configured Dimension Updater blueprint");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.DIMENSION_UPDATER_CORE.get(), TARGET_POS);
            helper.assertBlockPresent(Blocks.CHEST, targetContainer);
            DimensionUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, DimensionUpdaterBlockEntity.class);
            if (target.growthMultiplier() != source.growthMultiplier()
                    || !target.autoTill() || !target.autoHarvest()) {
                helper.fail("Dimension Updater adapter did not apply public operating modes");
            }
            // The source held dirt in slot 0 and 750 received ETG; neither may reach the target.
            if (!target.isEmpty() || target.etg().stored() != 0) {
                helper.fail("Dimension Updater adapter copied inventory contents or stored ETG");
            }
            // cycleFilterMode ran once on the source, so the target's filter mode must stay at 0
            // and is never carried by the blueprint.
            if (target.filterMode() != 0) {
                helper.fail("Dimension Updater adapter copied filter mode state");
            }
            // The internal output was captured at source offset (1,0,0); the placed chest sits at
            // target offset (0,0,1), and the two are expected to line up only under the 90-degree
            // clockwise transform. The test requires the applied flag to stay keyed by the
            // source-relative index: the target-offset slot must read false and the source-offset
            // slot true.
            if (target.adjacentContainerOutputEnabled(targetSlot)
                    || !target.adjacentContainerOutputEnabled(sourceSlot)) {
                helper.fail("Dimension Updater adapter did not rewrite internal adjacent-container output mode");
            }
        });
    }

    private static void dimensionUpdaterAdapterDropsExternalOutputConfig(GameTestHelper helper) {
        ProjectorFixture setup = setupProjector(helper, 25);
        BlockPos externalContainer = SOURCE_POS.offset(1, 0, 0);
        int externalSlot = DimensionUpdaterBlockEntity.adjacentContainerIndex(1, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(externalContainer, Blocks.CHEST);
        DimensionUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, DimensionUpdaterBlockEntity.class);
        source.setGrowthMultiplier(16);
        source.toggleAutoTill();
        source.toggleAdjacentContainerOutput(externalSlot);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("External-output Dimension Updater blueprint was not captured"));
        // The volume covers only the core, so the chest is outside it and no unsupported block
        // entity is counted.
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Dimension Updater adapter did not safely capture the source core");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        // The chest is outside the volume, so the enabled output toward it is dropped at capture
        // and the count is 0.
        if (!"etg_engineering:dimension_updater".equals(recorded.adapterId())
                || !"16".equals(recorded.safeValue("growth_multiplier"))
                || !"true".equals(recorded.safeValue("auto_till"))
                || !"0".equals(recorded.safeValue("adjacent_output_count"))) {
            helper.fail("Dimension Updater adapter copied an external adjacent-output configuration");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), setup.projector()::canReach);
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.DIMENSION_UPDATER_CORE.get()));
        // This overload takes no transform or placement settings; one placement is expected
        // because only the core is in the blueprint.
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a Dimension Updater blueprint without external outputs");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.DIMENSION_UPDATER_CORE.get(), TARGET_POS);
            DimensionUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, DimensionUpdaterBlockEntity.class);
            if (target.growthMultiplier() != source.growthMultiplier() || !target.autoTill()) {
                helper.fail("Dimension Updater adapter dropped safe public modes with the external output");
            }
            // The source toggled this slot from its default, yet the target must report it enabled
            // again, so the external setting was never applied and the default remains.
            if (!target.adjacentContainerOutputEnabled(externalSlot)) {
                helper.fail("Dimension Updater adapter applied an external disabled-output setting");
            }
        });
    }

    private static void comprehensiveStationAdapterCopiesPublicConfigOnly(GameTestHelper helper) {
        MckrFunctionalVerificationEvidence.Session evidence = MckrFunctionalVerificationEvidence.begin(
                "etg_engineering:projection/comprehensive_station_adapter_copies_public_config_only",
                List.of(
                        "safe-public-config-preserved",
                        "relative-container-rewritten",
                        "inventory-and-runtime-excluded"));
        // If the test ends before the succeedWhen check records every evidence key, this fallback
        // is run so the session reports a failure instead of staying open.
        helper.runBeforeTestEnd(() -> evidence.complete(
                () -> helper.fail("Comprehensive Station projection timed out before producing a verdict")));
        ProjectorFixture setup = setupProjector(helper, 50);
        BlockPos sourceContainer = SOURCE_POS.offset(1, 0, 0);
        BlockPos targetContainer = TARGET_POS.offset(0, 0, 1);
        ProjectionTransform transform = new ProjectionTransform(ProjectionRotation.CLOCKWISE_90, false, false, BlockPos.ZERO);

        helper.setBlock(SOURCE_POS, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        helper.setBlock(sourceContainer, Blocks.CHEST);
        ComprehensiveStationBlockEntity source = helper.getBlockEntity(SOURCE_POS, ComprehensiveStationBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIRT));
        source.toggleMaintainStock();
        source.toggleBlueprintLock();
        source.toggleRunning();
        // The container mode is keyed by absolute world position, unlike the Dimension Updater's
        // relative slot index, so the adapter has to turn it into an offset at capture and rebuild
        // it at placement.
        source.setContainerModeForPosition(helper.absolutePos(sourceContainer), 1);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(sourceContainer));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Comprehensive Station blueprint was not captured"));
        // The chest lies inside the volume but has no adapter, so it is the one unsupported block
        // entity.
        if (capture.unsupportedBlockEntities() != 1 || blueprint.blockEntities().size() != 1) {
            helper.fail("Comprehensive Station adapter did not capture exactly one safe configured entry");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:comprehensive_station".equals(recorded.adapterId())) {
            helper.fail("Comprehensive Station adapter did not capture its configured adapter id");
        }
        if (!"true".equals(recorded.safeValue("maintain_stock"))
                || !"true".equals(recorded.safeValue("blueprint_locked"))
                || !"1".equals(recorded.safeValue("container_count"))) {
            helper.fail("Comprehensive Station adapter captured unsafe or incorrect public configuration");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), transform, setup.projector()::canReach);
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Comprehensive Station adapter did not produce a post-placement application and warning");
        }
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.COMPREHENSIVE_STATION_CORE.get()));
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(Blocks.CHEST));
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan, transform,
                ProjectionPlacementSettings.EMPTY_ONLY) != 2) {
            helper.fail("Area Projector failed to queue a configured Comprehensive Station blueprint");
        }

        helper.succeedWhen(() -> {
            boolean corePresent = helper.getBlockState(TARGET_POS)
                    .is(ModBlocks.COMPREHENSIVE_STATION_CORE.get());
            boolean containerPresent = helper.getBlockState(targetContainer)
                    .is(Blocks.CHEST);
            // The block entity is read without assertions so every verdict below can be recorded
            // as evidence even when an earlier check has already failed.
            BlockEntity candidateBlockEntity = helper.getLevel()
                    .getBlockEntity(helper.absolutePos(TARGET_POS));
            ComprehensiveStationBlockEntity target =
                    candidateBlockEntity instanceof ComprehensiveStationBlockEntity station
                            ? station
                            : null;
            boolean publicConfigPreserved = target != null && corePresent && containerPresent
                    && target.maintainStock()
                    && target.blueprintLocked();
            List<ComprehensiveStationBlockEntity.ContainerModeConfig> containerModes =
                    target == null ? List.of() : target.configuredContainerModesForProjection();
            // The single mode must point at the absolute position of the rotated target container,
            // which shows the link was stored relative to the core and rebuilt after the
            // transform.
            boolean relativeContainerRewritten = containerModes.size() == 1
                    && containerModes.getFirst().pos().equals(helper.absolutePos(targetContainer))
                    && containerModes.getFirst().mode() == 1;
            // running was toggled on the source and slot 0 was filled, so both must be reset; the
            // craft queue and stored ETG tenths must also start at zero.
            boolean inventoryAndRuntimeExcluded = target != null
                    && target.isEmpty()
                    && !target.running()
                    && target.craftQueue() == 0
                    && target.etgTenths() == 0;
            if (!corePresent || !containerPresent) {
                helper.fail("Configured Comprehensive Station projection did not place its exact blocks");
            }
            if (!publicConfigPreserved) {
                helper.fail("Comprehensive Station adapter did not copy public automation toggles");
            }
            if (!relativeContainerRewritten) {
                helper.fail("Comprehensive Station adapter did not rewrite internal container mode configuration");
            }
            if (!inventoryAndRuntimeExcluded) {
                helper.fail("Comprehensive Station adapter copied inventory or runtime state");
            }

            evidence.record("safe-public-config-preserved", publicConfigPreserved,
                    publicConfigPreserved
                            ? "Projection preserved safe public Comprehensive Station configuration."
                            : "Projection did not preserve the exact safe public Comprehensive Station configuration.");
            evidence.record("relative-container-rewritten", relativeContainerRewritten,
                    relativeContainerRewritten
                            ? "Projection rewrote the internal container link relative to the target."
                            : "Projection did not rewrite the internal container link to the target position.");
            evidence.record("inventory-and-runtime-excluded", inventoryAndRuntimeExcluded,
                    inventoryAndRuntimeExcluded
                            ? "Projection excluded inventory, running state, craft queue, and stored ETG."
                            : "Projection copied inventory or runtime-only Comprehensive Station state.");
            // An empty fallback is passed because every key has already been recorded on this
            // path.
            evidence.complete(() -> {
            });
        });
    }

    private static void comprehensiveStationAdapterDropsExternalContainerModes(GameTestHelper helper) {
        ProjectorFixture setup = setupProjector(helper, 25);
        BlockPos externalContainer = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        helper.setBlock(externalContainer, Blocks.CHEST);
        ComprehensiveStationBlockEntity source = helper.getBlockEntity(SOURCE_POS, ComprehensiveStationBlockEntity.class);
        source.toggleMaintainStock();
        // Mode 2 points at a chest outside the single-block volume, so the adapter must drop it
        // and record container_count 0.
        source.setContainerModeForPosition(helper.absolutePos(externalContainer), 2);
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("External-container station blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Comprehensive Station adapter did not safely capture the source core");
        }
        ProjectionBlockEntityData recorded = blueprint.blockEntities().getFirst();
        if (!"etg_engineering:comprehensive_station".equals(recorded.adapterId())
                || !"true".equals(recorded.safeValue("maintain_stock"))
                || !"0".equals(recorded.safeValue("container_count"))) {
            helper.fail("Comprehensive Station adapter copied an external container mode");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), setup.projector()::canReach);
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.COMPREHENSIVE_STATION_CORE.get()));
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a station blueprint without external containers");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.COMPREHENSIVE_STATION_CORE.get(), TARGET_POS);
            ComprehensiveStationBlockEntity target = helper.getBlockEntity(TARGET_POS, ComprehensiveStationBlockEntity.class);
            if (!target.maintainStock()) {
                helper.fail("Comprehensive Station adapter dropped safe public toggles with the external container");
            }
            // An empty list confirms that neither the external mode nor any rebuilt link was
            // applied.
            if (!target.configuredContainerModesForProjection().isEmpty()) {
                helper.fail("Comprehensive Station adapter applied an external container mode");
            }
        });
    }

    /**
     * The matrix is a reset-only adapter: it is recorded and gets a post-placement application,
     * but no inventory is carried.
     */
    private static void logisticsStorageAdapterResetsInventory(GameTestHelper helper) {
        ProjectorFixture setup = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageBlockEntity source = helper.getBlockEntity(SOURCE_POS, LogisticsStorageBlockEntity.class);
        source.setItem(0, new ItemStack(Blocks.DIAMOND_BLOCK));
        source.setItem(1, new ItemStack(Blocks.EMERALD_BLOCK));
        source.setChanged();

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Logistics Storage Matrix blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Logistics Storage Matrix adapter did not capture exactly one safe reset-only entry");
        }
        // Only the adapter id is checked because the matrix records no safe values.
        if (!"etg_engineering:logistics_storage_matrix".equals(blueprint.blockEntities().getFirst().adapterId())) {
            helper.fail("Logistics Storage Matrix adapter did not capture its reset-only adapter id");
        }

        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), setup.projector()::canReach);
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Logistics Storage Matrix adapter did not produce a post-placement application and warning");
        }
        insertProjectorMaterial(helper, setup.projector(), new ItemStack(ModBlocks.LOGISTICS_STORAGE_MATRIX.get()));
        if (setup.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only Logistics Storage Matrix blueprint");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.LOGISTICS_STORAGE_MATRIX.get(), TARGET_POS);
            LogisticsStorageBlockEntity target = helper.getBlockEntity(TARGET_POS, LogisticsStorageBlockEntity.class);
            // Slots 0 and 1 held blocks at the source; the placed matrix must start empty.
            if (!target.isEmpty()) {
                helper.fail("Logistics Storage Matrix adapter copied inventory contents");
            }
        });
    }

    /**
     * Checks that a projected Area Projector keeps none of its source's stored input, queued
     * projections or active build session.
     */
    private static void areaProjectorAdapterResetsRuntimeState(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity source = helper.getBlockEntity(SOURCE_POS,
                AreaProjectorBlockEntity.class);
        insertProjectorMaterial(helper, source, new ItemStack(Blocks.STONE));
        ProjectionBuildPlan sourcePlan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                stoneTask(helper, new BlockPos(6, 1, 1)), ProjectionVerificationStatus.READY)));
        // Gives the source projector live runtime state (input and an active session) before
        // capture, so the checks below can tell whether that state leaked into the copy.
        if (source.queueBlueprintBuildSession(helper.getLevel(), null, sourcePlan) != 1) {
            helper.fail("Area Projector source did not accept an active blueprint build session");
        }
        // Both corners are the same block, so the volume is just the source projector.
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Area Projector blueprint was not captured"));
        // A zero unsupported count together with exactly one block-entity entry means the
        // projector went through its own adapter and was not skipped.
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Area Projector adapter did not capture exactly one safe reset-only entry");
        }
        if (!"etg_engineering:area_projector".equals(blueprint.blockEntities().getFirst().adapterId())) {
            helper.fail("Area Projector adapter did not capture its reset-only adapter id");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // The reset-only adapter is expected to yield one post-placement application plus at least
        // one warning telling the user that state was dropped.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().isEmpty()) {
            helper.fail("Area Projector adapter did not produce a post-placement application and warning");
        }
        // The projector needs an Area Projector item as building material before it can place one.
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.AREA_PROJECTOR.get()));
        // One queued projection matches the single block in the one-block blueprint.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only Area Projector blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.AREA_PROJECTOR.get(), TARGET_POS);
            AreaProjectorBlockEntity target = helper.getBlockEntity(TARGET_POS,
                    AreaProjectorBlockEntity.class);
            // The target starts empty, so any input here could only have come from the source.
            if (target.hasInput()) {
                helper.fail("Area Projector adapter copied stored input materials");
            }
            if (target.queuedProjectionCount() != 0 || target.hasActiveBuildSession()) {
                helper.fail("Area Projector adapter copied active build session or queued work");
            }
        });
    }

    /**
     * Checks that a projected Creative Door drops its room binding, return link and room feature.
     */
    private static void creativeDoorAdapterResetsBindingState(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.CREATIVE_DOOR.get());
        CreativeDoorBlockEntity source = helper.getBlockEntity(SOURCE_POS,
                CreativeDoorBlockEntity.class);
        // These are deliberately unusual values (a far room origin, the Nether return point, the
        // GROWTH feature), so that a copied value cannot match a default by chance.
        source.bind(new BlockPos(300, 40, 300), 16, CreativeRoomFeature.GROWTH);
        source.setReturn("minecraft:the_nether", new BlockPos(12, 70, -3), 90f, 15f);
        // Marks the entity as changed so the new binding counts as saved state before capture.
        source.setChanged();
        if (!source.isBound()) {
            helper.fail("Creative Door source did not bind before capture");
        }
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Creative Door blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Creative Door adapter did not capture exactly one safe reset-only entry");
        }
        if (!"etg_engineering:creative_door".equals(blueprint.blockEntities().getFirst().adapterId())) {
            helper.fail("Creative Door adapter did not capture its reset-only adapter id");
        }
        // Puts a stone block under the target before placement.
        helper.setBlock(TARGET_POS.below(), Blocks.STONE);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // The door must report its own binding-reset warning key, not just any warning.
        if (plan.blockEntityApplications().size() != 1 || plan.warnings().stream()
                .noneMatch(warning -> "warning.etg_engineering.projection.creative_door.binding_reset"
                        .equals(warning.message()))) {
            helper.fail("Creative Door adapter did not produce its reset warning");
        }
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.CREATIVE_DOOR.get()));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a reset-only Creative Door blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.CREATIVE_DOOR.get(), TARGET_POS);
            CreativeDoorBlockEntity target = helper.getBlockEntity(TARGET_POS,
                    CreativeDoorBlockEntity.class);
            // Compares against the source's live values. A match on the room origin, the return
            // position or GROWTH means that part of the binding was carried over.
            if (target.isBound() || target.roomOrigin().equals(source.roomOrigin())
                    || target.returnPos().equals(source.returnPos())
                    || target.feature() == CreativeRoomFeature.GROWTH) {
                helper.fail("Creative Door adapter copied room binding or return-link state");
            }
        });
    }

    /**
     * Checks that a projected logistics input interface does not inherit the source's network,
     * group or access mode.
     */
    private static void logisticsInterfaceBlueprintResetsNetworkMembership(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(SOURCE_POS, ModBlocks.LOGISTICS_INPUT_INTERFACE.get());
        LogisticsInterfaceBlockEntity source = helper.getBlockEntity(SOURCE_POS,
                LogisticsInterfaceBlockEntity.class);
        // Network data is held per server. The random suffix keeps this network's name apart from
        // networks made by other tests on the same server.
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        UUID networkId = networks.createNetwork("projection-interface-" + UUID.randomUUID());
        // Uses a non-default group ("bulk") so that a copied group shows up against the expected
        // "default".
        networks.addGroup(networkId, "bulk");
        if (!source.joinStorageNetwork(networkId, "bulk", StorageAccessMode.INPUT)) {
            helper.fail("Projection fixture could not join its source interface to a network");
            // Stops here because the rest of the test depends on the source having joined the
            // network.
            return;
        }
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Network Input Interface blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Network Input Interface did not capture through its safe reset adapter");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // Only the membership-reset warning is required here. The count of applications is not
        // checked.
        if (plan.warnings().stream().noneMatch(warning -> "warning.etg_engineering.projection.logistics_interface.network_membership_reset"
                        .equals(warning.message()))) {
            helper.fail("Network Input Interface did not report its membership reset");
        }
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.LOGISTICS_INPUT_INTERFACE.get()));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue the Network Input Interface blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.LOGISTICS_INPUT_INTERFACE.get(), TARGET_POS);
            LogisticsInterfaceBlockEntity target = helper.getBlockEntity(TARGET_POS,
                    LogisticsInterfaceBlockEntity.class);
            // A reset interface has no network and no network id, and is back in the "default"
            // group.
            if (target.hasStorageNetwork() || target.storageNetworkId() != null
                    || !target.storageGroup().equals("default")) {
                helper.fail("Projected Network Input Interface copied source network membership");
            }
        });
    }

    /**
     * A volume holding exactly one machine controller should anchor on that controller, not on the
     * minimum corner.
     */
    private static void captureUsesUniqueMachineControllerAsAnchor(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        // The volume runs from x=5 to x=6, so the controller at x=6 sits at offset (1,0,0) from
        // the minimum corner.
        BlockPos controllerSourcePos = SOURCE_POS.offset(1, 0, 0);
        // When the controller lands on TARGET_POS (x=3), the stone that sat one block before it
        // lands at x=2.
        BlockPos anchoredStoneTargetPos = TARGET_POS.offset(-1, 0, 0);
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(controllerSourcePos, ModBlocks.MATTER_UPDATER_CORE.get());

        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS),
                helper.absolutePos(controllerSourcePos));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Machine-controller anchored blueprint was not captured"));
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Capture did not use the unique machine controller as the default blueprint anchor");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(TARGET_POS), fixture.projector()::canReach);
        // The controller's block-entity data must be applied at the anchor position, which is the
        // build origin, and not one block over.
        if (plan.blockEntityApplications().size() != 1
                || !plan.blockEntityApplications().getFirst().targetPos().equals(helper.absolutePos(TARGET_POS))) {
            helper.fail("Machine-controller anchored blueprint did not target safe data at the anchor");
        }
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.MATTER_UPDATER_CORE.get()));
        // Two queued projections, one for the stone and one for the controller.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 2) {
            helper.fail("Area Projector failed to queue the machine-controller anchored blueprint");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.MATTER_UPDATER_CORE.get(), TARGET_POS);
            helper.assertBlockPresent(Blocks.STONE, anchoredStoneTargetPos);
            // The projector's core is expected to hold no ETG once both blocks are built.
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the anchored machine blueprint");
            }
        });
    }

    /**
     * Same anchor rule as above, but reached through the blueprint item's two-corner capture
     * instead of calling the capture service directly.
     */
    private static void projectionBlueprintItemInfersUniqueControllerAnchor(GameTestHelper helper) {
        BlockPos controllerSourcePos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(controllerSourcePos, ModBlocks.MATTER_UPDATER_CORE.get());

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // Sneak-use marks capture corners. The first use sets a corner and the second use
        // captures.
        player.setShiftKeyDown(true);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, SOURCE_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first capture corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, controllerSourcePos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture the selected area");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint item did not store a blueprint reference"));
        // After capture, the item should already hold a placement positioned at the recorded
        // anchor.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint item did not position the freshly captured area at its recording anchor");
        }
        // The item stores only a reference. The blueprint data itself is looked up in the server
        // library by id.
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint library did not store the captured plan"))
                .data();
        // The controller sits at x=6 in a volume starting at x=5, so the offset is (1,0,0).
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Projection Blueprint item capture bypassed unique machine-controller anchor inference");
        }
        helper.succeed();
    }

    /**
     * Two controllers are inside the volume, so inference alone cannot pick one. An anchor chosen
     * first must still be in effect after the corners are set.
     */
    private static void projectionBlueprintItemPreservesAnchorFirstControllerSelection(GameTestHelper helper) {
        BlockPos selectedControllerPos = SOURCE_POS.offset(1, 0, 0);
        BlockPos farCornerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(selectedControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(farCornerPos, Blocks.STONE);

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // A plain (non-sneaking) use on a controller picks it as the anchor before any corner is
        // set.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, selectedControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept anchor-first controller selection");
        }
        // Switching to sneak turns the following uses into corner selection.
        player.setShiftKeyDown(true);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, SOURCE_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first corner after anchor-first selection");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, farCornerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture the anchor-first selected area");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Anchor-first capture did not store a blueprint reference"));
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Anchor-first capture did not position the freshly captured blueprint at its recording anchor");
        }
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Anchor-first capture was not stored in the library"))
                .data();
        // The chosen DIMENSION_UPDATER_CORE at x=6 gives offset (1,0,0), not (0,0,0) from the
        // other controller at x=5.
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Anchor-first controller selection was not preserved through two-corner capture");
        }
        helper.succeed();
    }

    /**
     * With more than one controller in the volume, capture waits until an anchor is picked from
     * the preview.
     */
    private static void projectionBlueprintItemSelectsAnchorCandidateFromPreview(GameTestHelper helper) {
        BlockPos firstControllerPos = SOURCE_POS;
        BlockPos selectedControllerPos = SOURCE_POS.offset(1, 0, 0);
        // At x=8 this controller lies outside the x=5..6 volume and must be rejected as an anchor.
        BlockPos outsideControllerPos = SOURCE_POS.offset(3, 0, 0);
        helper.setBlock(firstControllerPos, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(selectedControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(outsideControllerPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setShiftKeyDown(true);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first ambiguous-anchor corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, selectedControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not open the ambiguous anchor preview");
        }
        // Two candidate controllers are inside the volume, so the second corner opens a preview
        // instead of capturing.
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint item captured before the ambiguous anchor candidate was selected");
        }
        // Choosing a controller outside the pending volume must fail and must not capture.
        if (ProjectionBlueprintItem.selectPreviewAnchorCandidate(player, helper.absolutePos(outsideControllerPos))) {
            helper.fail("Projection Blueprint item accepted a preview anchor outside the pending ambiguous volume");
        }
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint item captured after an out-of-volume preview anchor selection");
        }
        if (!ProjectionBlueprintItem.selectPreviewAnchorCandidate(player, helper.absolutePos(selectedControllerPos))) {
            helper.fail("Projection Blueprint item did not accept a preview anchor-candidate selection");
        }
        // Using the chosen controller again completes the capture with that anchor.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, selectedControllerPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture after preview anchor selection");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Preview-anchor capture did not store a blueprint reference"));
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Preview-anchor capture did not position the freshly captured blueprint at its selected anchor");
        }
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Preview-anchor capture was not stored in the library"))
                .data();
        // The selected controller at x=6 gives offset (1,0,0) from the volume's minimum corner.
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Preview anchor-candidate selection was not preserved through capture");
        }
        helper.succeed();
    }

    /*
     * GameTest scenarios for the Projection Blueprint preview-then-confirm flow and for how a preview
     * snapshot reports material sources. Positions are relative to the test structure and are
     * converted with helper.absolutePos wherever the projection code expects world coordinates.
     */

	/**
	 * Checks that two sneak-clicks on the corners only build a preview, and that a third click on
	 * the second corner, after planning finishes, queues the work. The corners lie one block apart
	 * along x, so the fill covers two positions, and exactly two stone are stocked to match.
	 */
	private static void projectionBlueprintItemPreviewsAreaFillBeforeQueue(GameTestHelper helper) {
		ProjectorFixture fixture = setupProjector(helper, 50);
		// Registering the projector in the index lets the blueprint item find a projector for the
		// previewed area.
		ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));

		BlockPos firstCorner = SOURCE_POS;
		BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
		ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
		// The off-hand stone is the fill block, and sneaking makes the clicks select area-fill
		// corners.
		player.setShiftKeyDown(true);

		if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not accept the first area-fill corner");
		}
		if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not preview the area fill");
		}
		// After two clicks only a preview may exist. Any queued task here means the confirmation
		// step was skipped.
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Projection Blueprint item queued an area fill before the confirmation click");
		}

		// Preview planning must finish before the confirming click, otherwise there is no
		// completed preview to confirm.
		finishInteractionPreviewPlanning(helper, player);

		// Clicking the second corner again acts as the confirmation.
		if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not queue the confirmed area fill");
		}
		if (!fixture.projector().hasActiveBuildSession()
				|| fixture.projector().queuedProjectionCount() != 2
				|| fixture.projector().activeBuildSession() == null
				|| fixture.projector().activeBuildSession().totalTasks() != 2) {
			helper.fail("Projection Blueprint item did not queue the confirmed area fill session");
		}
		helper.succeed();
	}

	/**
	 * A placement-mode change made while a preview is open must replace the preview, not queue it.
	 * Confirmations that carry an outdated mode, or a review fingerprint that no longer matches,
	 * must be rejected while the pending preview is kept.
	 */
	private static void projectionPreviewSettingsRepreviewAreaFillBeforeQueue(GameTestHelper helper) {
		ProjectorFixture fixture = setupProjector(helper, 50);
		ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));

		BlockPos firstCorner = SOURCE_POS;
		BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
		ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
		player.setShiftKeyDown(true);

		if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not accept the first settings area-fill corner");
		}
		if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not create a settings area-fill preview");
		}
		if (!ProjectionBlueprintItem.applyPreviewPlacementMode(player, ProjectionPlacementMode.REPLACE_SOLID)) {
			helper.fail("Projection preview settings did not accept the server-side placement mode change");
		}
		if (ProjectionBlueprintItem.storedPlacementMode(blueprintStack) != ProjectionPlacementMode.REPLACE_SOLID) {
			helper.fail("Projection preview settings did not store the requested placement mode on the held blueprint");
		}

		// Planning runs again under REPLACE_SOLID, and the queue must stay empty afterwards.
		finishInteractionPreviewPlanning(helper, player);
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Projection preview settings queued an area fill instead of re-previewing it");
		}
		// EMPTY_ONLY no longer matches the mode stored on the preview, so this confirmation has to
		// fail.
		if (ProjectionBlueprintItem.confirmPreview(player, ProjectionPlacementMode.EMPTY_ONLY)) {
			helper.fail("Projection preview confirm accepted a stale placement mode expectation");
		}
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Stale placement mode confirmation queued area-fill work");
		}
		ProjectionPreviewReview matchingReview = currentAreaFillReview(
				helper,
				player,
				blueprintStack,
				fixture.projector(),
				firstCorner,
				secondCorner);
		// This copies the matching review with totalTasks one higher. A single differing field
		// must be enough to reject the confirmation.
		ProjectionPreviewReview staleReview = new ProjectionPreviewReview(
				matchingReview.source(),
				matchingReview.placementMode(),
				matchingReview.dimension(),
				matchingReview.volume(),
				matchingReview.totalTasks() + 1,
				matchingReview.queueableTasks(),
				matchingReview.materialRequiredCount(),
				matchingReview.materialMissingCount(),
				matchingReview.statusCounts());
		if (ProjectionBlueprintItem.confirmPreview(player, staleReview)) {
			helper.fail("Projection preview confirm accepted a stale server-review fingerprint");
		}
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Stale server-review confirmation queued area-fill work");
		}
		// The rejected attempts must leave the preview in place, so the exact review still
		// confirms afterwards.
		if (!ProjectionBlueprintItem.confirmPreview(player, matchingReview)) {
			helper.fail("Projection preview stale-review rejection did not preserve a reviewed area-fill preview");
		}
		if (!fixture.projector().hasActiveBuildSession()
				|| fixture.projector().queuedProjectionCount() != 2
				|| fixture.projector().activeBuildSession() == null
				|| !fixture.projector().activeBuildSession().placementSettings().equals(ProjectionPlacementMode.REPLACE_SOLID.settings())) {
			helper.fail("Projection preview settings did not queue the re-previewed area fill with the requested mode");
		}
		helper.succeed();
	}

	/**
	 * Switching from a solid fill to HOLLOW must regenerate the preview, and a review taken before
	 * the switch must be refused. The corners are offset by (2,2,2), which gives a 3x3x3 cube of
	 * 27 blocks. The hollow shell drops the single centre block, leaving 26 tasks.
	 */
	private static void projectionPreviewPatternRepreviewsAreaFillBeforeQueue(GameTestHelper helper) {
		int expectedTasks = 26;
		// Capacity is 25 per expected task, which is 650 here. That is ample room for the test,
		// and it is not a figure taken from any game rule.
		ProjectorFixture fixture = setupProjector(
				helper,
				25 * expectedTasks);
		ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
		// One stone for each hollow task, so nothing is reported missing when the preview is
		// confirmed.
		for (int count = 0; count < expectedTasks; count++) {
			insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		}

		BlockPos firstCorner = SOURCE_POS;
		BlockPos secondCorner = SOURCE_POS.offset(2, 2, 2);
		ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
		player.setShiftKeyDown(true);

		if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()
				|| !useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
			helper.fail("Projection Blueprint item did not create an area-pattern preview");
		}
		// This review is captured while the pattern is still solid, and it is later used as the
		// stale confirmation.
		ProjectionPreviewReview solidReview = currentAreaFillReview(
				helper,
				player,
				blueprintStack,
				fixture.projector(),
				firstCorner,
				secondCorner);
		if (!ProjectionBlueprintItem.applyPreviewAreaPattern(player, ProjectionAreaPattern.HOLLOW)) {
			helper.fail("Projection preview did not accept the server-side area pattern change");
		}
		if (ProjectionBlueprintItem.storedAreaPattern(blueprintStack) != ProjectionAreaPattern.HOLLOW) {
			helper.fail("Projection preview did not persist the requested area pattern");
		}

		finishInteractionPreviewPlanning(helper, player);
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Projection preview pattern change queued work instead of regenerating the preview");
		}
		// solidReview still describes the 27-block solid fill, so confirming it after the pattern
		// change has to fail.
		if (ProjectionBlueprintItem.confirmPreview(player, solidReview)) {
			helper.fail("Projection preview accepted a stale area-pattern confirmation review");
		}
		if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
			helper.fail("Stale area-pattern confirmation queued construction work");
		}
		ProjectionPreviewReview review = currentAreaFillReview(
				helper,
				player,
				blueprintStack,
				fixture.projector(),
				firstCorner,
				secondCorner);
		if (review.totalTasks() != expectedTasks) {
			helper.fail("Projection preview pattern did not regenerate the reviewed task count");
		}
		if (!ProjectionBlueprintItem.confirmPreview(player, review)) {
			helper.fail("Projection preview did not confirm the regenerated area pattern");
		}
		if (!fixture.projector().hasActiveBuildSession()
				|| fixture.projector().queuedProjectionCount() != expectedTasks
				|| fixture.projector().activeBuildSession() == null
				|| fixture.projector().activeBuildSession().totalTasks() != expectedTasks) {
			helper.fail("Projection preview did not admit the confirmed hollow construction pattern");
		}
		helper.succeed();
	}

	/**
	 * Builds a plan by hand and checks how the material report splits stone across its sources,
	 * then checks that the snapshot survives the network codec.
	 */
	private static void projectionPreviewSnapshotReportsProjectorMaterialSources(GameTestHelper helper) {
		ProjectorFixture fixture = setupProjector(helper, 50);
		// Stock in the scenario: two stone in the projector plus one in the adjacent chest.
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
		setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
		ProjectionBuildPlan reservationPlan = ProjectionBuildPlan.fromResults(List.of(
				new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY)));
		// This queues one task for TARGET_POS, which reserves one of the two projector stone.
		// After that, one is stored and free, and one is reserved.
		if (fixture.projector().queueAreaFillBuildSession(helper.getLevel(), reservationPlan) != 1) {
			helper.fail("Area Projector did not reserve material for source attribution");
		}
		BlockPos thirdTargetPos = SECOND_TARGET_POS.offset(1, 0, 0);
		BlockPos fourthTargetPos = SECOND_TARGET_POS.offset(2, 0, 0);
		BlockPos fifthTargetPos = SECOND_TARGET_POS.offset(3, 0, 0);
		// There are five stone tasks. Three are READY, one is ALREADY_SATISFIED and one is
		// WAITING_SUPPORT. All five count as required, so required is 5.
		ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
				new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
				new ProjectionPlanVerifier.Result(stoneTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.READY),
				new ProjectionPlanVerifier.Result(stoneTask(helper, thirdTargetPos), ProjectionVerificationStatus.READY),
				new ProjectionPlanVerifier.Result(stoneTask(helper, fourthTargetPos), ProjectionVerificationStatus.ALREADY_SATISFIED),
				new ProjectionPlanVerifier.Result(stoneTask(helper, fifthTargetPos), ProjectionVerificationStatus.WAITING_SUPPORT)));
		ProjectionMaterialReport materialReport = plan.materialReportAgainstSourceDetails(
				fixture.projector().materialSourcesWithReservations(helper.getLevel()),
				ProjectionMaterialBill.empty(),
				plan.alreadySatisfiedMaterialBill());
		ProjectionPreviewSnapshot.PlacementModePreview placementModeMaterialPreview = ProjectionPreviewSnapshot.PlacementModePreview.fromPlan(
				ProjectionPlacementMode.EMPTY_ONLY,
				ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(fifthTargetPos)),
				plan,
				materialReport);
		ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
						ProjectionPreviewSnapshot.Source.AREA_FILL,
						ProjectionPlacementMode.EMPTY_ONLY,
						helper.getLevel().dimension().identifier().toString(),
						ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(fifthTargetPos)),
						plan,
						262144,
						materialReport,
						List.of(placementModeMaterialPreview))
				.withMaterialPullPreviews(List.of(new ProjectionPreviewSnapshot.MaterialPullPreview(new ItemStack(Blocks.STONE), 1L, 3L, 4L)));
		if (snapshot.materialReport().size() != 1) {
			helper.fail("Projection preview snapshot did not include projector material-source rows");
		}
		ProjectionMaterialReport.Entry entry = snapshot.materialReport().getFirst();
		// Worked totals: available is 2, made of 1 stored in the projector and 1 in the adjacent
		// chest. The reserved stone is not counted as available. Missing is 5 − 2 − 1 reserved − 1
		// already satisfied = 1.
		if (entry.required() != 5L
				|| entry.available() != 2L
				|| entry.projectorStored() != 1L
				|| entry.adjacentContainers() != 1L
				|| entry.reserved() != 1L
				|| entry.alreadySatisfied() != 1L
				|| entry.missing() != 1L) {
			helper.fail("Projection preview snapshot material-source row did not separate required, stored, adjacent, reserved, already-satisfied, and missing counts");
		}
		// The three source rows are the projector (stored), the chest and the projector
		// (reserved). The reserved row carries the projector position.
		if (entry.sources().size() != 3
				|| entry.sources().stream().noneMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.PROJECTOR
				&& source.count() == 1L
				&& fixture.projector().getBlockPos().equals(source.pos()))
				|| entry.sources().stream().noneMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER
				&& source.count() == 1L
				&& helper.absolutePos(CHEST_POS).equals(source.pos()))
				|| entry.sources().stream().noneMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.RESERVED
				&& source.count() == 1L
				&& fixture.projector().getBlockPos().equals(source.pos()))) {
			helper.fail("Projection preview snapshot material-source row did not carry exact source positions");
		}
		// Only 4 target rows remain because the already-satisfied task is left out. The first row
		// is TARGET_POS, whose stone is reserved, and get(3) is the WAITING_SUPPORT task.
		if (snapshot.materialTargetRows().size() != 4
				|| !"minecraft:stone".equals(snapshot.materialTargetRows().getFirst().itemId())
				|| !helper.absolutePos(TARGET_POS).equals(snapshot.materialTargetRows().getFirst().targetPos())
				|| snapshot.materialTargetRows().getFirst().origin() != ProjectionTaskOrigin.BLUEPRINT
				|| snapshot.materialTargetRows().getFirst().status() != ProjectionVerificationStatus.READY
				|| snapshot.materialTargetRows().getFirst().count() != 1L
				|| snapshot.materialTargetRows().getFirst().reservedCount() != 1L
				|| snapshot.materialTargetRows().get(1).reservedCount() != 0L
				|| snapshot.materialTargetRows().get(3).status() != ProjectionVerificationStatus.WAITING_SUPPORT) {
			helper.fail("Projection preview snapshot did not expose per-target material consumption rows");
		}

		// Encodes and decodes through the real payload codec so that any field the codec drops
		// makes the test fail.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
		ProjectionPreviewPayload.STREAM_CODEC.encode(buffer, ProjectionPreviewPayload.of(snapshot));
		ProjectionPreviewSnapshot decodedSnapshot = ProjectionPreviewPayload.STREAM_CODEC.decode(buffer)
				.snapshot()
				.orElseThrow();
		if (decodedSnapshot.materialReport().isEmpty()
				|| decodedSnapshot.materialReport().getFirst().sources().size() != 3
				|| !helper.absolutePos(CHEST_POS).equals(decodedSnapshot.materialReport().getFirst().sources().get(1).pos())) {
			helper.fail("Projection preview payload did not round-trip material-source positions");
		}
		if (decodedSnapshot.materialTargetRows().size() != 4
				|| !helper.absolutePos(TARGET_POS).equals(decodedSnapshot.materialTargetRows().getFirst().targetPos())
				|| decodedSnapshot.materialTargetRows().getFirst().status() != ProjectionVerificationStatus.READY
				|| decodedSnapshot.materialTargetRows().getFirst().reservedCount() != 1L
				|| decodedSnapshot.materialTargetRows().get(3).status() != ProjectionVerificationStatus.WAITING_SUPPORT) {
			helper.fail("Projection preview payload did not round-trip material target rows");
		}
		if (decodedSnapshot.materialPullPreviews().size() != 1
				|| decodedSnapshot.materialPullableCount() != 1L
				|| decodedSnapshot.materialPlayerInventoryCount() != 3L
				|| decodedSnapshot.materialProjectorInputCapacity() != 4L) {
			helper.fail("Projection preview payload did not round-trip material pull diagnostics");
		}
		// The per-mode preview was built from the same report, so its counts must match the main
		// entry exactly.
		ProjectionPreviewSnapshot.PlacementModePreview decodedPlacementModeMaterialPreview =
				decodedSnapshot.placementModePreview(ProjectionPlacementMode.EMPTY_ONLY).orElseThrow();
		if (decodedPlacementModeMaterialPreview.materials().size() != 1) {
			helper.fail("Projection preview payload did not round-trip placement-mode material detail rows");
		}
		ProjectionPreviewSnapshot.PlacementModeMaterialPreview decodedMaterial =
				decodedPlacementModeMaterialPreview.materials().getFirst();
		if (!decodedMaterial.stack().is(Blocks.STONE.asItem())
				|| decodedMaterial.required() != 5L
				|| decodedMaterial.projectorStored() != 1L
				|| decodedMaterial.adjacentContainers() != 1L
				|| decodedMaterial.reserved() != 1L
				|| decodedMaterial.alreadySatisfied() != 1L
				|| decodedMaterial.missing() != 1L) {
			helper.fail("Projection preview placement-mode material detail did not round-trip source counts");
		}
		// materialItemCount is 4, which matches the four target rows rather than the five required
		// stone.
		if (snapshot.materialItemCount() != 4L
				|| snapshot.materialRequiredCount() != 5L
				|| snapshot.materialAvailableCount() != 2L
				|| snapshot.materialProjectorStoredCount() != 1L
				|| snapshot.materialAdjacentContainerCount() != 1L
				|| snapshot.materialReservedCount() != 1L
				|| snapshot.materialAlreadySatisfiedCount() != 1L
				|| snapshot.materialMissingCount() != 1L) {
			helper.fail("Projection preview snapshot material-source summary totals were incorrect");
		}
		helper.succeed();
	}

    // Projection preview game tests that check snapshots, review fingerprints, geometry packets
    // and the planning scheduler.

    private static void projectionPreviewSnapshotReportsOmittedStatusCounts(GameTestHelper helper) {
        BlockPos thirdTargetPos = SECOND_TARGET_POS.offset(1, 0, 0);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.OCCUPIED),
                new ProjectionPlanVerifier.Result(stoneTask(helper, thirdTargetPos), ProjectionVerificationStatus.OCCUPIED)
        ));
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(thirdTargetPos)),
                plan,
                1
        );
        // Budget 1 keeps only the first cell, the READY one, so both OCCUPIED cells must show up
        // in the omitted per-status counts and READY must count zero.
        if (!snapshot.truncated()
                || snapshot.cells().size() != 1
                || snapshot.omittedCells() != 2
                || snapshot.omittedCount(ProjectionVerificationStatus.OCCUPIED) != 2
                || snapshot.omittedCount(ProjectionVerificationStatus.READY) != 0) {
            helper.fail("Projection preview snapshot did not report omitted cell status counts");
        }
        helper.succeed();
    }

    /**
     * Builds the same 40-task plan under a budget of 1 and a budget of 40, then checks that review
     * rows, fingerprint and review difference do not depend on that budget.
     */
    private static void projectionPreviewReviewDoesNotDependOnCellBudget(GameTestHelper helper) {
        int taskCount = 40;
        List<ProjectionPlanVerifier.Result> results = new ArrayList<>();
        for (int x = 0; x < taskCount; x++) {
            results.add(new ProjectionPlanVerifier.Result(
                    stoneTask(helper, TARGET_POS.offset(x, 0, 0)),
                    ProjectionVerificationStatus.READY
            ));
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(results);
        ProjectionVolume volume = ProjectionVolume.between(helper.absolutePos(TARGET_POS),
                helper.absolutePos(TARGET_POS.offset(taskCount - 1, 0, 0)));
        ProjectionPreviewSnapshot limited = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                plan,
                1
        );
        ProjectionPreviewSnapshot full = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                plan,
                taskCount
        );
        RegistryFriendlyByteBuf limitedBuffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        RegistryFriendlyByteBuf fullBuffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewPayload.STREAM_CODEC.encode(limitedBuffer, ProjectionPreviewPayload.of(limited));
        ProjectionPreviewPayload.STREAM_CODEC.encode(fullBuffer, ProjectionPreviewPayload.of(full));
        ProjectionPreviewSnapshot decodedLimited = ProjectionPreviewPayload.STREAM_CODEC
                .decode(limitedBuffer)
                .snapshot()
                .orElseThrow();
        ProjectionPreviewSnapshot decodedFull = ProjectionPreviewPayload.STREAM_CODEC
                .decode(fullBuffer)
                .snapshot()
                .orElseThrow();
        List<ProjectionPreviewSnapshot.Cell> limitedGeometry = roundTripPreviewGeometry(helper, limited);
        List<ProjectionPreviewSnapshot.Cell> fullGeometry = roundTripPreviewGeometry(helper, full);
        // Both decoded preview payloads must carry no cells, because geometry travels only through
        // the separate geometry packets. The budget of 1 leaves 39 of the 40 cells omitted, while
        // the full budget sends all 40 as geometry.
        if (!decodedLimited.cells().isEmpty()
                || !decodedFull.cells().isEmpty()
                || limitedGeometry.size() != 1
                || decodedLimited.omittedCells() != taskCount - 1
                || fullGeometry.size() != taskCount) {
            helper.fail("Projection preview review tracer did not exercise different cell budgets");
        }
        // Review rows are capped at 32 no matter the budget, so the 40-task plan reaches the cap
        // and both payloads must carry identical rows.
        if (decodedLimited.reviewStatusRows().size() != 32
                || !decodedLimited.reviewStatusRows().equals(decodedFull.reviewStatusRows())) {
            helper.fail("Projection preview payload did not preserve bounded review diagnostics");
        }
        // The fingerprint is built from the whole plan, not the cells kept, so it must survive
        // encoding and match across the two budgets.
        if (!limited.reviewStatusFingerprint().equals(decodedLimited.reviewStatusFingerprint())
                || !full.reviewStatusFingerprint().equals(decodedFull.reviewStatusFingerprint())
                || !decodedLimited.reviewStatusFingerprint().equals(decodedFull.reviewStatusFingerprint())) {
            helper.fail("Projection preview payload did not preserve the full-plan review fingerprint");
        }
        ProjectionPreviewReview limitedReview = ProjectionPreviewReview.fromSnapshot(decodedLimited);
        ProjectionPreviewReview fullReview = ProjectionPreviewReview.fromSnapshot(decodedFull);
        if (fullReview.differenceFrom(limitedReview) != ProjectionPreviewReview.Difference.NONE) {
            helper.fail("Projection preview confirmation review changed with the render cell budget");
        }
        helper.succeed();
    }

    private static void projectionPreviewGeometryChunkRespectsPacketBudget(GameTestHelper helper) {
        List<ProjectionPreviewSnapshot.Cell> cells = new ArrayList<>();
        // Each cell gets a 128-character reason, and all 128 cells go into one chunk, so the
        // encoded packet is a worst case that must still fit in 65536 bytes.
        String protectionReason = "x".repeat(128);
        for (int index = 0; index < 128; index++) {
            cells.add(new ProjectionPreviewSnapshot.Cell(
                    helper.absolutePos(TARGET_POS.offset(index, 0, 0)),
                    Blocks.STONE.defaultBlockState(),
                    ProjectionVerificationStatus.FORBIDDEN,
                    ProjectionTaskOrigin.BLUEPRINT,
                    protectionReason
            ));
        }
        ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk =
                ProjectionPreviewGeometryStream.partition(
                        1L,
                        ProjectionPreviewUpdate.Owner.COMMAND,
                        cells,
                        128
                ).getFirst();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewGeometryPayload.STREAM_CODEC.encode(buffer, new ProjectionPreviewGeometryPayload(chunk));
        if (buffer.readableBytes() > 65536) {
            helper.fail("Projection preview geometry chunk exceeded its worst-case packet budget");
        }
        helper.succeed();
    }

    private static void projectionPreviewAreaCursorRespectsWorkBudget(GameTestHelper helper) {
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(BlockPos.ZERO),
                helper.absolutePos(new BlockPos(2, 2, 2))
        );
        // A one-element array lets the verifier lambda count its calls, since a captured local int
        // cannot be changed inside the lambda.
        int[] verifierCalls = new int[1];
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forArea(
                volume,
                ProjectionAreaPattern.FRAME,
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState(),
                27,
                ignored -> true,
                task -> {
                    verifierCalls[0]++;
                    return new ProjectionPlanVerifier.Result(
                            task,
                            ProjectionVerificationStatus.READY
                    );
                }
        );

        // The area is 3x3x3, so the work total is 27 positions, but the frame pattern hands only
        // 20 of them to the verifier. The first ten positions walked must hold nine frame cells
        // and one skipped cell, so completed work counts positions visited, not verifier calls.
        if (preparation.advance(10) != 10
                || preparation.completedWork() != 10
                || preparation.totalWork() != 27
                || verifierCalls[0] != 9
                || preparation.complete()) {
            helper.fail("Projection preview area cursor exceeded or misreported its first work budget");
        }
        // The budget of 32 exceeds the 17 positions left, so advance reports 17 rather than 32,
        // and the finished plan holds exactly the 20 frame results.
        if (preparation.advance(32) != 17
                || !preparation.complete()
                || preparation.plan().totalResults() != 20) {
            helper.fail("Projection preview area cursor did not publish the complete frame plan deterministically");
        }
        helper.succeed();
    }

    private static void projectionPreviewNewPlanningTicketCancelsOld(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBuildPlanPreparation oldPreparation = ProjectionBuildPlanPreparation.forTasks(
                List.of(
                        ProjectionTask.markerReference(helper.absolutePos(TARGET_POS)),
                        ProjectionTask.markerReference(helper.absolutePos(SECOND_TARGET_POS))
                ),
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        ProjectionBuildPlanPreparation newPreparation = ProjectionBuildPlanPreparation.forTasks(
                List.of(ProjectionTask.markerReference(helper.absolutePos(SOURCE_POS))),
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        int[] oldPublications = new int[1];
        int[] newPublications = new int[1];

        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                oldPreparation,
                plan -> oldPublications[0]++
        );
        // The second submit uses the same player and owner before any tick runs, so it must
        // supersede the first ticket rather than queue behind it.
        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                newPreparation,
                plan -> newPublications[0]++
        );
        int processed = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                8
        );
        // Processed is 1 with a budget of 8, so only the new single-task job ran; the old two-task
        // job neither spent budget nor published.
        if (processed != 1 || oldPublications[0] != 0 || newPublications[0] != 1) {
            helper.fail("A superseded projection preview planning ticket published or consumed work");
        }
        helper.succeed();
    }

    private static void projectionPreviewSchedulerPublishesVerifiedBatchesBeforeCompletion(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forTasks(
                List.of(
                        ProjectionTask.markerReference(helper.absolutePos(TARGET_POS)),
                        ProjectionTask.markerReference(helper.absolutePos(SECOND_TARGET_POS)),
                        ProjectionTask.markerReference(helper.absolutePos(SOURCE_POS))
                ),
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        int[] streamedResults = new int[1];
        int[] finalPublications = new int[1];

        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                preparation,
                results -> streamedResults[0] += results.size(),
                plan -> finalPublications[0]++
        );
        // A budget of 2 against three tasks means the first tick streams two verified results
        // while the final plan stays unpublished.
        int firstBatch = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                2
        );
        if (firstBatch != 2 || streamedResults[0] != 2 || finalPublications[0] != 0) {
            helper.fail("Projection preview did not publish its first verified server batch immediately");
        }
        int secondBatch = ProjectionPreviewPlanningScheduler.tickPlayer(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                2
        );
        // The last tick handles the one remaining task, streams it, and must publish the final
        // plan exactly once in that same tick.
        if (secondBatch != 1 || streamedResults[0] != 3 || finalPublications[0] != 1) {
            helper.fail("Projection preview did not finish after streaming every verified server batch");
        }
        helper.succeed();
    }

    private static void projectionPreviewSchedulerLimitsEachJobToOneBatchPerTick(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        List<ProjectionTask> tasks = new ArrayList<>();
        for (int index = 0; index < 129; index++) {
            tasks.add(ProjectionTask.markerReference(helper.absolutePos(TARGET_POS.offset(index, 0, 0))));
        }
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forTasks(
                tasks,
                ignored -> true,
                task -> new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        );
        ProjectionPreviewPlanningScheduler.submit(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                preparation,
                ignored -> {
                }
        );

        // Baseline taken just before the tick, so the check measures only the work this one
        // tickServer pass consumed, whatever earlier ticks did; 129 tasks means a single 64-item
        // batch cannot finish the job.
        int completedBeforeTick = preparation.completedWork();
        ProjectionPreviewPlanningScheduler.tickServer(helper.getLevel().getServer());
        // Passes at exactly 64; more than that means one job got a second batch within the same
        // server tick.
        if (preparation.completedWork() - completedBeforeTick > 64) {
            helper.fail("Projection preview consumed more than one visible server batch in a tick");
        }
        // The job is left unfinished on purpose, so it is cancelled here to keep a live ticket for
        // this player and owner from carrying into later ticks.
        ProjectionPreviewPlanningScheduler.cancel(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION
        );
        helper.succeed();
    }

    private static void projectionPreviewReviewFingerprintCoversMaterialsOutsideDiagnostics(GameTestHelper helper) {
        List<ProjectionMaterialBill.Entry> baselineMaterials = new ArrayList<>();
        // Items are sorted by registry key so both material lists hold the same 18 items in the
        // same order on every run; empty default stacks are skipped.
        BuiltInRegistries.ITEM.stream()
                .filter(item -> !item.getDefaultInstance().isEmpty())
                .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                .limit(18L)
                .forEach(item -> baselineMaterials.add(new ProjectionMaterialBill.Entry(
                        item.getDefaultInstance(),
                        baselineMaterials.size() == 16 ? 2L : 1L
                )));
        if (baselineMaterials.size() != 18) {
            helper.fail("Projection review material tracer could not collect enough registered materials");
        }

        // The changed list swaps the counts of entries 16 and 17, giving 1 and 2 in place of 2 and
        // 1. Both sit past the 16 diagnostic rows, so only a fingerprint covering every material
        // can see the change.
        List<ProjectionMaterialBill.Entry> changedMaterials = new ArrayList<>(baselineMaterials);
        changedMaterials.set(
                16,
                new ProjectionMaterialBill.Entry(baselineMaterials.get(16).stack(), 1L)
        );
        changedMaterials.set(
                17,
                new ProjectionMaterialBill.Entry(baselineMaterials.get(17).stack(), 2L)
        );
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(TARGET_POS),
                helper.absolutePos(TARGET_POS.offset(17, 0, 0))
        );
        ProjectionPreviewSnapshot baseline = materialReviewSnapshot(helper, volume, baselineMaterials);
        ProjectionPreviewSnapshot changed = materialReviewSnapshot(helper, volume, changedMaterials);
        ProjectionPreviewReview baselineReview = ProjectionPreviewReview.fromSnapshot(baseline);
        ProjectionPreviewReview changedReview = ProjectionPreviewReview.fromSnapshot(changed);

        // Exactly 16 material rows shows the diagnostics were cut short, so the changed entries
        // really fall outside what is displayed.
        if (baselineReview.materialRows().size() != 16) {
            helper.fail("Projection review material tracer did not exercise truncated diagnostics");
        }
        if (baselineReview.differenceFrom(changedReview) != ProjectionPreviewReview.Difference.MATERIAL_COUNTS) {
            helper.fail("Projection review material fingerprint ignored a change outside diagnostics");
        }
        helper.succeed();
    }

    private static ProjectionPreviewSnapshot materialReviewSnapshot(
            GameTestHelper helper,
            ProjectionVolume volume,
            List<ProjectionMaterialBill.Entry> materials
    ) {
        // A snapshot built by hand for 18 planned and 18 READY cells. It carries no cells, no
        // optional parts and no material reports, so a difference between two reviews can only
        // come from the material list.
        return new ProjectionPreviewSnapshot(
                ProjectionPreviewSnapshot.Source.AREA_FILL,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                18,
                18,
                materials,
                List.of(),
                Map.of(ProjectionVerificationStatus.READY, 18L),
                null,
                null,
                null,
                null,
                List.of(),
                List.of(),
                List.of(),
                0
        );
    }

    private static void projectionPreviewReviewFingerprintCoversMaterialSourcesOutsideDiagnostics(GameTestHelper helper) {
        ItemStack material = new ItemStack(Blocks.STONE);
        List<ProjectionMaterialReport.Source> baselineSources = new ArrayList<>();
        for (int index = 0; index < 18; index++) {
            baselineSources.add(new ProjectionMaterialReport.Source(
                    material,
                    ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER,
                    helper.absolutePos(TARGET_POS.offset(index, 0, 0)),
                    1L
            ));
        }
        // The changed sources raise entry 16 to a count of 2 and drop entry 17. Both changes sit
        // beyond the 16 displayed source rows.
        List<ProjectionMaterialReport.Source> changedSources = new ArrayList<>(baselineSources);
        changedSources.set(
                16,
                new ProjectionMaterialReport.Source(
                        material,
                        ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER,
                        helper.absolutePos(TARGET_POS.offset(16, 0, 0)),
                        2L
                )
        );
        // Removal happens after the set at index 16, so that index still points at the replaced
        // entry.
        changedSources.remove(17);
        ProjectionPreviewReview baselineReview = ProjectionPreviewReview.fromSnapshot(
                materialSourceReviewSnapshot(helper, material, baselineSources)
        );
        ProjectionPreviewReview changedReview = ProjectionPreviewReview.fromSnapshot(
                materialSourceReviewSnapshot(helper, material, changedSources)
        );
        if (baselineReview.materialSourceRows().size() != 16) {
            helper.fail("Projection review material-source tracer did not exercise truncated diagnostics");
        }
        if (baselineReview.differenceFrom(changedReview)
                != ProjectionPreviewReview.Difference.MATERIAL_COUNTS) {
            helper.fail("Projection review material fingerprint ignored a source change outside diagnostics");
        }
        helper.succeed();
    }

    private static ProjectionPreviewSnapshot materialSourceReviewSnapshot(
            GameTestHelper helper,
            ItemStack material,
            List<ProjectionMaterialReport.Source> sources
    ) {
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(TARGET_POS),
                helper.absolutePos(TARGET_POS.offset(17, 0, 0))
        );
        // The report totals 18 are kept the same in both snapshots, so any detected change comes
        // only from the per-source list.
        ProjectionMaterialReport.Entry report = new ProjectionMaterialReport.Entry(
                material,
                18L,
                18L,
                0L,
                0L,
                0L,
                0L,
                18L,
                sources
        );
        return new ProjectionPreviewSnapshot(
                ProjectionPreviewSnapshot.Source.AREA_FILL,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                volume,
                18,
                18,
                List.of(),
                List.of(report),
                Map.of(ProjectionVerificationStatus.READY, 18L),
                null,
                null,
                null,
                null,
                List.of(),
                List.of(),
                List.of(),
                0
        );
    }

    /*
     * Game tests for projection previews: machine group scans, area-fill confirm and cancel,
     * pulling materials from the player inventory, and rejecting or clearing bad pending area-fill data.
     */

    private static void machineGroupScanPreviewReportsDiscoveredCells(GameTestHelper helper) {
        // The returned anchor is relative to the test structure and must be made absolute before
        // it reaches the level.
        BlockPos anchorPos = setupConnectedMachineGroupWithNoise(helper);
        ProjectionMachineGroupCapture.Preview preview = ProjectionMachineGroupCapture.preview(
                helper.getLevel(),
                helper.absolutePos(anchorPos),
                ProjectionCaptureService.DEFAULT_SETTINGS,
                16,
                2
        );
        ProjectionPreviewSnapshot snapshot = preview.snapshot()
                .orElseThrow(() -> helper.assertionException("Machine group scan preview was missing"));

        // Five blocks are found but only two cells are kept in the snapshot, with the anchor
        // first; the other three are counted as omitted, so 2 shown plus 3 omitted equals the 5
        // tasks.
        if (
                preview.discoveredBlocks() != 5
                        || preview.limitExceeded()
                        || snapshot.source() != ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN
                        || snapshot.totalTasks() != 5
                        || snapshot.queueableTasks() != 5
                        || snapshot.count(ProjectionVerificationStatus.READY) != 5
                        || snapshot.cells().size() != 2
                        || snapshot.cells().getFirst().origin() != ProjectionTaskOrigin.SCAN_ANCHOR
                        || !snapshot.cells().getFirst().pos().equals(helper.absolutePos(anchorPos))
                        || snapshot.omittedCells() != 3
                        || snapshot.omittedCount(ProjectionVerificationStatus.READY) != 3
                        || snapshot.layers().size() != 1
                        || snapshot.layers().getFirst().totalTasks() != 5
        ) {
            helper.fail("Machine group scan preview did not summarize discovered cells correctly");
        }
        // The bounds must hug the discovered machines (3 by 1 by 3), not the wider region that
        // also holds the dirt noise.
        if (
                snapshot.volume().xSize() != 3
                        || snapshot.volume().ySize() != 1
                        || snapshot.volume().zSize() != 3
        ) {
            helper.fail("Machine group scan preview did not report the tight discovered bounds");
        }
        // Dirt placed by the setup sits inside the bounding box but is not connected, so it must
        // never appear as a cell.
        if (snapshot.cells().stream().anyMatch(cell -> cell.state().is(Blocks.DIRT))) {
            helper.fail("Machine group scan preview included unrelated bounding-box noise");
        }

        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(),
                helper.getLevel().registryAccess()
        );
        ProjectionPreviewPayload.STREAM_CODEC.encode(buffer, ProjectionPreviewPayload.of(snapshot));
        ProjectionPreviewSnapshot decodedSnapshot = ProjectionPreviewPayload.STREAM_CODEC
                .decode(buffer)
                .snapshot()
                .orElseThrow();
        // Geometry is checked through its own round trip because the preview payload itself drops
        // per-cell data.
        List<ProjectionPreviewSnapshot.Cell> decodedGeometry = roundTripPreviewGeometry(helper, snapshot);
        // The payload carries no cell list of its own: decoded cells stay empty while the geometry
        // is sent separately, yet the omitted READY count of 3 has to survive encoding.
        if (
                decodedSnapshot.source() != ProjectionPreviewSnapshot.Source.MACHINE_GROUP_SCAN
                        || !decodedSnapshot.cells().isEmpty()
                        || decodedGeometry.size() != 2
                        || decodedGeometry.getFirst().origin() != ProjectionTaskOrigin.SCAN_ANCHOR
                        || decodedSnapshot.omittedCount(ProjectionVerificationStatus.READY) != 3
        ) {
            helper.fail("Machine group scan preview did not round-trip through the preview payload");
        }
        helper.succeed();
    }

    private static void projectionPreviewConfirmQueuesAreaFill(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
        player.setShiftKeyDown(true);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first confirm-action area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a confirm-action area-fill preview");
        }
        // Picking both corners only builds a preview; nothing may reach the projector until
        // confirm is called.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview queued before the explicit confirm action");
        }

        // Planning runs across ticks, so it has to finish before the review is taken, or the
        // review would not match the pending fill that confirm checks against.
        finishInteractionPreviewPlanning(helper, player);
        ProjectionPreviewReview review = currentAreaFillReview(
                helper,
                player,
                blueprintStack,
                fixture.projector(),
                firstCorner,
                secondCorner
        );
        if (!ProjectionBlueprintItem.confirmPreview(player, review)) {
            helper.fail("Projection preview confirm action did not queue the reviewed pending area fill");
        }

        // Corners one block apart along x give two cells, so exactly two tasks are queued,
        // matching the two stone stacks inserted.
        if (!fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 2
                || fixture.projector().activeBuildSession() == null
                || fixture.projector().activeBuildSession().totalTasks() != 2) {
            helper.fail("Projection preview confirm action queued an invalid area-fill session");
        }
        helper.succeed();
    }

    private static void projectionPreviewCancelClearsAreaFill(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
        player.setShiftKeyDown(true);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first cancel-action area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a cancel-action area-fill preview");
        }

        if (!ProjectionBlueprintItem.cancelPreview(player)) {
            helper.fail("Projection preview cancel action did not clear the pending area fill");
        }

        ProjectionBlueprintItem.ProjectionBlueprintDebugState debug =
                ProjectionBlueprintItem.debugState(blueprintStack);
        // Cancel has to clear the anchor and the pending placement as well as the fill flag; a
        // surviving anchor would let the next click start from a stale corner.
        if (debug.pendingAreaFill()
                || debug.areaAnchor().isPresent()
                || debug.hasPendingPlacement()) {
            helper.fail("Projection preview cancel did not clear the Area Fill interaction session");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview cancel action queued area-fill work");
        }
        // After a cancel, a confirm with no review must find nothing to queue.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview confirm action queued work after cancel");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Canceled projection preview left confirmable area-fill work behind");
        }
        helper.succeed();
    }

    private static void projectionPreviewPullMaterialsFromPlayerInventory(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.STONE));
        player.getInventory().setItem(1, new ItemStack(Blocks.STONE, 2));
        player.setShiftKeyDown(true);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first pull-action area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a pull-action area-fill preview");
        }
        // The session is stored as flat boolean keys directly in CustomData, not nested under one
        // session tag; a copied tag has to rebuild the same session on a new stack.
        CompoundTag copiedSessionTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        if (!copiedSessionTag.getBooleanOr("ProjectionAreaAnchorSet", false)
                || !copiedSessionTag.getBooleanOr("ProjectionPendingAreaFillSet", false)
                || copiedSessionTag.contains("ProjectionInteractionSession")) {
            helper.fail("Projection interaction session did not preserve its flat CustomData contract");
        }
        // A fresh stack carrying only the copied tag checks that the session lives entirely in the
        // item data and in nothing tied to the original stack.
        blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        blueprintStack.set(DataComponents.CUSTOM_DATA, CustomData.of(copiedSessionTag));
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!ProjectionBlueprintItem.refreshPreview(player, ProjectionPlacementMode.EMPTY_ONLY)) {
            helper.fail("Projection preview refresh did not restore the copied interaction session");
        }
        finishInteractionPreviewPlanning(helper, player);
        ProjectionBlueprintItem.ProjectionBlueprintDebugState refreshedSession =
                ProjectionBlueprintItem.debugState(blueprintStack);
        if (!refreshedSession.pendingAreaFill()
                || refreshedSession.areaAnchor().isEmpty()
                || refreshedSession.hasPendingPlacement()) {
            helper.fail("Projection preview refresh changed the copied Area Fill interaction session");
        }
        // Refresh is read-only: the projector stays empty, the two stone in slot 1 stay put, the
        // core keeps 50 and no work is queued.
        if (fixture.projector().storedMaterials().totalItemCount() != 0
                || player.getInventory().getItem(1).getCount() != 2
                || fixture.core().etg().stored() != 50
                || fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview refresh changed resources or queued work");
        }

        // Pull moves exactly the missing stone, two for two cells, from slot 1 into the projector,
        // yet still queues nothing until confirm.
        if (!ProjectionBlueprintItem.pullPreviewMaterials(player, ProjectionPlacementMode.EMPTY_ONLY)) {
            helper.fail("Projection preview pull action did not move missing materials from player inventory");
        }
        finishInteractionPreviewPlanning(helper, player);
        if (fixture.projector().storedMaterials().totalItemCount() != 2
                || !player.getInventory().getItem(1).isEmpty()) {
            helper.fail("Projection preview pull action did not transfer the expected player inventory stack");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview pull action queued work before confirmation");
        }

        ProjectionPreviewReview review = currentAreaFillReview(
                helper,
                player,
                blueprintStack,
                fixture.projector(),
                firstCorner,
                secondCorner
        );
        if (!ProjectionBlueprintItem.confirmPreview(player, review)) {
            helper.fail("Projection preview pull action did not preserve the confirmable area-fill preview");
        }
        if (!fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 2) {
            helper.fail("Projection preview pull action did not leave a valid confirmed build session");
        }
        ProjectionBlueprintItem.ProjectionBlueprintDebugState confirmedSession =
                ProjectionBlueprintItem.debugState(blueprintStack);
        if (confirmedSession.pendingAreaFill()
                || confirmedSession.areaAnchor().isPresent()
                || confirmedSession.hasPendingPlacement()) {
            helper.fail("Projection preview confirm did not clear the copied Area Fill interaction session");
        }
        // A second confirm with the same review must fail because the first one cleared the
        // session; the queue has to stay at 2.
        if (ProjectionBlueprintItem.confirmPreview(player, review)
                || fixture.projector().queuedProjectionCount() != 2) {
            helper.fail("Projection preview confirm queued the copied interaction session more than once");
        }
        helper.succeed();
    }

    private static void projectionPreviewRejectsMismatchedPendingAreaFillData(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // The material id names stone but the stored block state is glass, so the pending data
        // contradicts itself and must be refused.
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.GLASS.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview accepted mismatched pending Area Fill material and state data");
        }
        // A refused confirm must place nothing and leave the stored stone and the 25 units in the
        // core untouched.
        helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
        if (fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 0
                || fixture.projector().storedMaterials().totalItemCount() != 1
                || fixture.core().etg().stored() != 25) {
            helper.fail("Mismatched pending Area Fill data changed Projector resources or work");
        }
        // A rejected confirm also removes the stored pending-fill key, so the bad data cannot be
        // retried on a later use.
        if (ProjectionBlueprintItem.debugState(blueprintStack).pendingAreaFill()
                || blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Mismatched pending Area Fill data left a stale interaction session");
        }
        helper.succeed();
    }

    private static void projectionPreviewRefreshClearsMismatchedPendingAreaFillData(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.GLASS.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.refreshPreview(player)) {
            helper.fail("Projection preview refresh accepted mismatched pending Area Fill material and state data");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview refresh left mismatched Area Fill data armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewRefreshClearsInvalidPendingAreaPattern(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.STONE.defaultBlockState()
        );
        // The material and the state agree here, so only the unknown pattern name can be the
        // reason refresh refuses the data.
        CustomData.update(DataComponents.CUSTOM_DATA, blueprintStack, tag ->
                tag.putString("ProjectionPendingAreaFillPattern", "invalid_pattern")
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.refreshPreview(player)) {
            helper.fail("Projection preview refresh accepted an invalid pending Area Fill pattern");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview refresh left an invalid Area Fill pattern armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewPullClearsMismatchedPendingAreaFillData(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(helper.absolutePos(TARGET_POS), helper.absolutePos(TARGET_POS)),
                "minecraft:stone",
                Blocks.GLASS.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // One stone in slot 1 would be enough to pull; it must stay there because the session is
        // invalid.
        player.getInventory().setItem(1, new ItemStack(Blocks.STONE));

        if (ProjectionBlueprintItem.pullPreviewMaterials(player)) {
            helper.fail("Projection preview pull accepted mismatched pending Area Fill material and state data");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview pull left mismatched Area Fill data armed");
        }
        if (player.getInventory().getItem(1).getCount() != 1) {
            helper.fail("Projection preview pull moved material for an invalid Area Fill session");
        }
        helper.succeed();
    }

    private static void projectionPreviewClearsUnsafePendingAreaFillData(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        BlockPos min = helper.absolutePos(TARGET_POS);
        // 262_144 blocks along x is far past any volume the preview should accept, so the
        // persisted pending data must be refused and wiped rather than expanded into tasks.
        ProjectionVolume unsafeVolume = ProjectionVolume.between(min, min.offset(262_144, 0, 0));
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                unsafeVolume,
                "minecraft:stone",
                Blocks.STONE.defaultBlockState()
        );
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview accepted an unsafe persisted Area Fill volume");
        }
        if (fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Unsafe persisted Area Fill volume queued Projector work");
        }
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Unsafe persisted Area Fill volume left a stale interaction session");
        }
        // Clearing the invalid session has to leave the stack indistinguishable from a freshly
        // crafted blueprint, not a half-cleared one with leftover keys.
        if (!ProjectionBlueprintItem.isBlankBlueprint(blueprintStack)) {
            helper.fail("Cleared unsafe Area Fill data did not restore a blank Projection Blueprint");
        }
        helper.succeed();
    }

    private static void projectionPreviewClearsPartialPendingAreaFillCoordinates(GameTestHelper helper) {
        ItemStack blueprintStack = pendingAreaFillBlueprint(
                helper,
                ProjectionVolume.between(BlockPos.ZERO, BlockPos.ZERO),
                "minecraft:stone",
                Blocks.STONE.defaultBlockState());
        // Removing only the min-X key leaves the other pending Area Fill coordinates and the set
        // flag in place, giving a half-written selection that the refresh must reject and disarm.
        CustomData.update(DataComponents.CUSTOM_DATA, blueprintStack, tag -> tag.remove(
                "ProjectionPendingAreaFillMinX"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (ProjectionBlueprintItem.refreshPreview(player)) {
            helper.fail("Projection preview accepted partial pending Area Fill coordinates");
        }
        // Rejecting is not enough: the set flag must also be cleared, or the item would stay armed
        // with incomplete coordinates.
        if (blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains("ProjectionPendingAreaFillSet")) {
            helper.fail("Projection preview left partial Area Fill coordinates armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewConfirmRequiresBlueprintSlot(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Recorded blueprint confirm source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Confirm Action Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a recorded-blueprint slot-gated preview");
        }
        // Using the blueprint item only positions a preview; the projector must still have no
        // session and an empty queue at this point.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Recorded-blueprint preview queued before the explicit confirm action");
        }
        ProjectionPreviewReview review = currentBlueprintReview(
                helper,
                player,
                blueprintStack,
                fixture.projector(),
                blueprint,
                TARGET_POS);
        // The review is built against this projector, but the blueprint sits in the player's hand
        // rather than the projector slot, so confirm must refuse and must keep the pending
        // placement.
        if (ProjectionBlueprintItem.confirmPreview(player, review)) {
            helper.fail("Projection preview confirm action queued a recorded blueprint outside the projector slot");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection preview confirm action discarded the positioned blueprint");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview confirm action still changed the projector queue");
        }
        helper.succeed();
    }

    private static void projectionBlueprintItemPreviewsPositionedBlueprintWithoutProjector(GameTestHelper helper) {
        ProjectionPreviewServerEvents.resetForTests();
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Projector-free preview source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Projector-free Preview Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not preview a positioned blueprint without a projector");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projector-free preview did not retain the positioned blueprint");
        }
        // Shifting by +1 on X from a zero offset must give an offset of (1,0,0), and the pending
        // placement must carry the same transform, so the session and the stored placement stay in
        // step.
        if (!ProjectionBlueprintItem.nudgeHeldProjection(player, 1, 0, 0)) {
            helper.fail("Projector-free preview did not accept a transform update");
        }
        ProjectionBlueprintItem.ProjectionBlueprintDebugState transformed =
                ProjectionBlueprintItem.debugState(blueprintStack);
        if (!transformed.transform().offset().equals(new BlockPos(1, 0, 0))
                || transformed.pendingPlacement().isEmpty()
                || !transformed.pendingPlacement().orElseThrow().transform().equals(transformed.transform())) {
            helper.fail("Projection interaction session did not synchronize the pending transform");
        }
        // Tick arguments are the caller-supplied clock: 0 starts the preview, 50 falls inside the
        // refresh throttle and must do nothing, and 100 is past the throttle but the blueprint is
        // unchanged and its planning job is still running, so a restart must also be refused.
        if (!ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 0)) {
            helper.fail("Server tick did not start the main-hand positioned blueprint preview");
        }
        if (ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 50)) {
            helper.fail("Server tick refreshed the held blueprint preview before the throttle elapsed");
        }
        if (ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 100)) {
            helper.fail("Server tick restarted an unchanged held blueprint preview while planning was active");
        }
        if (!ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            helper.fail("Unchanged held blueprint preview lost its active planning job");
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.DIRT));
        // Ticking once with dirt in the main hand checks that losing the held blueprint keeps the
        // INTERACTION_SESSION planning job rather than discarding it, so switching back can resume
        // instead of replanning.
        ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 101);
        if (!ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            helper.fail("Switching away from a held blueprint discarded its saved preview progress");
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // A client reselect request for the same stack must return false: the saved planning job
        // is reused, and true here would mean the preview was restarted from scratch.
        if (ProjectionPreviewServerEvents.requestHeldBlueprintPreview(player)) {
            helper.fail("Client reselect request restarted the saved held blueprint preview");
        }
        if (ProjectionPreviewServerEvents.tickHeldBlueprintPreview(player, 102)) {
            helper.fail("Switching back to the same held blueprint restarted its saved preview");
        }
        // This is the no-argument confirm; even with a valid pending placement it must refuse,
        // because queuing only happens through a projector blueprint slot.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projector-free positioned blueprint queued without the projector slot");
        }
        helper.succeed();
    }

    private static void areaProjectorBlueprintSlotQueuesPositionedBlueprint(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Projector blueprint slot source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Projector Slot Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a projector-slot preview");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint item did not retain a pending placement for the projector slot");
        }
        // The same stack, still carrying its pending placement, is placed in slot 0, which the
        // projector reads as its blueprint slot.
        fixture.projector().setItem(0, blueprintStack);
        fixture.projector().toggleBuildMode();
        // Neither inserting the item nor toggling build mode may queue anything; only
        // tryStartBlueprintSlot starts work.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Area Projector blueprint slot queued work before the Start button action");
        }
        if (!fixture.projector().tryStartBlueprintSlot(player)) {
            helper.fail("Area Projector blueprint slot did not queue the positioned blueprint");
        }
        // The capture covers a single stone block, so a valid start gives exactly one queued
        // projection whose session has one task.
        if (!fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 1
                || fixture.projector().activeBuildSession() == null
                || fixture.projector().activeBuildSession().totalTasks() != 1) {
            helper.fail("Area Projector blueprint slot queued an invalid build session");
        }
        // After a successful start the pending placement is consumed, so the same placement cannot
        // be queued a second time.
        if (ProjectionBlueprintItem.hasPendingPlacement(fixture.projector().getItem(0))) {
            helper.fail("Area Projector blueprint slot did not clear the queued placement");
        }
        helper.succeed();
    }

    private static void areaProjectorBlueprintSlotDoesNotRestartUnchangedPreview(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(
                        helper.absolutePos(SOURCE_POS),
                        helper.absolutePos(SOURCE_POS))).blueprint().orElseThrow(() ->
                helper.assertionException("Unchanged slot preview source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Unchanged Slot Preview Blueprint",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Unchanged slot preview did not position its blueprint");
        }
        fixture.projector().setItem(0, blueprintStack);
        AreaProjectorMenu menu = (AreaProjectorMenu) fixture.projector().createMenu(
                1,
                player.getInventory(),
                player);
        // Drains the AREA_PROJECTOR planning job in batches of 64 until it reports done, so the
        // checks below start from a completed preview rather than one still being planned.
        while (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            ProjectionPreviewPlanningScheduler.tickPlayer(
                    player,
                    ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    64);
        }
        // Runs 101 broadcasts, enough to pass any per-tick refresh throttle, so that a menu sync
        // which wrongly sees the slot as changed would restart planning and be caught.
        for (int tick = 0; tick <= 100; tick++) {
            menu.broadcastChanges();
        }
        if (ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            helper.fail("Unchanged Area Projector blueprint slot restarted its completed preview");
        }
        // Opening a second menu with id 2 checks that menu creation alone does not restart a
        // preview whose blueprint and placement have not changed.
        fixture.projector().createMenu(2, player.getInventory(), player);
        if (ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            helper.fail("Reopening an Area Projector restarted its completed blueprint preview");
        }
        // Build mode is switched only after the preview has completed, so the toggle cannot be
        // what finishes or restarts it.
        fixture.projector().toggleBuildMode();
        // Counts protection checks so the test can tell whether Start re-verified the finished preview
        int[] startVerificationCalls = {0};
        // The rule allows every position, so Start cannot fail because of protection; the counter
        // alone shows whether Start ran protection checks again on the completed preview, which it
        // must not do synchronously.
        registerProjectionProtectionRule(helper, (level, pos, context) -> {
            startVerificationCalls[0]++;
            return ProjectionProtection.AccessResult.allow();
        });
        if (!fixture.projector().tryStartBlueprintSlot(player)) {
            helper.fail("Area Projector did not admit its completed blueprint preview");
        }
        if (startVerificationCalls[0] != 0) {
            helper.fail("Area Projector synchronously reverified its completed preview on Start");
        }
        helper.succeed();
    }

    private static void areaProjectorBlueprintSlotRejectsAmbiguousPendingPreview(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        fixture.projector().setItem(0, blueprintStack);
        fixture.projector().toggleBuildMode();

        // An ambiguous pending preview must be refused, the queue must stay empty, and both the
        // Area Fill and confirm set flags must be cleared on the stack left in the slot.
        if (fixture.projector().tryStartBlueprintSlot(player)) {
            helper.fail("Area Projector blueprint slot accepted an ambiguous pending preview");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Ambiguous pending preview changed the Area Projector queue");
        }
        ItemStack rejected = fixture.projector().getItem(0);
        CompoundTag rejectedTag = rejected.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Area Projector blueprint slot left the ambiguous interaction session armed");
        }
        helper.succeed();
    }

    private static void mainHandPreviewRejectsAmbiguousPendingPreview(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        // The main-hand refresh applies the same rule as the slot path: refuse, then disarm both
        // pending flags.
        if (ProjectionBlueprintItem.refreshMainHandBlueprintPreview(player)) {
            helper.fail("Main-hand automatic preview accepted an ambiguous pending preview");
        }
        CompoundTag rejectedTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Main-hand automatic preview left the ambiguous interaction session armed");
        }
        helper.succeed();
    }

    private static void areaProjectorSlotPreviewRejectsAmbiguousPendingPreview(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        // Sending a slot preview at the projector must reject the ambiguous stack the same way;
        // this test does not register the projector or insert material, so the rejection cannot
        // come from the projector index or from missing material.
        if (ProjectionBlueprintItem.sendPendingPlacementPreviewAtProjector(
                helper.getLevel(),
                player,
                fixture.projector(),
                blueprintStack)) {
            helper.fail("Area Projector slot preview accepted an ambiguous pending preview");
        }
        CompoundTag rejectedTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Area Projector slot preview left the ambiguous interaction session armed");
        }
        helper.succeed();
    }

    private static void projectionPreviewSettingsRejectAmbiguousPendingPreview(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack blueprintStack = ambiguousPendingPreviewBlueprint(helper, player);
        if (ProjectionBlueprintItem.applyPreviewPlacementMode(player, ProjectionPlacementMode.REPLACE_SOLID)) {
            helper.fail("Projection preview settings accepted an ambiguous pending preview");
        }
        CompoundTag rejectedTag = blueprintStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (rejectedTag.contains("ProjectionPendingAreaFillSet")
                || rejectedTag.contains("ProjectionPendingConfirmSet")) {
            helper.fail("Projection preview settings left the ambiguous interaction session armed");
        }
        // The ambiguity check must run before the mode is written, so a refused request leaves the
        // stored mode at EMPTY_ONLY instead of REPLACE_SOLID.
        if (ProjectionBlueprintItem.storedPlacementMode(blueprintStack) != ProjectionPlacementMode.EMPTY_ONLY) {
            helper.fail("Projection preview settings changed mode before rejecting the ambiguous session");
        }
        helper.succeed();
    }

    private static void projectionPreviewCancelClearsRecordedBlueprint(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);

        // The volume is a single block at SOURCE_POS, so the blueprint holds one stone. One stone
        // in the projector is enough to build it.
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Recorded blueprint cancel source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Cancel Action Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a recorded-blueprint cancel preview");
        }

        if (!ProjectionBlueprintItem.cancelPreview(player)) {
            helper.fail("Projection preview cancel action did not clear the pending recorded blueprint");
        }

        ProjectionBlueprintItem.ProjectionBlueprintDebugState debug = ProjectionBlueprintItem.debugState(blueprintStack);
        // Cancel drops only the pending placement. The library reference must stay, so the same
        // recording can be previewed again.
        if (debug.hasPendingPlacement() || !debug.hasReference()) {
            helper.fail("Projection preview cancel corrupted the recorded-blueprint interaction session");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection preview cancel action queued recorded-blueprint work");
        }
        // After a cancel there is nothing left to confirm, so confirm must report false and leave
        // the projector idle.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection preview confirm action queued recorded-blueprint work after cancel");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Canceled recorded-blueprint preview left confirmable work behind");
        }

        helper.succeed();
    }

    private static void projectionBlueprintClearHeldRecordingRemovesPreviewState(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(SOURCE_POS, Blocks.STONE);

        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Recorded blueprint clear source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Clear Recording Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a preview before clearing the recording");
        }
        // The pending placement is checked first, so the clear below is shown to remove real
        // preview state.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint item did not retain a pending placement before clearing");
        }

        if (!ProjectionBlueprintItem.clearHeldRecording(player)) {
            helper.fail("Projection Blueprint item did not clear the held recording");
        }

        // Clearing the held recording removes everything tied to it: the library reference, the
        // captured summary and the pending placement. Any leftover would let a later confirm act
        // on it.
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint clear left the library reference on the item");
        }
        if (ProjectionBlueprintItem.capturedProjectionSummary(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint clear left a recorded summary on the item");
        }
        if (ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Projection Blueprint clear left a pending placement on the item");
        }
        // With the recording cleared, confirm has nothing to act on and must return false.
        if (ProjectionBlueprintItem.confirmPreview(player)) {
            helper.fail("Projection Blueprint clear left confirmable work behind");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection Blueprint clear queued work unexpectedly");
        }

        helper.succeed();
    }

    private static void projectionPreviewPullMaterialsRequiresBlueprintSlot(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        helper.setBlock(SOURCE_POS, Blocks.STONE);

        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Recorded blueprint pull source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .store(blueprint, "Pull Materials Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.getInventory().setItem(1, new ItemStack(Blocks.STONE));

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            helper.fail("Projection Blueprint item did not create a recorded-blueprint slot-gated material preview");
        }
        // Pulling preview materials needs a projector slot start. Without one the call must return
        // false and move nothing.
        if (ProjectionBlueprintItem.pullPreviewMaterials(player, ProjectionPlacementMode.EMPTY_ONLY)) {
            helper.fail("Recorded-blueprint preview pull action moved materials outside the projector slot");
        }
        // The projector began empty, so its total must stay 0, and the stone in inventory slot 1
        // must still be there.
        if (fixture.projector().storedMaterials().totalItemCount() != 0L || player.getInventory().getItem(1).isEmpty()) {
            helper.fail("Recorded-blueprint preview pull action changed materials without a projector slot start");
        }
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Recorded-blueprint preview pull action queued work without a projector slot start");
        }
        // A rejected pull must keep the positioned preview, so the player can still act on it.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Recorded-blueprint preview pull action discarded the positioned blueprint");
        }

        helper.succeed();
    }

    private static void projectionBlueprintItemRepreviewsAreaFillAfterStateChange(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        ProjectionProjectorIndex.register(helper.getLevel(), fixture.projector().getBlockPos());
        // Two stairs are inserted, one for each block of the 2-block fill confirmed at the end.
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.OAK_STAIRS));
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.OAK_STAIRS));

        BlockPos firstCorner = SOURCE_POS;
        BlockPos secondCorner = SOURCE_POS.offset(1, 0, 0);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.OAK_STAIRS));
        // Sneaking with a block in the off hand makes the blueprint item fill an area with that
        // block between two clicked corners.
        player.setShiftKeyDown(true);
        player.setYRot(0.0F);
        ProjectionMarkerPlacement.ProjectionData firstProjection = projectedOffhandData(helper, player, secondCorner, Direction.UP);
        if (firstProjection == null) {
            helper.fail("Projection Blueprint item could not derive the first area-fill stair state");
        }

        if (!useProjectionBlueprintOn(helper, player, blueprintStack, firstCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the first state-change area-fill corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not preview the first area-fill stair state");
        }

        player.setYRot(90.0F);
        ProjectionMarkerPlacement.ProjectionData changedProjection = projectedOffhandData(helper, player, secondCorner, Direction.UP);
        // Stairs take their facing from the player's yaw, so turning from 0 to 90 degrees has to
        // give a different derived state. If it doesn't, the re-preview below would test nothing,
        // so the test fails here first.
        if (changedProjection == null || changedProjection.state().equals(firstProjection.state())) {
            helper.fail("Projection Blueprint item test did not create a changed area-fill block state");
        }
        // A click on the same corner after the fill state changed must only redo the preview. It
        // must never confirm the earlier preview, because that was planned for the old stair
        // state.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not re-preview the changed area-fill stair state");
        }
        // After the re-preview the projector must still be idle. Any queued task here would mean
        // the stale preview was confirmed.
        if (fixture.projector().hasActiveBuildSession() || fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Projection Blueprint item confirmed an area fill after the fill state changed");
        }

        // Planning has to finish before the next click, or that click would still find the preview
        // being planned and could not confirm it.
        finishInteractionPreviewPlanning(helper, player);
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, secondCorner).consumesAction()) {
            helper.fail("Projection Blueprint item did not queue the re-previewed area fill");
        }
        // The fill spans SOURCE_POS and the block one step east of it, so the area holds 2 blocks.
        // That should queue exactly 2 projections and a session of 2 tasks, matching the two
        // stairs put into the projector.
        if (!fixture.projector().hasActiveBuildSession()
                || fixture.projector().queuedProjectionCount() != 2
                || fixture.projector().activeBuildSession() == null
                || fixture.projector().activeBuildSession().totalTasks() != 2) {
            helper.fail("Projection Blueprint item did not queue the confirmed changed-state area fill session");
        }

        helper.succeed();
    }

    private static void machineGroupCaptureKeepsConnectedEtgBlocksOnly(GameTestHelper helper) {
        BlockPos anchorPos = setupConnectedMachineGroupWithNoise(helper);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
                helper.getLevel(),
                helper.absolutePos(anchorPos),
                ProjectionCaptureService.DEFAULT_SETTINGS,
                16
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Connected machine group scan did not capture a blueprint");
        }
        // The setup places 5 connected blocks plus dirt noise. Discovered and captured counts must
        // both be 5, so the noise is neither scanned nor copied.
        if (groupCapture.discoveredBlocks() != 5 || groupCapture.capture().capturedBlocks() != 5) {
            helper.fail("Connected machine group scan captured the wrong block count");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint()
                .orElseThrow(() -> helper.assertionException("Machine group blueprint was missing"));
        // The 5 connected blocks fit a 3 by 1 by 3 box. Bounds any larger would mean the box was
        // padded or widened by the noise.
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 3) {
            helper.fail("Machine group capture did not retain the tight transformed bounds");
        }
        // The scan origin becomes the anchor, so its offset inside the blueprint must be zero.
        if (!blueprint.anchorOffset().equals(BlockPos.ZERO)) {
            helper.fail("Machine group capture did not use the selected scan origin as the anchor");
        }
        // Dirt can lie inside the bounding box without touching the group. Any dirt entry means
        // the capture copied the box instead of the connected set.
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            if (block.state().is(Blocks.DIRT)) {
                helper.fail("Machine group capture copied unrelated blocks inside the bounding box");
            }
        }

        helper.succeed();
    }

    private static void projectionBlueprintItemCapturesMachineGroupFromSelectedAnchor(GameTestHelper helper) {
        BlockPos anchorPos = setupConnectedMachineGroupWithNoise(helper);
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        // The first click only selects the scan origin, so no reference may exist yet. The second
        // click on the same position confirms and runs the scan.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, anchorPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the machine group scan origin");
        }
        if (ProjectionBlueprintReference.read(blueprintStack).isPresent()) {
            helper.fail("Projection Blueprint item captured a machine group before the confirmation click");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, anchorPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not scan the selected machine group");
        }

        ProjectionBlueprintReference reference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Machine group capture did not store a blueprint reference"));
        // A fresh group capture is positioned at its own scan anchor right away, so a pending
        // placement must already exist.
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            helper.fail("Machine group capture did not position the freshly captured blueprint at its scan anchor");
        }
        ProjectionBlueprintData blueprint = ProjectionBlueprintLibrary.get(helper.getLevel().getServer())
                .find(reference.id())
                .orElseThrow(() -> helper.assertionException("Machine group capture was not stored in the library"))
                .data();
        // The stored library copy must keep the same 5 blocks and zero anchor as the direct
        // capture.
        if (blueprint.blockCount() != 5 || !blueprint.anchorOffset().equals(BlockPos.ZERO)) {
            helper.fail("Projection Blueprint item stored an invalid machine group blueprint");
        }
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            if (block.state().is(Blocks.DIRT)) {
                helper.fail("Projection Blueprint item machine group scan copied unrelated bounding-box content");
            }
        }

        helper.succeed();
    }

    private static void projectionBlueprintCommandRefreshesStaleReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command refresh blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintReference reference = library.store(blueprint, "Command Blueprint", "tester");
        helper.setBlock(SOURCE_POS, Blocks.GLASS);
        ProjectionBlueprintData replacementBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command refresh replacement blueprint was not captured"));
        ProjectionBlueprintReference currentReference = library.replace(reference.id(), replacementBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command refresh library replacement failed"));
        // Replacing a library entry must keep the old revision resolvable. The lookup by the old
        // reference must return FOUND with the old checksum, or stale items could not be detected
        // and refreshed.
        ProjectionBlueprintLibrary.LookupResult retainedLookup = library.resolve(reference);
        if (retainedLookup.status() != ProjectionBlueprintLibrary.LookupStatus.FOUND
                || !retainedLookup.revision().orElseThrow().checksum().equals(reference.checksum())) {
            helper.fail("Projection Blueprint library did not retain the old reference revision after replacement");
        }
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        // result is declared outside the try so the success check can read it after dispatch.
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint refresh_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint refresh command failed: " + exception.getMessage());
            // This return looks redundant after fail, but without it result would not be
            // definitely assigned when the check below reads it.
            return;
        }
        // The refresh_held command reports success by returning 1. Any other count counts as
        // failure, even when no exception was thrown.
        if (result != 1) {
            helper.fail("Projection Blueprint refresh command did not report success");
        }
        ProjectionBlueprintReference refreshedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint command removed the reference"));
        // The held item starts with the superseded reference. After the refresh it must equal the
        // reference that replace returned, not merely still have one.
        if (!currentReference.equals(refreshedReference)) {
            helper.fail("Projection Blueprint command did not refresh the stale reference from the server library");
        }

        helper.succeed();
    }

    /*
     * Game tests for the projection blueprint subcommands under "etg projection_blueprint" and for the
     * armed re-record capture on the item. Each test captures one- or two-block volumes from the live
     * test structure, stores them in the server-wide blueprint library and drives the command
     * dispatcher as a mock survival player holding the blueprint item.
     */

    /**
     * Checks that duplicating a held reference copies the revision the item points at, not the
     * library's newest revision, and that the copy gets its own id starting at revision 1.
     */
    private static void projectionBlueprintCommandDuplicatesReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command duplicate blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintReference reference = library.store(blueprint, "Command Blueprint", "tester");
        // Changing the block before the second capture makes the replacement checksum differ from
        // the original, which the later checks rely on to tell held and latest revisions apart.
        helper.setBlock(SOURCE_POS, Blocks.GLASS);
        ProjectionBlueprintData replacementBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command duplicate replacement blueprint was not captured"));
        // After this replace the library entry is ahead of the item: the stack still holds the
        // revision-1 reference stored below, which is the historical revision the command has to
        // copy.
        ProjectionBlueprintReference currentReference = library.replace(reference.id(), replacementBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command duplicate library replacement failed"));
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        // Assigned only inside the try; every catch path returns, so it is always set when the
        // checks below run.
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint duplicate_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            // A syntax or execution error from the dispatcher is reported as a test failure with
            // its message rather than escaping the test.
            helper.fail("Projection Blueprint duplicate command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint duplicate command did not report success");
        }

        // The command rewrites the reference on the held stack in place, so the same ItemStack is
        // read back to see its result.
        ProjectionBlueprintReference duplicateReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint duplicate command removed the reference"));
        if (duplicateReference.id().equals(reference.id())) {
            helper.fail("Projection Blueprint duplicate command did not create a new library id");
        }
        if (!duplicateReference.checksum().equals(reference.checksum())) {
            helper.fail("Projection Blueprint duplicate command did not copy the held historical revision checksum");
        }
        // This check only means something because the replace above produced a different checksum;
        // if both captures yielded identical data it could not fail.
        if (duplicateReference.checksum().equals(currentReference.checksum())) {
            helper.fail("Projection Blueprint duplicate command copied the latest revision instead of the held revision");
        }
        if (duplicateReference.revision() != 1) {
            helper.fail("Projection Blueprint duplicate command did not create a fresh revision");
        }
        ProjectionBlueprintLibrary.Entry duplicateEntry = library.find(duplicateReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint duplicate command did not store a library entry"));
        // The original blueprint and the replacement each cover one block, so comparing block
        // counts only catches a gross mismatch; the checksum checks above are what separate the
        // revisions.
        if (duplicateEntry.data().blockCount() != blueprint.blockCount()) {
            helper.fail("Projection Blueprint duplicate command stored the wrong blueprint data");
        }
        helper.succeed();
    }

    /**
     * Checks that rebinding points the held item at another existing library entry, which must
     * yield a reference equal to the one the library returned when that entry was stored.
     */
    private static void projectionBlueprintCommandRebindsReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        // The second block sits one step along x so the two one-block captures hold different
        // block states.
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.GLASS);
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintData firstBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command rebind first blueprint was not captured"));
        ProjectionBlueprintData secondBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS.offset(1, 0, 0)), helper.absolutePos(SOURCE_POS.offset(1, 0, 0)))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command rebind second blueprint was not captured"));
        ProjectionBlueprintReference firstReference = library.store(firstBlueprint, "First Command Blueprint", "tester");
        ProjectionBlueprintReference secondReference = library.store(secondBlueprint, "Second Command Blueprint", "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, firstReference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rebind_held " + secondReference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint rebind command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint rebind command did not report success");
        }

        ProjectionBlueprintReference reboundReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint rebind command removed the reference"));
        // Compares whole references, so id, revision, checksum and name must all match the stored
        // second entry.
        if (!secondReference.equals(reboundReference)) {
            helper.fail("Projection Blueprint rebind command did not retarget the held reference");
        }
        helper.succeed();
    }

    /**
     * Checks that re-recording writes the held source blueprint into the target entry as its
     * revision 2, retargets the item at the target, and leaves the source entry in the library.
     */
    private static void projectionBlueprintCommandRerecordsReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.GLASS);
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ProjectionBlueprintData targetBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command re-record target blueprint was not captured"));
        ProjectionBlueprintData sourceBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS.offset(1, 0, 0)), helper.absolutePos(SOURCE_POS.offset(1, 0, 0)))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command re-record source blueprint was not captured"));
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Both entries are stored under the mock player's scoreboard name, so the command runs as
        // the player who created them.
        ProjectionBlueprintReference targetReference = library.store(targetBlueprint, "Target Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference sourceReference = library.store(sourceBlueprint, "Source Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, sourceReference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rerecord_held_into " + targetReference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint re-record command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint re-record command did not report success");
        }

        ProjectionBlueprintReference updatedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint re-record command removed the reference"));
        // The updated reference keeps the target's id, but its checksum must equal the source's,
        // since the target now holds the source's data at revision 2.
        if (!updatedReference.id().equals(targetReference.id())
                || updatedReference.revision() != 2
                || !updatedReference.checksum().equals(sourceReference.checksum())) {
            helper.fail("Projection Blueprint re-record command did not retarget the held item to the revised target");
        }
        ProjectionBlueprintLibrary.Entry targetEntry = library.find(targetReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint re-record command removed the target entry"));
        if (targetEntry.revision() != 2
                || targetEntry.data().blockCount() != sourceBlueprint.blockCount()
                || !targetEntry.data().blocks().getFirst().state().is(Blocks.GLASS)) {
            helper.fail("Projection Blueprint re-record command did not revise the target with the held source data");
        }
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = targetEntry.history().getLast();
        if (!lastEvent.action().equals("revised")
                || lastEvent.revision() != 2
                || !lastEvent.detail().contains(sourceReference.id())
                || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint re-record command did not append source-aware audit history");
        }
        // Re-recording copies the source data; it must not remove the source entry.
        if (library.find(sourceReference.id()).isEmpty()) {
            helper.fail("Projection Blueprint re-record command unexpectedly deleted the source entry");
        }
        helper.succeed();
    }

    /**
     * Checks the two-step flow: the command only arms the held item, and the following item uses
     * pick the area whose capture becomes revision 2 of the held entry.
     */
    private static void projectionBlueprintItemRerecordsArmedAreaCapture(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        BlockPos replacementPos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(replacementPos, Blocks.GLASS);
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBlueprintData originalBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Item re-record original blueprint was not captured"));
        ProjectionBlueprintReference originalReference = library.store(originalBlueprint, "Item Re-record Target", player.getScoreboardName());
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, originalReference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rerecord_next_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint re-record arm command failed: " + exception.getMessage());
            return;
        }
        // Arming must return 1 and leave a pending re-record target on the stack; no data is
        // changed yet.
        if (result != 1 || ProjectionBlueprintItem.rerecordTarget(blueprintStack).isEmpty()) {
            helper.fail("Projection Blueprint item was not armed for re-record capture");
        }

        // The uses are made with sneak held down; the two uses on the same position give a
        // one-block volume.
        player.setShiftKeyDown(true);
        // The first use must be consumed as setting the first corner, and the second, on the same
        // position, as finishing the capture.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, replacementPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not accept the re-record first corner");
        }
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, replacementPos).consumesAction()) {
            helper.fail("Projection Blueprint item did not capture the armed re-record area");
        }

        ProjectionBlueprintReference updatedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Armed re-record removed the held reference"));
        if (!updatedReference.id().equals(originalReference.id())
                || updatedReference.revision() != 2
                || updatedReference.checksum().equals(originalReference.checksum())) {
            helper.fail("Armed item re-record did not revise the original library entry");
        }
        // The pending target has to be cleared after one capture, so later uses of the item do not
        // revise the entry again.
        if (ProjectionBlueprintItem.rerecordTarget(blueprintStack).isPresent()) {
            helper.fail("Armed item re-record did not clear the pending re-record target");
        }

        ProjectionBlueprintLibrary.Entry revisedEntry = library.find(originalReference.id())
                .orElseThrow(() -> helper.assertionException("Armed re-record deleted the target entry"));
        if (revisedEntry.revision() != 2
                || revisedEntry.data().blockCount() != 1
                || !revisedEntry.data().blocks().getFirst().state().is(Blocks.GLASS)) {
            helper.fail("Armed item re-record stored the wrong replacement blueprint data");
        }
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = revisedEntry.history().getLast();
        if (!lastEvent.action().equals("revised")
                || lastEvent.revision() != 2
                || !lastEvent.detail().equals("area capture")) {
            helper.fail("Armed item re-record did not append area-capture audit history");
        }
        helper.succeed();
    }

    /**
     * Checks that renaming changes only the name: the held reference keeps id, revision and
     * checksum, and the library entry gets the new name and a "renamed" history event.
     */
    private static void projectionBlueprintCommandRenamesReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command rename blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectionBlueprintReference reference = library.store(blueprint, "Original Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rename_held Renamed Command Blueprint",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint rename command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint rename command did not report success");
        }

        ProjectionBlueprintReference renamedReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint rename command removed the reference"));
        if (!renamedReference.id().equals(reference.id())
                || renamedReference.revision() != reference.revision()
                || !renamedReference.checksum().equals(reference.checksum())
                || !renamedReference.name().equals("Renamed Command Blueprint")) {
            helper.fail("Projection Blueprint rename command did not preserve the held reference identity");
        }

        ProjectionBlueprintLibrary.Entry renamedEntry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint rename command removed the library entry"));
        if (!renamedEntry.name().equals("Renamed Command Blueprint")) {
            helper.fail("Projection Blueprint rename command did not update the library entry name");
        }
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = renamedEntry.history().getLast();
        if (!lastEvent.action().equals("renamed")
                || lastEvent.revision() != reference.revision()
                || !lastEvent.detail().equals("Renamed Command Blueprint")
                || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint rename command did not append audit history");
        }
        helper.succeed();
    }

    /**
     * Checks that showing history returns the number of history events and leaves both the entry
     * and the held reference unchanged.
     */
    private static void projectionBlueprintCommandShowsHistory(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData firstBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command history first blueprint was not captured"));
        // Store, replace and rename below yield created, revised and renamed events, in that
        // order, which is the count of 3 the command must return.
        ProjectionBlueprintReference reference = library.store(firstBlueprint, "History Command Blueprint", "creator");
        helper.setBlock(SOURCE_POS, Blocks.GLASS);
        ProjectionBlueprintData secondBlueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command history second blueprint was not captured"));
        ProjectionBlueprintReference revisedReference = library.replace(reference.id(), secondBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command history library replacement failed"));
        if (!library.rename(reference.id(), "History Command Blueprint Renamed", "renamer")) {
            helper.fail("Projection Blueprint history setup could not rename the library entry");
        }

        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        // The item holds the revised reference; the rename after it does not change its id,
        // revision or checksum, so the later comparison leaves the name out.
        ProjectionBlueprintReference.store(blueprintStack, revisedReference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);

        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint history_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint history command failed: " + exception.getMessage());
            return;
        }
        if (result != 3) {
            helper.fail("Projection Blueprint history command did not report the recorded event count");
        }

        ProjectionBlueprintLibrary.Entry entry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint history command removed the entry"));
        if (entry.history().size() != 3
                || !entry.history().get(0).action().equals("created")
                || !entry.history().get(1).action().equals("revised")
                || !entry.history().get(2).action().equals("renamed")) {
            helper.fail("Projection Blueprint history command did not expose the expected audit trail");
        }
        ProjectionBlueprintReference heldReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint history command removed the reference"));
        // The held reference is compared field by field without the name, because the item still
        // carries the name from before the library rename.
        if (!heldReference.id().equals(revisedReference.id())
                || heldReference.revision() != revisedReference.revision()
                || !heldReference.checksum().equals(revisedReference.checksum())) {
            helper.fail("Projection Blueprint history command mutated the held reference");
        }
        helper.succeed();
    }

    /**
     * Checks that inspect and history commands resolve an entry by id while it is live, report
     * nothing for an unknown id, and still show it once it has been removed and kept as a
     * tombstone.
     */
    private static void projectionBlueprintCommandInspectsLibraryEntryById(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.GLASS);
        // Two blocks (stone, then glass one step along x) are captured, and the last argument of
        // capture is the glass position. The second capture leaves that argument out, so the two
        // revisions are built differently.
        ProjectionBlueprintData firstBlueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS.offset(1, 0, 0))),
                        helper.absolutePos(SOURCE_POS.offset(1, 0, 0))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command inspect-id blueprint was not captured"));
        ProjectionBlueprintReference reference = library.store(firstBlueprint, "Inspect Id Blueprint", "owner");
        helper.setBlock(SOURCE_POS, Blocks.DIRT);
        ProjectionBlueprintData secondBlueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command inspect-id replacement was not captured"));
        // The replacement is a single-block capture with the stone swapped for dirt, so the stored
        // revision really differs from the first one rather than repeating the same data.
        library.replace(reference.id(), secondBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command inspect-id revision failed"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        int inspectResult;
        int historyResult;
        int missingInspectResult;
        try {
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            historyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint history " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            // An id that was never stored must give 0 rather than throw, which is what separates
            // "missing" from a command failure in the catch below.
            missingInspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect no_such_projection_blueprint_id",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            // Any exception from the dispatcher, parse errors included, ends the test here; the
            // return keeps the unassigned results from being read.
            helper.fail("Projection Blueprint inspect-by-id command failed: " + exception.getMessage());
            return;
        }
        if (inspectResult != 1) {
            helper.fail("Projection Blueprint inspect-by-id command did not report one active entry");
        }
        // History for the live entry should list two rows, the original store and the replace done
        // by "editor".
        if (historyResult != 2) {
            helper.fail("Projection Blueprint history-by-id command did not expose active-entry history");
        }
        if (missingInspectResult != 0) {
            helper.fail("Projection Blueprint inspect-by-id command reported success for a missing entry");
        }

        // The tombstone is made through the library with the owner's name, not through a command,
        // so only the read side of the commands is being checked.
        if (!library.remove(reference.id(), "owner")) {
            helper.fail("Projection Blueprint inspect-by-id setup could not tombstone the entry");
        }
        int deletedInspectResult;
        int deletedHistoryResult;
        try {
            deletedInspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            deletedHistoryResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint history " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint deleted inspect-by-id command failed: " + exception.getMessage());
            return;
        }
        // After the remove, inspect still finds the entry, now through its retained tombstone, and
        // history grows from 2 to 3 rows: the store, the replace, and the delete.
        if (deletedInspectResult != 1 || deletedHistoryResult != 3) {
            helper.fail("Projection Blueprint inspect/history-by-id commands did not expose retained tombstone data");
        }
        helper.succeed();
    }

    /**
     * Checks the audit command and audit rows for three cases: an entry the player owns, one owned
     * by a different name, and an owned entry after deletion. The server file policy is switched
     * for the duration of the test.
     */
    private static void projectionBlueprintCommandShowsAuditDetails(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command audit blueprint was not captured"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String actor = player.getScoreboardName();
        CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
        // The file_policy command is run at full permission. The audit commands use the plain
        // player source, so the access shown in the rows follows ownership, not operator rights.
        CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
        ProjectionBlueprintReference ownerReference = library.store(blueprint, "Owner Audit Command Blueprint", actor);
        // Prefixing the actor's name with "not_" gives an owner name that can never equal the
        // actor, so this entry is always foreign to the player.
        ProjectionBlueprintReference foreignReference = library.store(blueprint, "Foreign Audit Command Blueprint", "not_" + actor);

        int setFilePolicyResult;
        int ownerAuditResult;
        int foreignAuditResult;
        int deletedAuditResult;
        int missingAuditResult;
        int resetFilePolicyResult;
        ProjectionBlueprintLibraryView.AuditDetailRow ownerRow = null;
        try {
            setFilePolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy exporters_can_write",
                    operatorSource
            );
            ownerAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit " + ownerReference.id(),
                    playerSource
            );
            ProjectionBlueprintLibrary.Entry ownerEntry = library.find(ownerReference.id())
                    .orElseThrow(() -> helper.assertionException("Projection Blueprint audit command removed owner entry"));
            // The owner row is built inside the try, while exporters_can_write is still in force.
            // Built after the reset, file-write access would reflect operators_only instead.
            ownerRow = ProjectionBlueprintLibraryView.auditDetailRow(
                    ownerEntry,
                    actor,
                    false,
                    ProjectionBlueprintFileAccessPolicy.get(helper.getLevel().getServer()).mode()
            );
            foreignAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit " + foreignReference.id(),
                    playerSource
            );
            if (!library.remove(ownerReference.id(), actor)) {
                helper.fail("Projection Blueprint audit setup could not tombstone the owned entry");
                return;
            }
            deletedAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit " + ownerReference.id(),
                    playerSource
            );
            missingAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit no_such_projection_blueprint_id",
                    playerSource
            );
            // The policy is put back to operators_only before the assertions, so later tests on
            // the same server do not inherit the relaxed file policy. A thrown exception skips
            // this reset.
            resetFilePolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only",
                    operatorSource
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint audit command failed: " + exception.getMessage());
            return;
        }

        ProjectionBlueprintLibrary.Entry foreignEntry = library.find(foreignReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint audit command removed foreign entry"));
        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(ownerReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint audit command did not keep tombstone"));
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(helper.getLevel().getServer()).mode();
        ProjectionBlueprintLibraryView.AuditDetailRow foreignRow = ProjectionBlueprintLibraryView.auditDetailRow(
                foreignEntry,
                actor,
                false,
                mode
        );
        ProjectionBlueprintLibraryView.AuditDetailRow deletedRow = ProjectionBlueprintLibraryView.auditDetailRow(
                deletedEntry,
                actor,
                false,
                mode
        );
        // Each command returns its own count or status, so these values pin command behaviour: 1
        // for a successful policy switch or a live-entry audit, 2 for the audit of a tombstoned
        // entry, and 0 for an unknown id.
        if (setFilePolicyResult != 1
                || ownerAuditResult != 1
                || foreignAuditResult != 1
                || deletedAuditResult != 2
                || missingAuditResult != 0
                || resetFilePolicyResult != 1) {
            helper.fail("Projection Blueprint audit command returned unexpected results");
        }
        // Owner access depends on the relaxed policy: fileWriteAccess reads "export_allowed" only
        // because the row was built under exporters_can_write.
        if (ownerRow == null
                || !ownerRow.canMutate()
                || !ownerRow.canExportPackage()
                || !ownerRow.canWriteFile()
                || !ownerRow.mutationAccess().equals("owner")
                || !ownerRow.fileWriteAccess().equals("export_allowed")) {
            helper.fail("Projection Blueprint audit row did not expose owner mutation/export/file-write access");
        }
        if (foreignRow.canMutate()
                || foreignRow.canExportPackage()
                || foreignRow.canWriteFile()
                || !foreignRow.mutationAccess().equals("foreign_owner")) {
            helper.fail("Projection Blueprint audit row did not explain non-owner restrictions");
        }
        // Two history rows are expected for the tombstone, its store and its delete, and a deleted
        // entry must refuse both mutation and export.
        if (!deletedRow.deleted()
                || deletedRow.canMutate()
                || deletedRow.canExportPackage()
                || deletedRow.historyRows().size() != 2
                || !deletedRow.mutationAccess().equals("deleted")) {
            helper.fail("Projection Blueprint audit row did not expose deleted tombstone metadata");
        }
        helper.succeed();
    }

    /**
     * Checks that registered access rules override ownership: one rule lets a non-owner rename,
     * another blocks export even though the entry is PUBLIC. Closing the registrations has to
     * remove both effects.
     */
    private static void projectionBlueprintPermissionRuleControlsLibraryActions(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Permission rule blueprint was not captured"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String actor = player.getScoreboardName();
        ProjectionBlueprintReference reference = library.store(blueprint, "Permission Rule Blueprint", "not_" + actor);
        // The entry is made PUBLIC so that an export refusal can only come from the deny rule, not
        // from the entry's own policy.
        library.setExportPolicy(reference.id(), ProjectionBlueprintLibrary.ExportPolicy.PUBLIC, "setup");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        // The held blueprint item carries the reference, so the rename_held and export_held
        // commands act on this entry without taking an id.
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());

        int renameAllowedResult;
        int exportDeniedResult;
        ProjectionBlueprintLibraryView.AuditDetailRow auditRow;
        // Each rule matches on action, entry id and actor together and returns PASS for everything
        // else, so it affects no other entry or player. try-with-resources unregisters both rules
        // on exit, including the early return after a failure.
        try (ProjectionBlueprintAccess.Registration allowMutation = ProjectionBlueprintAccess.register(context ->
                context.action() == ProjectionBlueprintAccess.Action.MUTATE_ENTRY
                        && context.entryId().equals(reference.id())
                        && context.actor().equals(actor)
                        ? ProjectionBlueprintAccess.Decision.ALLOW
                        : ProjectionBlueprintAccess.Decision.PASS);
             ProjectionBlueprintAccess.Registration denyExport = ProjectionBlueprintAccess.register(context ->
                     context.action() == ProjectionBlueprintAccess.Action.EXPORT_ENTRY
                             && context.entryId().equals(reference.id())
                             && context.actor().equals(actor)
                             ? ProjectionBlueprintAccess.Decision.DENY
                             : ProjectionBlueprintAccess.Decision.PASS)) {
            try {
                renameAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                        "etg projection_blueprint rename_held Rule Granted Rename",
                        playerSource
                );
                exportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                        "etg projection_blueprint export_held",
                        playerSource
                );
            } catch (Exception exception) {
                helper.fail("Projection Blueprint permission rule command failed: " + exception.getMessage());
                return;
            }
            ProjectionBlueprintLibrary.Entry updatedEntry = library.find(reference.id())
                    .orElseThrow(() -> helper.assertionException("Permission rule command removed the entry"));
            // The audit row is built while both rules are still registered; after the block closes
            // it would show the default foreign-owner access.
            auditRow = ProjectionBlueprintLibraryView.auditDetailRow(
                    updatedEntry,
                    actor,
                    false,
                    ProjectionBlueprintFileAccessPolicy.AccessMode.IMPORT_EXPORT
            );
        }
        // Once the rules are closed the player is again a non-owner, so this rename must return 0
        // and the name set earlier must remain.
        int renameDeniedAfterRuleClose;
        try {
            renameDeniedAfterRuleClose = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rename_held Rule Should Not Persist",
                    playerSource
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint permission rule cleanup command failed: " + exception.getMessage());
            return;
        }
        ProjectionBlueprintLibrary.Entry finalEntry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Permission rule cleanup removed the entry"));
        if (renameAllowedResult != 1
                || exportDeniedResult != 0
                || renameDeniedAfterRuleClose != 0
                || !finalEntry.name().equals("Rule Granted Rename")) {
            helper.fail("Projection Blueprint permission rule did not gate command actions as expected");
        }
        // The row has to name the rule as the source of each decision ("permission_rule_allowed"
        // and "permission_rule_denied"), not just report the outcome.
        if (!auditRow.canMutate()
                || auditRow.canExportPackage()
                || !auditRow.mutationAccess().equals("permission_rule_allowed")
                || !auditRow.exportAccess().equals("permission_rule_denied")) {
            helper.fail("Projection Blueprint audit row did not expose permission-rule decisions");
        }
        helper.succeed();
    }

    private static void projectionBlueprintCommandSetsExportPolicy(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService
                .capture(helper.getLevel(), ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS)))
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command export-policy blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String entryName = "Export Policy Command Blueprint " + helper.absolutePos(SOURCE_POS).toShortString();
        ProjectionBlueprintReference reference = library.store(blueprint, entryName, player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // Seed an external package file so the file commands below have something to inspect and import.
        try {
            ProjectionBlueprintExportPackage externalPackage = library.exportReference(reference, player.getScoreboardName(), true).exportPackage()
                    .orElseThrow(() -> helper.assertionException("Projection Blueprint export-policy command could not create an external test package"));
            // Files go under etg_projection_blueprints/imports/exports in the world folder. The
            // commands address it by the relative path exports/export_policy_command, so the
            // extension is added by the library.
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path importFile = root.resolve("imports").resolve("exports").resolve("export_policy_command.etgblueprint");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(externalPackage.write(), importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint export-policy command could not write external test package: " + exception.getMessage());
            return;
        }

        int inspectResult;
        int resetStartPolicyResult;
        int publicResult;
        int filterResult;
        int filePolicyResult;
        int exportAllowedResult;
        int filePermissionDeniedResult;
        int setExportersPolicyResult;
        int playerFileExportAllowedByPolicyResult;
        int playerFileListDeniedByPolicyResult;
        int exportFileResult;
        int listFilesResult;
        int inspectFileResult;
        int inspectExternalNativeResult;
        int importExternalNativeResult;
        int importFileResult;
        int setImportExportPolicyResult;
        int playerFileImportAllowedByPolicyResult;
        int setDisabledPolicyResult;
        int operatorDeniedByDisabledPolicyResult;
        int resetPolicyResult;
        int invalidExportPathResult;
        int lockedHeldResult;
        int exportBlockedResult;
        int unknownResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            // Forces the file policy to operators_only before anything else, so a policy left by
            // an earlier run in the same server does not change which file commands the plain
            // player may use.
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy " + reference.id(),
                    playerSource);
            publicResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy " + reference.id() + " public",
                    playerSource);
            filterResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint filter export_policy public",
                    playerSource);
            filePolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy",
                    playerSource);
            exportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held",
                    playerSource);
            // Under operators_only, a plain player can still export a package in memory but may
            // not write it to a file path, so this must return 0 while the pathless export above
            // returns 1.
            filePermissionDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/denied_export_policy_command\"",
                    playerSource);
            setExportersPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy exporters_can_write", operatorSource);
            // Once the policy is exporters_can_write, the same player may write an export file.
            // Listing files still stays closed to them, as the next call checks.
            playerFileExportAllowedByPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/player_export_policy_command\"",
                    playerSource);
            playerFileListDeniedByPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint files",
                    playerSource);
            // The operator writes the package to exports/export_policy_command, and the list,
            // inspect and import commands that follow read from this path. Moving this call after
            // them would leave those commands with nothing to read.
            exportFileResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/export_policy_command\"",
                    operatorSource);
            listFilesResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint files", operatorSource);
            inspectFileResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_file \"exports/export_policy_command\"",
                    operatorSource);
            inspectExternalNativeResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_external native \"exports/export_policy_command\"",
                    operatorSource);
            // The external native import and the plain import read the same file under two
            // different entry names. The checks further down look them up by those exact names, so
            // the trailing words of each command must match those strings.
            importExternalNativeResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_external native \"exports/export_policy_command\" Command External File Blueprint",
                    operatorSource);
            importFileResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import \"exports/export_policy_command\" Command Imported File Blueprint",
                    operatorSource);
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy import_export", operatorSource);
            // Under import_export, a plain player is allowed to import but not to list or inspect.
            // The fileAccess check below asserts the same split for a non-operator.
            playerFileImportAllowedByPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import \"exports/export_policy_command\" Player Imported File Blueprint",
                    playerSource);
            setDisabledPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy disabled", operatorSource);
            // Under the disabled policy, even an operator is refused a file export, so this must
            // return 0.
            operatorDeniedByDisabledPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/disabled_export_policy_command\"",
                    operatorSource);
            // Puts the policy back to operators_only. The path and lock checks below then run
            // under the same policy the test started with.
            resetPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            // A path with a file extension such as bad.txt is expected to be refused even for an
            // operator.
            invalidExportPathResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held bad.txt",
                    operatorSource);
            // Locking the held entry has to come after every export above, because once it is
            // locked the owner's export_held is expected to fail (exportBlockedResult 0). The
            // library entry is later expected to still be LOCKED, so nothing after this may change
            // the policy again.
            lockedHeldResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy_held locked",
                    playerSource);
            exportBlockedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held",
                    playerSource);
            // An unrecognised policy name must be refused and must leave the entry as it is. The
            // entry is checked for LOCKED afterwards.
            unknownResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy " + reference.id() + " unknown_policy",
                    playerSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint export-policy command failed: " + exception.getMessage());
            return;
        }

        // Commands are run through the dispatcher, so each result is the command's own return
        // value. A rejected command is expected to return 0 rather than throw; any exception
        // aborts the whole test in the catch above. List and filter commands only need a positive
        // count, while single-action commands must return exactly 1.
        if (inspectResult != 1
                || resetStartPolicyResult != 1
                || publicResult != 1
                || filterResult <= 0
                || filePolicyResult != 1
                || exportAllowedResult != 1
                || filePermissionDeniedResult != 0
                || setExportersPolicyResult != 1
                || playerFileExportAllowedByPolicyResult != 1
                || playerFileListDeniedByPolicyResult != 0
                || exportFileResult != 1
                || listFilesResult <= 0
                || inspectFileResult != 1
                || inspectExternalNativeResult != 1
                || importExternalNativeResult != 1
                || importFileResult != 1
                || setImportExportPolicyResult != 1
                || playerFileImportAllowedByPolicyResult != 1
                || setDisabledPolicyResult != 1
                || operatorDeniedByDisabledPolicyResult != 0
                || resetPolicyResult != 1
                || invalidExportPathResult != 0
                || lockedHeldResult != 1
                || exportBlockedResult != 0
                || unknownResult != 0) {
            helper.fail("Projection Blueprint export-policy command returned unexpected results");
        }
        ProjectionBlueprintLibrary.Entry entry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint export-policy command removed the entry"));
        if (entry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.LOCKED) {
            helper.fail("Projection Blueprint export-policy command did not update the library entry");
        }
        // The false argument marks the actor as a non-operator. Even the entry's owner must be
        // refused export once it is locked.
        if (ProjectionBlueprintLibrary.canExportEntry(player.getScoreboardName(), false, entry)) {
            helper.fail("Locked export policy still allowed a non-operator owner export");
        }
        // getLast requires a non-empty history; the entry always has history from its store and
        // policy changes. The newest event must be the lock itself, so no later command may touch
        // this entry.
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = entry.history().getLast();
        if (!lastEvent.action().equals("export_policy") || !lastEvent.detail().equals("locked") || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint export-policy command did not append audit history");
        }
        ProjectionBlueprintLibraryView.EntryRow lockedOwnerRow = ProjectionBlueprintLibraryView.entryRow(
                entry,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE);
        ProjectionBlueprintLibraryView.EntryRow operatorRow = ProjectionBlueprintLibraryView.entryRow(
                entry,
                "operator",
                true,
                ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY);
        ProjectionBlueprintLibraryView.FileAccess playerImportExportAccess =
                ProjectionBlueprintLibraryView.fileAccess(ProjectionBlueprintFileAccessPolicy.AccessMode.IMPORT_EXPORT, false);
        // A locked owner may still mutate the entry but not export or write it, while an operator
        // may do both. A single stone block gives blockCount 1, and the total item count is
        // expected to equal that same 1.
        if (!lockedOwnerRow.ownedByActor()
                || !lockedOwnerRow.canMutate()
                || lockedOwnerRow.canExportPackage()
                || lockedOwnerRow.canWriteFile()
                || lockedOwnerRow.blockCount() != blueprint.blockCount()
                || lockedOwnerRow.totalItemCount() != blueprint.blockCount()
                || !operatorRow.canExportPackage()
                || !operatorRow.canWriteFile()
                || !playerImportExportAccess.canImport()
                || playerImportExportAccess.canList()
                || playerImportExportAccess.canInspect()) {
            helper.fail("Projection Blueprint library view did not expose expected permission rows");
        }
        // The detail id selects which entry the page expands. The active view is searched by the
        // entry's current name, and the owned view by the name it was stored under.
        ProjectionBlueprintLibraryPage activeLibraryPage = ProjectionBlueprintLibraryPage.create(
                library,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE,
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                entry.name(),
                1,
                entry.id());
        ProjectionBlueprintLibraryPage ownedLibraryPage = ProjectionBlueprintLibraryPage.create(
                library,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE,
                ProjectionBlueprintLibraryPage.View.OWNED,
                entryName,
                1,
                entry.id());
        // The structured filter pins name, policy, min and max block count (both 1 here) and the
        // current revision. It must still match, which shows that the policy and revision filters
        // agree with the entry's state after the lock.
        ProjectionBlueprintLibraryPage structuredLibraryPage = ProjectionBlueprintLibraryPage.create(
                library,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE,
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                new ProjectionBlueprintLibraryFilter(
                        entryName,
                        ProjectionBlueprintLibrary.ExportPolicy.LOCKED.id(),
                        blueprint.blockCount(),
                        blueprint.blockCount(),
                        entry.revision()),
                1,
                entry.id());
        // The files view needs the server to reach the external folder, and lists only what the
        // operator can see under operators_only. The empty detail id selects no library entry.
        ProjectionBlueprintLibraryPage filesLibraryPage = ProjectionBlueprintLibraryPage.create(
                helper.getLevel().getServer(),
                library,
                "operator",
                true,
                ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY,
                ProjectionBlueprintLibraryPage.View.FILES,
                ProjectionBlueprintLibraryFilter.text("export_policy_command"),
                1,
                "");
        if (activeLibraryPage.entries().isEmpty()
                || activeLibraryPage.detail().isEmpty()
                || !activeLibraryPage.detail().orElseThrow().id().equals(entry.id())
                || !activeLibraryPage.detail().orElseThrow().mutationAccess().equals("owner")
                || ownedLibraryPage.totalMatches() <= 0
                || ownedLibraryPage.entries().stream().noneMatch(row -> row.id().equals(entry.id()))
                || structuredLibraryPage.totalMatches() <= 0
                || structuredLibraryPage.entries().stream().noneMatch(row -> row.id().equals(entry.id()))
                || filesLibraryPage.externalFiles().isEmpty()
                || filesLibraryPage.externalFiles().stream().noneMatch(row -> row.relativePath().contains("export_policy_command")
                && row.canInspect()
                && row.canImport())) {
            helper.fail("Projection Blueprint library page did not expose UI-ready entry, audit, and file rows");
        }

        // The operator flag is true, so this export succeeds even though the entry is now locked.
        ProjectionBlueprintLibrary.ExportResult operatorExport = library.exportReference(reference, player.getScoreboardName(), true);
        if (operatorExport.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED || operatorExport.exportPackage().isEmpty()) {
            helper.fail("Projection Blueprint export package was not created for an operator");
        }
        ProjectionBlueprintExportPackage exportPackage = operatorExport.exportPackage()
                .orElseThrow();
        // Writes the package to NBT and reads it back, so the import below works on decoded data
        // and not on the original object.
        ProjectionBlueprintExportPackage decodedPackage = ProjectionBlueprintExportPackage.read(exportPackage.write())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint export package did not round-trip"));
        ProjectionBlueprintReference importedReference = library.importPackage(
                decodedPackage,
                "Imported Export Policy Blueprint",
                player.getScoreboardName());
        ProjectionBlueprintLibrary.Entry importedEntry = library.find(importedReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint import did not create a library entry"));
        // Every import starts as a new local entry: revision 1, owner_only policy and an
        // "imported" history event whose detail names the source id. The source's locked policy is
        // not carried over.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || importedEntry.revision() != 1
                || importedEntry.data().blockCount() != blueprint.blockCount()
                || !importedEntry.history().getLast().action().equals("imported")
                || !importedEntry.history().getLast().detail().contains(reference.id())) {
            helper.fail("Projection Blueprint import did not preserve package data with safe local ownership");
        }
        ProjectionBlueprintLibrary.Entry fileImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command Imported File Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Projection Blueprint file import did not create an entry"));
        if (fileImportedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || fileImportedEntry.revision() != 1
                || fileImportedEntry.data().blockCount() != blueprint.blockCount()
                || !fileImportedEntry.history().getLast().action().equals("imported")
                || !fileImportedEntry.history().getLast().detail().contains(reference.id())) {
            helper.fail("Projection Blueprint file import did not preserve package data with safe local ownership");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command External File Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Projection Blueprint external import did not create an entry"));
        if (externalImportedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || externalImportedEntry.revision() != 1
                || externalImportedEntry.data().blockCount() != blueprint.blockCount()
                || !externalImportedEntry.history().getLast().action().equals("imported")
                || !externalImportedEntry.history().getLast().detail().contains(reference.id())) {
            helper.fail("Projection Blueprint unified external import did not preserve native package data");
        }
        // The commands change only the library entry. The item's stored reference must still equal
        // the one written before the commands ran.
        ProjectionBlueprintReference heldReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint export-policy command removed the held reference"));
        if (!heldReference.equals(reference)) {
            helper.fail("Projection Blueprint export-policy command mutated the held reference");
        }
        helper.succeed();
    }

    private static void projectionBlueprintImportsVanillaStructureSafely(GameTestHelper helper) {
        CompoundTag structure = new CompoundTag();
        // Size 3x2x1 with palette index 0 for stone and 1 for air. The five blocks are expected to
        // give one of each rejection: block 0 carries block-entity NBT and is still imported,
        // block 1 is air, x=3 is outside size 3, and index 99 has no palette entry. That leaves 2
        // stone blocks and no block entities.
        structure.put("size", intList(3, 2, 1));
        ListTag palette = new ListTag();
        palette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        palette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        structure.put("palette", palette);
        ListTag blocks = new ListTag();
        blocks.add(vanillaStructureBlock(0, 0, 0, 0, true));
        blocks.add(vanillaStructureBlock(1, 0, 0, 1, false));
        blocks.add(vanillaStructureBlock(2, 0, 0, 0, false));
        blocks.add(vanillaStructureBlock(3, 0, 0, 0, false));
        blocks.add(vanillaStructureBlock(0, 1, 0, 99, false));
        structure.put("blocks", blocks);
        ListTag entities = new ListTag();
        // One empty entity is enough for it to be counted. Entities are only tallied, never
        // imported.
        entities.add(new CompoundTag());
        structure.put("entities", entities);

        ProjectionVanillaStructureImport.Result result = ProjectionVanillaStructureImport
                .read(structure, new BlockPos(1, 0, 0))
                .orElseThrow(() -> helper.assertionException("Vanilla structure import was rejected"));
        ProjectionBlueprintData blueprint = result.blueprint();
        if (blueprint.xSize() != 3
                || blueprint.ySize() != 2
                || blueprint.zSize() != 1
                || !blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))
                || blueprint.blockCount() != 2
                || blueprint.blockEntities().size() != 0
                || !blueprint.blocks().getFirst().state().is(Blocks.STONE)
                || !blueprint.blocks().getLast().state().is(Blocks.STONE)
                || result.blockEntityNbt() != 1
                || result.airBlocks() != 1
                || result.outOfBoundsBlocks() != 1
                || result.malformedBlocks() != 1
                || result.entities() != 1) {
            helper.fail("Vanilla structure import did not safely filter structure data");
        }

        // Shrinking the size to 1x1x1 leaves the anchor x=1 outside the bounds, so the whole
        // import must be refused rather than clamped.
        structure.put("size", intList(1, 1, 1));
        if (ProjectionVanillaStructureImport.read(structure, new BlockPos(1, 0, 0)).isPresent()) {
            helper.fail("Vanilla structure import accepted an anchor outside the structure bounds");
        }
        helper.succeed();
    }

    private static void projectionBlueprintCommandImportsVanillaStructureFile(GameTestHelper helper) {
        CompoundTag structure = new CompoundTag();
        structure.put("size", intList(3, 1, 1));
        ListTag palette = new ListTag();
        palette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        palette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        structure.put("palette", palette);
        ListTag blocks = new ListTag();
        // Only this entry carries block entity NBT, which the audit detail must count as
        // block_entity_nbt=1 while the stored blueprint keeps just the block.
        blocks.add(vanillaStructureBlock(0, 0, 0, 0, true));
        // Palette index 1 is air, so of the three in-bounds positions only the two stone blocks
        // count and the entry must end with blockCount 2.
        blocks.add(vanillaStructureBlock(1, 0, 0, 1, false));
        blocks.add(vanillaStructureBlock(2, 0, 0, 0, false));
        // Index 99 lies outside the two-entry palette, so this entry is the one expected to be
        // counted as malformed=1; it reuses position 0,0,0 so it cannot add a block.
        blocks.add(vanillaStructureBlock(0, 0, 0, 99, false));
        structure.put("blocks", blocks);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        structure.put("entities", entities);
        // The path is given without the .nbt extension; the commands are expected to add it, since
        // the audit detail is checked for the full file name.
        String relativePath = "structures/command_vanilla_structure_file";
        try {
            // The world path is shared with every other test on this server, so files and library
            // entries persist between runs and later lookups match entries by name only.
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path file = root.resolve("structures")
                    .resolve("command_vanilla_structure_file.nbt");
            // The same structure is written both under the library root and under imports, because
            // the local and the inspect_external/import_external commands are expected to resolve
            // the same relative path in these two places.
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(structure, file);
            Path importFile = root.resolve("imports").resolve("structures")
                    .resolve("command_vanilla_structure_file.nbt");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(structure, importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint vanilla structure command could not write test structure: "
                    + exception.getMessage());
            return;
        }

        // The library is fetched before the commands run, but entries are read only after them, so
        // it must reflect imports made through the dispatcher.
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int resetStartPolicyResult;
        int playerImportDeniedResult;
        int inspectResult;
        int inspectExternalResult;
        int importResult;
        int importExternalResult;
        int setImportExportPolicyResult;
        int playerInspectDeniedResult;
        int playerImportAllowedResult;
        int resetEndPolicyResult;
        int invalidPathResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            // The operator source is the mock player with all permissions, so owner and import
            // policy checks see the same player for both sources.
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            // The policy is reset to operators_only first so a policy left over from an earlier
            // run cannot let the first player import through.
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            // Under operators_only a player import must return 0 and create no "Player Denied
            // Structure" entry.
            playerImportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure \"" + relativePath + "\" Player Denied Structure",
                    playerSource);
            // The anchor 1 0 0 is expected to come back unchanged as the entry's anchorOffset.
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_structure \"" + relativePath + "\" anchor 1 0 0",
                    operatorSource);
            inspectExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_external structure \"" + relativePath
                            + "\" anchor 1 0 0", operatorSource);
            importResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure \"" + relativePath
                            + "\" anchor 1 0 0 Command Vanilla Structure Blueprint", operatorSource);
            importExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_external structure \"" + relativePath
                            + "\" anchor 1 0 0 Command External Vanilla Structure Blueprint",
                    operatorSource);
            // From here the player may import, but inspect_structure must still return 0 for the
            // player under import_export.
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy import_export", operatorSource);
            playerInspectDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_structure \"" + relativePath + "\"", playerSource);
            playerImportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure \"" + relativePath
                            + "\" Player Vanilla Structure Blueprint", playerSource);
            // The policy is restored to operators_only so the saved setting does not leak into
            // other tests that share this world.
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            // A .schem path given to import_structure must be rejected with 0 rather than
            // throwing, otherwise the catch below fails the test.
            invalidPathResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure bad.schem Bad Structure", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint vanilla structure command failed: " + exception.getMessage());
            return;
        }

        // Every command result is checked at once; a failure here still goes on to the entry
        // checks, which then report the more specific problem.
        if (resetStartPolicyResult != 1 || playerImportDeniedResult != 0 || inspectResult != 1
                || inspectExternalResult != 1 || importResult != 1 || importExternalResult != 1
                || setImportExportPolicyResult != 1 || playerInspectDeniedResult != 0
                || playerImportAllowedResult != 1 || resetEndPolicyResult != 1 || invalidPathResult != 0) {
            helper.fail("Projection Blueprint vanilla structure command returned unexpected results");
        }
        ProjectionBlueprintLibrary.Entry importedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command Vanilla Structure Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Vanilla structure command did not create an entry"));
        // The last history event is the one the import appended; revision 1 shows the entry was
        // newly created and not a later revision.
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = importedEntry.history().getLast();
        // A fresh import must default to OWNER_ONLY export, and the audit detail must record the
        // source file and the counts of dropped block entity NBT, entities and malformed entries.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || importedEntry.revision() != 1 || importedEntry.data().blockCount() != 2
                || !importedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !lastEvent.action().equals("imported_structure")
                || !lastEvent.detail().contains("structures/command_vanilla_structure_file.nbt")
                || !lastEvent.detail().contains("block_entity_nbt=1")
                || !lastEvent.detail().contains("entities=1")
                || !lastEvent.detail().contains("malformed=1")) {
            helper.fail("Vanilla structure command did not import safe local blueprint data with audit detail");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command External Vanilla Structure Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "External vanilla structure command did not create an entry"));
        if (externalImportedEntry.data().blockCount() != 2
                || !externalImportedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !externalImportedEntry.history().getLast().action().equals("imported_structure")) {
            helper.fail("Unified external vanilla structure import did not create matching safe data");
        }
        ProjectionBlueprintLibrary.Entry playerImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Player Vanilla Structure Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Player vanilla structure import did not create an entry"));
        if (playerImportedEntry.data().blockCount() != 2
                || !playerImportedEntry.history().getLast().action().equals("imported_structure")) {
            helper.fail("Player vanilla structure import did not follow the saved import policy");
        }
        helper.succeed();
    }

    /**
     * Calls the reader directly, with no commands or files, to check how filtering counts each
     * kind of dropped data.
     */
    private static void projectionBlueprintImportsSpongeSchematicSafely(GameTestHelper helper) {
        CompoundTag schematic = new CompoundTag();
        schematic.putInt("Version", 2);
        schematic.putShort("Width", (short) 4);
        schematic.putShort("Height", (short) 1);
        schematic.putShort("Length", (short) 1);
        // Offset -1 0 0 is expected to become anchorOffset 1 0 0, so the anchor is the negated
        // schematic offset.
        schematic.putIntArray("Offset", new int[]{-1, 0, 0});
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:stone", 0);
        palette.putInt("minecraft:air", 1);
        schematic.put("Palette", palette);
        // Four cells with varint palette ids: stone, air, stone and 99. Id 99 is not in the
        // palette, so the expected result is 2 blocks, 1 air and 1 malformed, with no palette
        // errors.
        schematic.putByteArray("BlockData", varIntBytes(0, 1, 0, 99));
        ListTag blockEntities = new ListTag();
        blockEntities.add(new CompoundTag());
        schematic.put("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        schematic.put("Entities", entities);

        ProjectionSpongeSchematicImport.Result result = ProjectionSpongeSchematicImport.read(
                        schematic,
                        helper.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK))
                .orElseThrow(() -> helper.assertionException("Sponge schematic import was rejected"));
        ProjectionBlueprintData blueprint = result.blueprint();
        // Width 4 stays the x size even though the last cell is malformed, because the bounds come
        // from the header and not from the blocks that were kept.
        if (result.version() != 2 || blueprint.xSize() != 4 || blueprint.ySize() != 1
                || blueprint.zSize() != 1 || !blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))
                || blueprint.blockCount() != 2 || result.blockEntities() != 1
                || result.entities() != 1 || result.airBlocks() != 1
                || result.malformedBlocks() != 1 || result.paletteErrors() != 0
                || result.unsupportedBlocks() != 0) {
            helper.fail("Sponge schematic import did not safely filter schematic data");
        }

        // Version 3 nests the palette and data under "Blocks" and its block array is named "Data",
        // and the reader must follow that layout.
        CompoundTag spongeV3 = new CompoundTag();
        spongeV3.putInt("Version", 3);
        spongeV3.putShort("Width", (short) 1);
        spongeV3.putShort("Height", (short) 1);
        spongeV3.putShort("Length", (short) 1);
        CompoundTag blocks = new CompoundTag();
        // The version 2 palette tag is reused here; palette id 0 is stone, so this schematic has
        // one block.
        blocks.put("Palette", palette);
        blocks.putByteArray("Data", varIntBytes(0));
        spongeV3.put("Blocks", blocks);
        ProjectionSpongeSchematicImport.Result v3Result = ProjectionSpongeSchematicImport.read(
                        spongeV3,
                        helper.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK),
                        BlockPos.ZERO)
                .orElseThrow(() -> helper.assertionException("Sponge v3 schematic import was rejected"));
        if (v3Result.version() != 3 || v3Result.blueprint().blockCount() != 1) {
            helper.fail("Sponge v3 schematic import did not read nested block data");
        }

        // With width 4 the valid x range is 0 to 3, so an explicit anchor at x 4 must make read
        // return empty.
        if (ProjectionSpongeSchematicImport.read(
                schematic,
                helper.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK),
                new BlockPos(4, 0, 0)).isPresent()) {
            helper.fail("Sponge schematic import accepted an anchor outside the schematic bounds");
        }
        helper.succeed();
    }

    /**
     * Same command flow as the structure test but for Sponge .schem files; the Offset supplies the
     * anchor, so the commands pass no anchor argument.
     */
    private static void projectionBlueprintCommandImportsSpongeSchematicFile(GameTestHelper helper) {
        CompoundTag schematic = new CompoundTag();
        schematic.putInt("Version", 2);
        schematic.putShort("Width", (short) 3);
        schematic.putShort("Height", (short) 1);
        schematic.putShort("Length", (short) 1);
        schematic.putIntArray("Offset", new int[]{-1, 0, 0});
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:stone", 0);
        palette.putInt("minecraft:air", 1);
        schematic.put("Palette", palette);
        // Three cells stone, air, stone, with no bad id, so the stored entry keeps 2 blocks and
        // the audit detail has no malformed count to check.
        schematic.putByteArray("BlockData", varIntBytes(0, 1, 0));
        ListTag blockEntities = new ListTag();
        blockEntities.add(new CompoundTag());
        schematic.put("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        schematic.put("Entities", entities);
        String relativePath = "schematics/command_sponge_schematic_file";
        try {
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path file = root.resolve("schematics")
                    .resolve("command_sponge_schematic_file.schem");
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(schematic, file);
            Path importFile = root.resolve("imports").resolve("schematics")
                    .resolve("command_sponge_schematic_file.schem");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(schematic, importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint Sponge schematic command could not write test schematic: "
                    + exception.getMessage());
            return;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int resetStartPolicyResult;
        int playerImportDeniedResult;
        int inspectResult;
        int inspectExternalResult;
        int importResult;
        int importExternalResult;
        int setImportExportPolicyResult;
        int playerInspectDeniedResult;
        int playerImportAllowedResult;
        int resetEndPolicyResult;
        int invalidPathResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            playerImportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic \"" + relativePath + "\" Player Denied Schematic",
                    playerSource);
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_schematic \"" + relativePath + "\"",
                    operatorSource);
            inspectExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_external schematic \"" + relativePath + "\"",
                    operatorSource);
            importResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic \"" + relativePath
                            + "\" Command Sponge Schematic Blueprint", operatorSource);
            importExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_external schematic \"" + relativePath
                            + "\" Command External Sponge Schematic Blueprint", operatorSource);
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy import_export", operatorSource);
            // Inspecting stays limited to operators even when the import_export policy lets
            // players import.
            playerInspectDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_schematic \"" + relativePath + "\"",
                    playerSource);
            playerImportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic \"" + relativePath
                            + "\" Player Sponge Schematic Blueprint", playerSource);
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            // A .nbt path given to import_schematic must return 0, the mirror of the bad.schem
            // check in the structure test.
            invalidPathResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic bad.nbt Bad Schematic", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint Sponge schematic command failed: "
                    + exception.getMessage());
            return;
        }

        if (resetStartPolicyResult != 1 || playerImportDeniedResult != 0 || inspectResult != 1
                || inspectExternalResult != 1 || importResult != 1 || importExternalResult != 1
                || setImportExportPolicyResult != 1 || playerInspectDeniedResult != 0
                || playerImportAllowedResult != 1 || resetEndPolicyResult != 1
                || invalidPathResult != 0) {
            helper.fail("Projection Blueprint Sponge schematic command returned unexpected results");
        }
        ProjectionBlueprintLibrary.Entry importedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command Sponge Schematic Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Sponge schematic command did not create an entry"));
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = importedEntry.history().getLast();
        // The audit detail for schematics uses the key block_entities, not block_entity_nbt as in
        // the structure audit.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || importedEntry.revision() != 1 || importedEntry.data().blockCount() != 2
                || !importedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !lastEvent.action().equals("imported_schematic")
                || !lastEvent.detail().contains("schematics/command_sponge_schematic_file.schem")
                || !lastEvent.detail().contains("block_entities=1")
                || !lastEvent.detail().contains("entities=1")) {
            helper.fail("Sponge schematic command did not import safe local blueprint data with audit detail");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command External Sponge Schematic Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "External Sponge schematic command did not create an entry"));
        if (externalImportedEntry.data().blockCount() != 2
                || !externalImportedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !externalImportedEntry.history().getLast().action().equals("imported_schematic")) {
            helper.fail("Unified external Sponge schematic import did not create matching safe data");
        }
        ProjectionBlueprintLibrary.Entry playerImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Player Sponge Schematic Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Player Sponge schematic import did not create an entry"));
        if (playerImportedEntry.data().blockCount() != 2
                || !playerImportedEntry.history().getLast().action().equals("imported_schematic")) {
            helper.fail("Player Sponge schematic import did not follow the saved import policy");
        }
        helper.succeed();
    }

    /*
     * Game tests for Projection Blueprint import, listing, deletion and ownership. The file policy is
     * saved server-wide, so tests that change it reset it to operators_only before and after.
     */

    /**
     * Imports a hand-built two-region litematic and checks how it is flattened. Each filtered or
     * rejected kind of data has its own counter.
     */
    private static void projectionBlueprintImportsLitematicSafely(GameTestHelper helper) {
        CompoundTag litematic = new CompoundTag();
        // Version 6, sub-version 1 and data version 4325 must come back unchanged in the result.
        // Version and sub-version also show up later as "version=6.1" in the audit detail.
        litematic.putInt("Version", 6);
        litematic.putInt("SubVersion", 1);
        litematic.putInt("MinecraftDataVersion", 4325);
        CompoundTag regions = new CompoundTag();

        // Region at x=-1 with size 4 covers x=-1..2. The negative region covers the same span from
        // the other end, so the flattened x range stays -1..2, xSize is 4, and the anchor becomes
        // (1,0,0).
        CompoundTag mainRegion = litematicRegion(-1, 0, 0, 4, 1, 1);
        ListTag mainPalette = new ListTag();
        mainPalette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        // Palette index 0 is stone and index 1 is air. Any index at 2 or above has no palette
        // entry.
        mainPalette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        mainRegion.put("BlockStatePalette", mainPalette);
        // Cells 0,1,0,3: two stone, one air, and one index outside the two-entry palette. The
        // result counts that cell as malformed and leaves paletteErrors at 0.
        mainRegion.putLongArray("BlockStates", packedLitematicBlockStates(2, 0, 1, 0, 3));
        ListTag tileEntities = new ListTag();
        // One empty entry in each list is enough, because the importer only counts these and never
        // turns them into blueprint blocks.
        tileEntities.add(new CompoundTag());
        mainRegion.put("TileEntities", tileEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        mainRegion.put("Entities", entities);
        ListTag pendingBlockTicks = new ListTag();
        pendingBlockTicks.add(new CompoundTag());
        mainRegion.put("PendingBlockTicks", pendingBlockTicks);
        ListTag pendingFluidTicks = new ListTag();
        pendingFluidTicks.add(new CompoundTag());
        mainRegion.put("PendingFluidTicks", pendingFluidTicks);
        regions.put("main", mainRegion);

        // A negative size must be handled like a positive one counted from the other end.
        // Otherwise this region would not overlap the main one.
        CompoundTag negativeRegion = litematicRegion(2, 0, 0, -2, 1, 1);
        ListTag negativePalette = new ListTag();
        negativePalette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        negativePalette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        negativeRegion.put("BlockStatePalette", negativePalette);
        // Cells 0,1: one stone and one air. The stone lands on a cell the main region already
        // filled, which gives overlappingBlocks=1.
        negativeRegion.putLongArray("BlockStates", packedLitematicBlockStates(2, 0, 1));
        regions.put("negative", negativeRegion);
        litematic.put("Regions", regions);

        ProjectionLitematicImport.Result result = ProjectionLitematicImport.read(litematic)
            .orElseThrow(() -> helper.assertionException("Litematic import was rejected"));
        ProjectionBlueprintData blueprint = result.blueprint();
        // Worked totals: stone cells 2+1=3 minus 1 overlap gives blockCount 2. Air is 1+1=2 and
        // malformed is 1.
        if (result.version() != 6
            || result.subVersion() != 1
            || result.minecraftDataVersion() != 4325
            || result.regions() != 2
            || blueprint.xSize() != 4
            || blueprint.ySize() != 1
            || blueprint.zSize() != 1
            || !blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))
            || blueprint.blockCount() != 2
            || result.blockEntities() != 1
            || result.entities() != 1
            || result.pendingBlockTicks() != 1
            || result.pendingFluidTicks() != 1
            || result.airBlocks() != 2
            || result.malformedBlocks() != 1
            || result.overlappingBlocks() != 1
            || result.paletteErrors() != 0
            || result.unsupportedBlocks() != 0) {
            helper.fail("Litematic import did not safely flatten and filter schematic data");
        }

        // The display name drops the folder and the ".litematic" extension. Item totals come from
        // the 2 stone blocks: 2 items, 1 distinct material.
        ProjectionBlueprintLibraryView.ExternalPreviewRow previewRow =
            ProjectionBlueprintLibraryView.litematicPreview("folder/sample.litematic", result, true);
        if (!previewRow.formatId().equals("litematic")
            || !previewRow.displayName().equals("sample")
            || previewRow.blockCount() != 2
            || previewRow.totalItemCount() != 2
            || previewRow.distinctMaterialCount() != 1
            || previewRow.omittedBlockEntities() != 1
            || previewRow.overlappingBlocks() != 1
            || !previewRow.canImport()) {
            helper.fail("Litematic preview row did not expose UI-ready import details");
        }
        // Valid anchors run from x=0 to xSize-1=3, so x=4 is out of bounds and the read must
        // return empty.
        if (ProjectionLitematicImport.read(litematic, new BlockPos(4, 0, 0)).isPresent()) {
            helper.fail("Litematic import accepted an anchor outside the flattened schematic bounds");
        }

        helper.succeed();
    }

    /**
     * Runs the litematic commands through the real dispatcher and checks which sources the file
     * policy allows. Each execute returns 1 on success and 0 when refused.
     */
    private static void projectionBlueprintCommandImportsLitematicFile(GameTestHelper helper) {
        CompoundTag litematic = new CompoundTag();
        litematic.putInt("Version", 6);
        litematic.putInt("SubVersion", 1);
        litematic.putInt("MinecraftDataVersion", 4325);
        CompoundTag regions = new CompoundTag();
        CompoundTag region = litematicRegion(-1, 0, 0, 3, 1, 1);
        ListTag palette = new ListTag();
        palette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        palette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        region.put("BlockStatePalette", palette);
        region.putLongArray("BlockStates", packedLitematicBlockStates(2, 0, 1, 0));
        ListTag tileEntities = new ListTag();
        tileEntities.add(new CompoundTag());
        region.put("TileEntities", tileEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        region.put("Entities", entities);
        regions.put("main", region);
        litematic.put("Regions", regions);

        // The relative path has no extension. The audit detail later shows the ".litematic" name,
        // so the command adds the extension itself.
        String relativePath = "litematics/command_litematic_file";
        try {
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            // The same file is written both under "litematics" and under "imports/litematics".
            // This lets the import_litematic and external commands resolve the one relative path.
            Path file = root.resolve("litematics").resolve("command_litematic_file.litematic");
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(litematic, file);
            Path importFile = root.resolve("imports").resolve("litematics").resolve("command_litematic_file.litematic");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(litematic, importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint Litematic command could not write test litematic: " + exception.getMessage());
            return;
        }
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int resetStartPolicyResult;
        int playerImportDeniedResult;
        int inspectResult;
        int inspectExternalResult;
        int importResult;
        int importExternalResult;
        int setImportExportPolicyResult;
        int playerInspectDeniedResult;
        int playerImportAllowedResult;
        int resetEndPolicyResult;
        int invalidPathResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            // The policy is set first so a value saved by an earlier test cannot change the
            // outcome.
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            // Under operators_only a plain player's import must return 0.
            playerImportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_litematic \""
                        + relativePath
                        + "\" Player Denied Litematic",
                    playerSource
                );
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint inspect_litematic \"" + relativePath + "\"", operatorSource);
            inspectExternalResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint inspect_external litematic \"" + relativePath + "\"", operatorSource);
            importResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_litematic \"" + relativePath + "\" Command Litematic Blueprint",
                    operatorSource
                );
            importExternalResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_external litematic \""
                        + relativePath
                        + "\" Command External Litematic Blueprint",
                    operatorSource
                );
            // import_export lets players import but still keeps inspect_litematic at 0 for them,
            // as the checks below require.
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy import_export", operatorSource);
            playerInspectDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint inspect_litematic \"" + relativePath + "\"", playerSource);
            playerImportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_litematic \"" + relativePath + "\" Player Litematic Blueprint",
                    playerSource
                );
            // The policy goes back to operators_only so later tests start from the default.
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            // A path with a ".schem" name is refused by the litematic import and returns 0.
            invalidPathResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint import_litematic bad.schem Bad Litematic", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint Litematic command failed: " + exception.getMessage());
            return;
        }
        if (resetStartPolicyResult != 1
            || playerImportDeniedResult != 0
            || inspectResult != 1
            || inspectExternalResult != 1
            || importResult != 1
            || importExternalResult != 1
            || setImportExportPolicyResult != 1
            || playerInspectDeniedResult != 0
            || playerImportAllowedResult != 1
            || resetEndPolicyResult != 1
            || invalidPathResult != 0) {
            helper.fail("Projection Blueprint Litematic command returned unexpected results");
        }

        // Entries are looked up by name because the library is shared and may already hold entries
        // from other tests.
        ProjectionBlueprintLibrary.Entry importedEntry = library.entries().stream()
            .filter(candidate -> candidate.name().equals("Command Litematic Blueprint"))
            .findFirst()
            .orElseThrow(() -> helper.assertionException("Litematic command did not create an entry"));
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = importedEntry.history().getLast();
        // New imports are expected to start at revision 1 with owner-only export. The last history
        // event must record the source path, the omitted block entities and entities, and the
        // format version.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
            || importedEntry.revision() != 1
            || importedEntry.data().blockCount() != 2
            || !importedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
            || !lastEvent.action().equals("imported_litematic")
            || !lastEvent.detail().contains("litematics/command_litematic_file.litematic")
            || !lastEvent.detail().contains("block_entities=1")
            || !lastEvent.detail().contains("entities=1")
            || !lastEvent.detail().contains("version=6.1")) {
            helper.fail("Litematic command did not import safe local blueprint data with audit detail");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
            .filter(candidate -> candidate.name().equals("Command External Litematic Blueprint"))
            .findFirst()
            .orElseThrow(() -> helper.assertionException("External Litematic command did not create an entry"));
        if (externalImportedEntry.data().blockCount() != 2
            || !externalImportedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
            || !externalImportedEntry.history().getLast().action().equals("imported_litematic")) {
            helper.fail("Unified external Litematic import did not create matching safe data");
        }
        ProjectionBlueprintLibrary.Entry playerImportedEntry = library.entries().stream()
            .filter(candidate -> candidate.name().equals("Player Litematic Blueprint"))
            .findFirst()
            .orElseThrow(() -> helper.assertionException("Player Litematic import did not create an entry"));
        if (playerImportedEntry.data().blockCount() != 2
            || !playerImportedEntry.history().getLast().action().equals("imported_litematic")) {
            helper.fail("Player Litematic import did not follow the saved import policy");
        }

        helper.succeed();
    }

    /**
     * Lists external files. Files with the blueprint, structure, schematic and litematic
     * extensions, plus an ignored .txt, are written first.
     */
    private static void projectionBlueprintCommandListsExternalFiles(GameTestHelper helper) {
        try {
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path external = root.resolve("imports").resolve("external_list_command");
            Files.createDirectories(external);
            // The contents are placeholders, because listing is only expected to look at file
            // names and extensions.
            Files.writeString(external.resolve("native.etgblueprint"), "native");
            Files.writeString(external.resolve("structure.nbt"), "structure");
            Files.writeString(external.resolve("schematic.schem"), "schematic");
            Files.writeString(external.resolve("litematic.litematic"), "litematic");
            Files.writeString(external.resolve("ignored.txt"), "ignored");
        } catch (IOException exception) {
            helper.fail("Projection Blueprint external file list command could not write test files: " + exception.getMessage());
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int resetStartPolicyResult;
        int playerListDeniedResult;
        int operatorListResult;
        int operatorPagedListResult;
        int setImportExportPolicyResult;
        int playerImportExportListDeniedResult;
        int resetEndPolicyResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            playerListDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external", playerSource);
            operatorListResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external", operatorSource);
            // The page argument 1 must also succeed. The dispatcher result for a listing is
            // checked only as positive, not as an exact count.
            operatorPagedListResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external 1", operatorSource);
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy import_export", operatorSource);
            // Even under import_export, listing external files stays operator-only for plain
            // players.
            playerImportExportListDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external", playerSource);
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint external file list command failed: " + exception.getMessage());
            return;
        }
        if (resetStartPolicyResult != 1
            || playerListDeniedResult != 0
            || operatorListResult <= 0
            || operatorPagedListResult <= 0
            || setImportExportPolicyResult != 1
            || playerImportExportListDeniedResult != 0
            || resetEndPolicyResult != 1) {
            helper.fail("Projection Blueprint external file list command returned unexpected results");
        }

        helper.succeed();
    }

    /**
     * Deleting a held blueprint removes the live entry, keeps a tombstone with history, and leaves
     * the item's reference unchanged.
     */
    private static void projectionBlueprintCommandDeletesReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
            )
            .blueprint()
            .orElseThrow(() -> helper.assertionException("Command delete blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The player is recorded as owner, so delete_held is allowed without operator permission.
        ProjectionBlueprintReference reference = library.store(blueprint, "Delete Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint delete_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint delete command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint delete command did not report success");
        }
        if (library.find(reference.id()).isPresent()) {
            helper.fail("Projection Blueprint delete command did not remove the library entry");
        }

        // The held item keeps its reference, which now points at a missing entry.
        ProjectionBlueprintReference heldReference = ProjectionBlueprintReference.read(blueprintStack)
            .orElseThrow(() -> helper.assertionException("Projection Blueprint delete command removed the held reference"));
        if (!heldReference.equals(reference)) {
            helper.fail("Projection Blueprint delete command mutated the held reference instead of leaving a missing pointer");
        }
        // The unchanged reference must now resolve to MISSING rather than to a different entry.
        if (library.resolve(heldReference).status() != ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            helper.fail("Projection Blueprint delete command did not leave the held reference in the missing state");
        }
        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(reference.id())
            .orElseThrow(() -> helper.assertionException("Projection Blueprint delete command did not keep a tombstone"));
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = deletedEntry.history().getLast();
        // The delete event must name who deleted it. A blank actor fails the test.
        if (!lastEvent.action().equals("deleted") || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint delete command did not record a delete audit event");
        }

        int inspectResult;
        try {
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint inspect_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint deleted-reference inspect command failed: " + exception.getMessage());
            return;
        }
        // inspect_held still returns 1 for a deleted entry, because it reads the tombstone.
        if (inspectResult != 1) {
            helper.fail("Projection Blueprint inspect command did not expose the retained deleted-entry tombstone");
        }

        int historyResult;
        try {
            historyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint history_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint delete tombstone history command failed: " + exception.getMessage());
            return;
        }
        // The result 2 is expected to match the two history events: the original store and the
        // delete.
        if (historyResult != 2) {
            helper.fail("Projection Blueprint history command did not expose deleted-entry history");
        }

        helper.succeed();
    }

    /**
     * A player who is not the owner must not be able to rename the held blueprint.
     */
    private static void projectionBlueprintCommandRejectsForeignMutation(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
            )
            .blueprint()
            .orElseThrow(() -> helper.assertionException("Command foreign mutation blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        // The owner name differs from the mock player's name, which makes the player a non-owner.
        ProjectionBlueprintReference reference = library.store(blueprint, "Owned Command Blueprint", "not_the_command_player");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint rename_held Unauthorized Rename",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint foreign mutation command failed unexpectedly: " + exception.getMessage());
            return;
        }
        // A refused mutation returns 0 rather than throwing. An exception here counts as a
        // failure.
        if (result != 0) {
            helper.fail("Projection Blueprint command allowed a non-owner library mutation");
        }
        ProjectionBlueprintLibrary.Entry entry = library.find(reference.id())
            .orElseThrow(() -> helper.assertionException("Projection Blueprint foreign mutation removed the entry"));
        // A history size of 1 means only the store event is present, so the refused rename left no
        // audit trail.
        if (!entry.name().equals("Owned Command Blueprint") || entry.history().size() != 1) {
            helper.fail("Projection Blueprint foreign mutation changed the library entry");
        }

        helper.succeed();
    }

    /**
     * Stores nine copies of one blueprint under a single owner so every list, search and filter
     * command has more entries than one page shows, then checks the page sizes, the held-item
     * placement mode, and the tombstone listing after removal.
     */
    private static void projectionBlueprintCommandListsEntries(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
            helper.getLevel(),
            ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
        ).blueprint().orElseThrow(() -> helper.assertionException("Command list blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String owner = player.getScoreboardName();
        List<String> ownedIds = new ArrayList<>();
        // Nine entries against a page limit of eight: page one must return exactly 8 and page two
        // must return between 1 and 8.
        for (int index = 0; index < 9; index++) {
            ProjectionBlueprintReference reference = library.store(
                blueprint,
                "List Command Blueprint " + index,
                owner
            );
            ownedIds.add(reference.id());
        }

        // The placement_mode_held commands act on the main-hand item, so the blueprint stack must
        // be held before they run; the same stack is read back afterwards to confirm the stored
        // mode.
        ItemStack placementStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, placementStack);
        int listResult;
        int mineResult;
        int secondPageResult;
        int searchResult;
        int searchSecondPageResult;
        int missingSearchResult;
        int filterNameResult;
        int filterOwnerSecondPageResult;
        int filterRevisionResult;
        int filterMinBlocksResult;
        int placementModeResult;
        int placementModeSetResult;
        int placementModeUnknownResult;
        // Every command runs before any result is checked, so one thrown exception fails the whole
        // batch with its message and skips all assertions.
        try {
            listResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            mineResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list_mine",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            secondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list 2",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            searchResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint search List Command Blueprint 8",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            searchSecondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint search_page 2 List Command Blueprint",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            missingSearchResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint search no_such_projection_blueprint_search_match",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterNameResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter name List Command Blueprint 8",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterOwnerSecondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter_page 2 owner " + owner,
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterRevisionResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter revision 1",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            filterMinBlocksResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint filter min_blocks 1",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            placementModeResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint placement_mode_held",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            placementModeSetResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint placement_mode_held replace_solid",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            placementModeUnknownResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint placement_mode_held unknown_mode",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint list command failed: " + exception.getMessage());
            return;
        }
        // Both list and list_mine see the nine entries stored above, so each must stop at the
        // display limit of 8 rather than returning 9.
        if (listResult != 8 || mineResult != 8) {
            helper.fail("Projection Blueprint list commands did not apply the expected display limit");
        }
        if (secondPageResult <= 0 || secondPageResult > 8) {
            helper.fail("Projection Blueprint paged list command did not expose older entries");
        }
        // The missing search must return 0, which shows search returns a match count rather than
        // always reporting success.
        if (searchResult <= 0 || searchSecondPageResult <= 0 || missingSearchResult != 0) {
            helper.fail("Projection Blueprint search commands did not filter active library entries");
        }
        // Revision 1 and a minimum of one block match every stored copy, so these filters must
        // also stop at the display limit of 8.
        if (
            filterNameResult <= 0
                || filterOwnerSecondPageResult <= 0
                || filterRevisionResult != 8
                || filterMinBlocksResult != 8
        ) {
            helper.fail("Projection Blueprint structured filter commands did not expose expected entries");
        }
        // Reading the mode returns 1, a valid mode returns 1, and an unknown mode returns 0; the
        // held stack must end up with REPLACE_SOLID, which shows the failed unknown_mode call did
        // not overwrite the earlier setting.
        if (
            placementModeResult != 1
                || placementModeSetResult != 1
                || placementModeUnknownResult != 0
                || ProjectionBlueprintItem.storedPlacementMode(placementStack)
                != ProjectionPlacementMode.REPLACE_SOLID
        ) {
            helper.fail("Projection Blueprint placement-mode command did not update the held item");
        }

        // Removal is by id and owner and must succeed for every entry this player stored; the
        // removed entries then feed the deleted-list checks below.
        for (String id : ownedIds) {
            if (!library.remove(id, owner)) {
                helper.fail("Projection Blueprint list test could not tombstone an owned entry");
            }
        }
        int deletedResult;
        int deletedSecondPageResult;
        try {
            deletedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list_deleted",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            deletedSecondPageResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                "etg projection_blueprint list_deleted 2",
                player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint deleted-list command failed: " + exception.getMessage());
            return;
        }
        // The nine tombstones must page the same way as live entries: 8 on the first page, 1 to 8
        // on the second.
        if (deletedResult != 8) {
            helper.fail("Projection Blueprint deleted-list command did not apply the expected display limit");
        }
        if (deletedSecondPageResult <= 0 || deletedSecondPageResult > 8) {
            helper.fail("Projection Blueprint paged deleted-list command did not expose older tombstones");
        }
        helper.succeed();
    }

    /**
     * The updater core and the crystal core are two blocks apart with dirt between them; capture
     * starting from the updater must reach the source and skip the dirt.
     */
    private static void machineGroupCaptureIncludesMatterEtgSourceAtAccessDistance(GameTestHelper helper) {
        BlockPos updaterPos = SOURCE_POS;
        BlockPos sourcePos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(updaterPos, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.DIRT);
        helper.setBlock(sourcePos, ModBlocks.ETG_CRYSTAL_CORE.get());

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(updaterPos),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            16
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not include the Matter Updater ETG source");
        }
        // Exactly two blocks are expected, the updater and the source, both with block entities
        // the capture can store.
        if (
            groupCapture.discoveredBlocks() != 2
                || groupCapture.capture().capturedBlocks() != 2
                || groupCapture.capture().unsupportedBlockEntities() != 0
        ) {
            helper.fail("Matter Updater ETG source capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Matter Updater ETG source blueprint was missing"
        ));
        // A size of 3x1x1 covers the dirt gap, so the bounds still span the gap while the
        // blueprint holds only the two linked blocks.
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 1) {
            helper.fail("Matter Updater ETG source capture did not keep sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Matter Updater ETG source capture copied unrelated blocks between linked machines");
        }
        if (blueprint.blockEntities().size() != 2) {
            helper.fail("Matter Updater ETG source capture did not retain both safe block entity entries");
        }
        helper.succeed();
    }

    /**
     * Capture starts from a shell block rather than the core and must grow to the whole updater
     * plus the crystal core, while leaving out the dirt placed next to the source.
     */
    private static void machineGroupCaptureExpandsCompleteMatterShellFromShellBlock(GameTestHelper helper) {
        BlockPos updaterPos = SOURCE_POS;
        BlockPos shellOrigin = SOURCE_POS.offset(1, 0, 0);
        BlockPos sourcePos = SOURCE_POS.offset(2, 0, 0);
        BlockPos noisePos = SOURCE_POS.offset(2, 0, 1);
        placeCompleteMatterUpdater(helper, updaterPos);
        helper.setBlock(sourcePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        helper.setBlock(noisePos, Blocks.DIRT);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(shellOrigin),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            64
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not expand a complete Matter Updater from a shell block");
        }
        // 28 blocks means the complete updater built by placeCompleteMatterUpdater plus one ETG
        // source; a change to that helper's layout changes this count.
        if (
            groupCapture.discoveredBlocks() != 28
                || groupCapture.capture().capturedBlocks() != 28
                || groupCapture.capture().unsupportedBlockEntities() != 0
        ) {
            helper.fail("Complete Matter Updater shell capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Complete Matter Updater shell blueprint was missing"
        ));
        // The source sits at x+2, so its column falls inside the updater's x range and the bounds
        // stay 4x3x3.
        if (blueprint.xSize() != 4 || blueprint.ySize() != 3 || blueprint.zSize() != 3) {
            helper.fail("Complete Matter Updater shell capture did not keep the expected sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Complete Matter Updater shell capture copied unrelated blocks inside sparse bounds");
        }
        if (blueprint.blockEntities().size() != 2) {
            helper.fail("Complete Matter Updater shell capture did not retain both safe block entity entries");
        }
        helper.succeed();
    }

    /**
     * The selected block is a frame on the opposite side from the core, so capture must follow the
     * ring all the way around to reach the controller.
     */
    private static void machineGroupCaptureExpandsCompleteDimensionBoundaryFromBoundaryBlock(
        GameTestHelper helper
    ) {
        BlockPos corePos = SOURCE_POS;
        // Ring of frame blocks around a 3x3 footprint; the core replaces one corner below.
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                if (x == 0 || x == 2 || z == 0 || z == 2) {
                    helper.setBlock(SOURCE_POS.offset(x, 0, z), ModBlocks.DIMENSION_FRAME.get());
                }
            }
        }
        helper.setBlock(corePos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(SOURCE_POS.offset(1, 0, 1), Blocks.DIRT);
        BlockPos selectedBoundaryPos = SOURCE_POS.offset(2, 0, 1);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(selectedBoundaryPos),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            16
        );
        // Eight blocks is the 3x3 ring with no centre: seven frames plus the core that took over
        // one corner.
        if (
            !groupCapture.hasBlueprint()
                || groupCapture.discoveredBlocks() != 8
                || groupCapture.capture().capturedBlocks() != 8
        ) {
            helper.fail("Dimension Updater boundary capture did not expand the complete structure boundary");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Dimension Updater boundary blueprint was missing"
        ));
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 3) {
            helper.fail("Dimension Updater boundary capture did not preserve its 3x1x3 bounds");
        }
        if (blueprint.blocks().stream().noneMatch(
            block -> block.state().is(ModBlocks.DIMENSION_UPDATER_CORE.get())
        )) {
            helper.fail("Dimension Updater boundary capture omitted the controller");
        }
        // Dirt fills the centre of the ring, so finding it in the blueprint would mean the
        // interior was captured instead of only the ring.
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Dimension Updater boundary capture included an interior block");
        }
        helper.succeed();
    }

    /**
     * Capture starts three blocks south of the north-facing station core and must take in the
     * station plus the crystal core two blocks north, leaving out the dirt beside the source.
     */
    private static void machineGroupCaptureIncludesStationShellEtgSource(GameTestHelper helper) {
        BlockPos stationPos = SOURCE_POS;
        BlockPos shellOrigin = SOURCE_POS.south(3);
        BlockPos sourcePos = SOURCE_POS.north(2);
        BlockPos noisePos = SOURCE_POS.offset(-1, 0, -2);
        placeCompleteComprehensiveStation(helper, stationPos, Direction.NORTH);
        helper.setBlock(sourcePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        helper.setBlock(noisePos, Blocks.DIRT);

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(shellOrigin),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            128
        );
        if (!groupCapture.hasBlueprint()) {
            // Prints the discovery count, limit flag and captured count, because a station this
            // large can run past the discovery limit of 128.
            helper.fail(
                "Machine group capture did not include the Comprehensive Station shell ETG source: discovered="
                    + groupCapture.discoveredBlocks()
                    + ", limitExceeded="
                    + groupCapture.limitExceeded()
                    + ", captured="
                    + groupCapture.capture().capturedBlocks()
            );
        }
        // 96 blocks is the full station plus one ETG source; it depends on how
        // placeCompleteComprehensiveStation lays out the structure.
        if (
            groupCapture.discoveredBlocks() != 96
                || groupCapture.capture().capturedBlocks() != 96
                || groupCapture.capture().unsupportedBlockEntities() != 0
        ) {
            helper.fail("Comprehensive Station ETG source capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Comprehensive Station ETG source blueprint was missing"
        ));
        if (blueprint.xSize() != 5 || blueprint.ySize() != 4 || blueprint.zSize() != 6) {
            helper.fail("Comprehensive Station ETG source capture did not keep the expected sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Comprehensive Station ETG source capture copied unrelated blocks inside sparse bounds");
        }
        // Three block entities are expected: the station core, its network port, and the ETG
        // source.
        if (blueprint.blockEntities().size() != 3) {
            helper.fail("Comprehensive Station ETG source capture did not retain its core, network port, and ETG source");
        }
        helper.succeed();
    }

    /**
     * Puts a frame block two blocks behind the core and one block up, inside the station; the
     * structure check must then reject the station.
     */
    private static void machineGroupCaptureExcludesStationInteriorResidue(GameTestHelper helper) {
        BlockPos stationPos = SOURCE_POS;
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, stationPos, front);
        BlockPos interiorResidue = stationPos.relative(front.getOpposite(), 2).above();
        helper.setBlock(interiorResidue, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());

        if (ComprehensiveStationStructure.find(helper.getLevel(), helper.absolutePos(stationPos)).isPresent()) {
            helper.fail("Comprehensive Station accepted a frame block in its interior");
            return;
        }
        helper.succeed();
    }

    /**
     * The chest is linked only through the station's saved container setting; dirt sits between
     * the core and the chest so that any volume-based capture would show up as extra blocks.
     */
    private static void machineGroupCaptureIncludesConfiguredStationContainer(GameTestHelper helper) {
        BlockPos stationPos = SOURCE_POS;
        BlockPos containerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        helper.setBlock(containerPos, Blocks.CHEST);
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.DIRT);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
            stationPos,
            ComprehensiveStationBlockEntity.class
        );
        // Mode 1 links the chest position, and setChanged is called so the station's saved data
        // includes the new setting before capture reads it.
        station.setContainerModeForPosition(helper.absolutePos(containerPos), 1);
        station.setChanged();

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
            helper.getLevel(),
            helper.absolutePos(stationPos),
            ProjectionCaptureService.DEFAULT_SETTINGS,
            16
        );
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not include the station configured container");
        }
        // Two blocks are expected, yet the chest counts as one unsupported block entity, so only
        // the station's block entity is kept.
        if (
            groupCapture.discoveredBlocks() != 2
                || groupCapture.capture().capturedBlocks() != 2
                || groupCapture.capture().unsupportedBlockEntities() != 1
        ) {
            helper.fail("Configured station-container capture recorded the wrong block/entity counts");
        }

        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint().orElseThrow(() -> helper.assertionException(
            "Configured station-container blueprint was missing"
        ));
        if (blueprint.xSize() != 3 || blueprint.ySize() != 1 || blueprint.zSize() != 1) {
            helper.fail("Configured station-container capture did not keep sparse bounds");
        }
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Configured station-container capture copied unrelated blocks inside sparse bounds");
        }
        // The station entry must report exactly one configured container through its
        // container_count value.
        if (
            blueprint.blockEntities().size() != 1
                || !"1".equals(
                blueprint.blockEntities().getFirst().safeValue("container_count")
            )
        ) {
            helper.fail("Configured station-container capture did not retain station container metadata");
        }
        helper.succeed();
    }

    private static void machineGroupCaptureIncludesDisabledDimensionOutputContainer(GameTestHelper helper) {
        BlockPos updaterPos = SOURCE_POS;
        BlockPos containerPos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(updaterPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(containerPos, Blocks.CHEST);
        helper.setBlock(SOURCE_POS.offset(2, 0, 0), Blocks.DIRT);
        DimensionUpdaterBlockEntity updater = helper.getBlockEntity(updaterPos, DimensionUpdaterBlockEntity.class);
        // The offset (1, 0, 0) is the chest's position relative to the updater, so the index
        // selects that chest's output slot before it is toggled off.
        int containerIndex = DimensionUpdaterBlockEntity.adjacentContainerIndex(1, 0, 0);
        updater.toggleAdjacentContainerOutput(containerIndex);
        // Marks the updater changed after the toggle so the capture reads the updated output
        // state.
        updater.setChanged();

        ProjectionMachineGroupCapture.Result groupCapture = ProjectionMachineGroupCapture.capture(
                helper.getLevel(),
                helper.absolutePos(updaterPos),
                ProjectionCaptureService.DEFAULT_SETTINGS,
                16);
        if (!groupCapture.hasBlueprint()) {
            helper.fail("Machine group capture did not include the disabled Dimension Updater output container");
        }
        // Only the updater and the adjacent chest count as discovered, even with the output
        // disabled; the dirt one block further out is not reached. One of the two captured block
        // entities is expected to be reported as unsupported.
        if (groupCapture.discoveredBlocks() != 2
                || groupCapture.capture().capturedBlocks() != 2
                || groupCapture.capture().unsupportedBlockEntities() != 1) {
            helper.fail("Configured Dimension Updater output capture recorded the wrong block/entity counts");
        }
        ProjectionBlueprintData blueprint = groupCapture.capture().blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Dimension Updater blueprint was missing"));
        if (blueprint.blocks().stream().anyMatch(block -> block.state().is(Blocks.DIRT))) {
            helper.fail("Configured Dimension Updater output capture copied unrelated blocks");
        }
        ProjectionBlockEntityData data = blueprint.blockEntities().getFirst();
        // The metadata must show one adjacent output whose enabled flag is the string "false";
        // safe values are compared as strings.
        if (!"etg_engineering:dimension_updater".equals(data.adapterId())
                || !"1".equals(data.safeValue("adjacent_output_count"))
                || !"false".equals(data.safeValue("adjacent_output_0_enabled"))) {
            helper.fail("Configured Dimension Updater output capture did not retain disabled output metadata");
        }
        helper.succeed();
    }
    private static void capturePrefersUniqueSpanAnchorOverMachineControllers(GameTestHelper helper) {
        BlockPos spanAnchorPos = SOURCE_POS.offset(1, 0, 0);
        BlockPos secondControllerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(spanAnchorPos, ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
        helper.setBlock(secondControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(secondControllerPos));

        ProjectionAnchorResolver.Resolution resolution = ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume);
        // A single span anchor wins over two machine controllers in the same volume, so the
        // resolution is a unique anchor block and not an ambiguous-controller fallback.
        if (resolution.kind() != ProjectionAnchorResolver.ResolutionKind.UNIQUE_ANCHOR_BLOCK
                || resolution.anchorBlockCount() != 1
                || !resolution.anchor().equals(helper.absolutePos(spanAnchorPos))) {
            helper.fail("Default anchor resolution did not prefer the unique span anchor");
        }

        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Span-anchor blueprint was not captured"));
        // The blueprint stores the anchor relative to the volume minimum, so a span anchor one
        // block past SOURCE_POS gives the offset (1, 0, 0).
        if (!blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))) {
            helper.fail("Span-anchor capture did not store the span anchor as the blueprint origin");
        }
        helper.succeed();
    }
    private static void captureUsesVolumeMinWhenControllerAnchorIsAmbiguous(GameTestHelper helper) {
        BlockPos secondControllerPos = SOURCE_POS.offset(1, 0, 0);
        helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(secondControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(secondControllerPos));

        ProjectionAnchorResolver.Resolution resolution = ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume);
        // Two controllers with no anchor block cannot be told apart, so resolution falls back to
        // the volume minimum and reports both controllers in the count.
        if (resolution.kind() != ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_MACHINE_CONTROLLERS
                || resolution.machineControllerCount() != 2
                || !resolution.anchor().equals(volume.min())) {
            helper.fail("Ambiguous controller anchor resolution did not report fallback to the volume minimum");
        }

        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Ambiguous-controller blueprint was not captured"));
        // Falling back to the volume minimum means the stored anchor offset is zero.
        if (!blueprint.anchorOffset().equals(BlockPos.ZERO)) {
            helper.fail("Ambiguous controller capture did not fall back to the volume-minimum anchor");
        }
        helper.succeed();
    }
    private static void projectionBlueprintCommandListsAnchorCandidates(GameTestHelper helper) {
        BlockPos projectionAnchorPos = SOURCE_POS;
        BlockPos firstControllerPos = SOURCE_POS.offset(1, 0, 0);
        BlockPos secondControllerPos = SOURCE_POS.offset(2, 0, 0);
        helper.setBlock(projectionAnchorPos, ModBlocks.PROJECTION_ANCHOR.get());
        ProjectionAnchorBlockEntity projectionAnchor = helper.getBlockEntity(projectionAnchorPos, ProjectionAnchorBlockEntity.class);
        projectionAnchor.setLabel("Mixer Line A");
        helper.setBlock(firstControllerPos, ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(secondControllerPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(projectionAnchorPos),
                helper.absolutePos(secondControllerPos));

        java.util.List<ProjectionAnchorResolver.Candidate> candidates = ProjectionAnchorResolver.candidates(helper.getLevel(), volume);
        // Each candidate lookup is guarded by the list size so a short list fails the combined
        // check below instead of throwing an index error.
        ProjectionAnchorResolver.Candidate anchorCandidate = candidates.isEmpty() ? null : candidates.get(0);
        ProjectionAnchorResolver.Candidate matterCandidate = candidates.size() < 2 ? null : candidates.get(1);
        ProjectionAnchorResolver.Candidate dimensionCandidate = candidates.size() < 3 ? null : candidates.get(2);
        // The expected order is the named anchor block first with priority 0, then the matter
        // controller with a strictly greater priority, then the dimension controller.
        if (candidates.size() != 3
                || anchorCandidate == null
                || anchorCandidate.kind() != ProjectionAnchorResolver.CandidateKind.ANCHOR_BLOCK
                || !"Mixer Line A".equals(anchorCandidate.label())
                || !"etg_engineering:projection_anchor".equals(anchorCandidate.detailId())
                || anchorCandidate.priority() != 0
                || !anchorCandidate.selectorToken().contains("anchor_block/etg_engineering:projection_anchor@")
                || matterCandidate == null
                || matterCandidate.kind() != ProjectionAnchorResolver.CandidateKind.MACHINE_CONTROLLER
                || !matterCandidate.hasDetailName()
                || !"etg_engineering:matter_updater_core".equals(matterCandidate.detailId())
                || matterCandidate.priority() <= anchorCandidate.priority()
                || dimensionCandidate == null
                || dimensionCandidate.kind() != ProjectionAnchorResolver.CandidateKind.MACHINE_CONTROLLER
                || !dimensionCandidate.hasDetailName()
                || !"etg_engineering:dimension_updater_core".equals(dimensionCandidate.detailId())) {
            helper.fail("Anchor candidate resolver did not expose ordered named-anchor/controller metadata");
        }

        ProjectionPreviewSnapshot anchorPreview = ProjectionAnchorPreview.fromResolution(
                helper.getLevel(),
                volume,
                ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume),
                2);
        // With three candidates and a cell limit of 2, two cells are kept and one is counted as
        // omitted, and that omitted cell is expected to be counted under READY.
        if (anchorPreview.source() != ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES
                || anchorPreview.totalTasks() != 3
                || anchorPreview.cells().size() != 2
                || anchorPreview.anchorCandidates().size() != 2
                || anchorPreview.cells().getFirst().origin() != ProjectionTaskOrigin.ANCHOR_CANDIDATE
                || anchorPreview.cells().get(1).origin() != ProjectionTaskOrigin.MACHINE_CANDIDATE
                || anchorPreview.omittedCells() != 1
                || anchorPreview.omittedCount(ProjectionVerificationStatus.READY) != 1L
                || !"Mixer Line A".equals(anchorPreview.anchorCandidates().getFirst().label())
                || !"etg_engineering:projection_anchor".equals(anchorPreview.anchorCandidates().getFirst().detailId())) {
            helper.fail("Anchor candidate preview did not expose visual cells and metadata");
        }
        // Passing the matter candidate's position as the selection marks the second cell as
        // selected, while the first cell keeps its plain anchor-candidate origin.
        ProjectionPreviewSnapshot selectedAnchorPreview = ProjectionAnchorPreview.fromResolution(
                helper.getLevel(),
                volume,
                ProjectionAnchorResolver.resolveDefaultAnchor(helper.getLevel(), volume),
                2,
                matterCandidate.pos());
        // matterCandidate can be null here if the check above failed, since helper.fail is assumed
        // to throw and stop the test before this point.
        if (selectedAnchorPreview.cells().get(1).origin() != ProjectionTaskOrigin.SELECTED_ANCHOR_CANDIDATE
                || selectedAnchorPreview.cells().getFirst().origin() != ProjectionTaskOrigin.ANCHOR_CANDIDATE) {
            helper.fail("Anchor candidate preview did not mark the selected candidate distinctly");
        }
        // The buffer carries registry access because the payload's stream codec is registry-aware.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewPayload.STREAM_CODEC.encode(buffer, ProjectionPreviewPayload.of(anchorPreview));
        ProjectionPreviewSnapshot decodedAnchorPreview = ProjectionPreviewPayload.STREAM_CODEC.decode(buffer).snapshot().orElseThrow();
        List<ProjectionPreviewSnapshot.Cell> decodedGeometry = roundTripPreviewGeometry(helper, anchorPreview);
        // The decoded snapshot is expected to carry no cells even though the encoded one had two,
        // so cell geometry does not travel in this payload; the geometry round trip is checked
        // separately through roundTripPreviewGeometry.
        if (decodedAnchorPreview.source() != ProjectionPreviewSnapshot.Source.ANCHOR_CANDIDATES
                || decodedAnchorPreview.anchorCandidates().size() != 2
                || !decodedAnchorPreview.cells().isEmpty()
                || decodedGeometry.getFirst().origin() != ProjectionTaskOrigin.ANCHOR_CANDIDATE
                || decodedAnchorPreview.omittedCount(ProjectionVerificationStatus.READY) != 1L) {
            helper.fail("Anchor candidate preview did not round-trip through the preview payload");
        }

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int result;
        try {
            // The command returns the number of candidates it listed, which is expected to be
            // three here.
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint anchor_candidates "
                            + volume.min().getX() + " " + volume.min().getY() + " " + volume.min().getZ() + " "
                            + volume.max().getX() + " " + volume.max().getY() + " " + volume.max().getZ(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
        } catch (Exception exception) {
            helper.fail("Projection Blueprint anchor-candidate command failed: " + exception.getMessage());
            return;
        }
        // A missing candidate would show up as a result lower than three.
        if (result != 3) {
            helper.fail("Projection Blueprint anchor-candidate command did not list all candidates");
        }
        try {
            // The anchor is addressed by the volume minimum, which is where the Projection Anchor
            // was placed.
            result = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint anchor_name "
                            + volume.min().getX() + " " + volume.min().getY() + " " + volume.min().getZ()
                            + " set Primary Mixer",
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
        } catch (Exception exception) {
            helper.fail("Projection Blueprint anchor-name command failed: " + exception.getMessage());
            return;
        }
        // The command's result must be 1, and the label is read back from the block entity fetched
        // before the command ran, so the change has to land on that same entity.
        if (result != 1 || !"Primary Mixer".equals(projectionAnchor.label())) {
            helper.fail("Projection Blueprint anchor-name command did not update the Projection Anchor label");
        }
        helper.succeed();
    }
    private static void projectionBlueprintCommandPaginatesAnchorCandidates(GameTestHelper helper) {
        // Two rows of five controllers give ten candidates, more than one page holds
        for (int index = 0; index < 10; index++) {
            // index % 5 walks along x and index / 5 moves to the second row along z, filling a
            // 5-by-2 area that ends at offset (4, 0, 1).
            helper.setBlock(SOURCE_POS.offset(index % 5, 0, index / 5), ModBlocks.MATTER_UPDATER_CORE.get());
        }
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(SOURCE_POS),
                helper.absolutePos(SOURCE_POS.offset(4, 0, 1)));
        java.util.List<ProjectionAnchorResolver.Candidate> candidates = ProjectionAnchorResolver.candidates(helper.getLevel(), volume);
        if (candidates.size() != 10) {
            helper.fail("Anchor candidate resolver did not expose all paged controller candidates");
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String command = "etg projection_blueprint anchor_candidates "
                + volume.min().getX() + " " + volume.min().getY() + " " + volume.min().getZ() + " "
                + volume.max().getX() + " " + volume.max().getY() + " " + volume.max().getZ();
        int firstPage;
        int secondPage;
        try {
            firstPage = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    command,
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
            // The trailing " 2" asks for the second page of the same listing.
            secondPage = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    command + " 2",
                    player.createCommandSourceStackForNameResolution(helper.getLevel()));
        } catch (Exception exception) {
            helper.fail("Projection Blueprint paged anchor-candidate command failed: " + exception.getMessage());
            return;
        }
        // Ten candidates split as 8 then 2, so the command returns the count shown on the
        // requested page; a first page of 8 here implies a page size of 8 candidates.
        if (firstPage != 8 || secondPage != 2) {
            helper.fail("Projection Blueprint anchor-candidate command did not page candidates predictably");
        }
        helper.succeed();
    }
    private static void projectionAnchorUsesPlacedStackCustomName(GameTestHelper helper) {
        // The floor block gives the item a surface to be used on; a click on its top face places
        // the anchor at SOURCE_POS.
        BlockPos floorPos = SOURCE_POS.below();
        helper.setBlock(floorPos, Blocks.STONE);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(ModBlocks.PROJECTION_ANCHOR.get());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Named Mixer"));
        BlockPos absoluteFloor = helper.absolutePos(floorPos);

        InteractionResult result = stack.useOn(new UseOnContext(
                helper.getLevel(),
                player,
                InteractionHand.MAIN_HAND,
                stack,
                new BlockHitResult(Vec3.atCenterOf(absoluteFloor), Direction.UP, absoluteFloor, false)));
        // consumesAction is true only when the use did something, so a pass result here means the
        // anchor was not placed.
        if (!result.consumesAction()) {
            helper.fail("Projection Anchor item with a custom name was not placed");
        }
        helper.assertBlockPresent(ModBlocks.PROJECTION_ANCHOR.get(), SOURCE_POS);
        ProjectionAnchorBlockEntity anchor = helper.getBlockEntity(SOURCE_POS, ProjectionAnchorBlockEntity.class);
        if (!"Named Mixer".equals(anchor.label())) {
            helper.fail("Placed Projection Anchor did not inherit the item custom name");
        }
        helper.succeed();
    }
    private static void projectionAnchorNameSurvivesCaptureAndBuild(GameTestHelper helper) {
        // The projector needs the anchor item in its material storage so it can place the block
        // from the blueprint.
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(ModBlocks.PROJECTION_ANCHOR.get()));
        helper.setBlock(SOURCE_POS, ModBlocks.PROJECTION_ANCHOR.get());
        ProjectionAnchorBlockEntity sourceAnchor = helper.getBlockEntity(SOURCE_POS, ProjectionAnchorBlockEntity.class);
        sourceAnchor.setLabel("Capture Anchor A");
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Projection Anchor blueprint was not captured"));
        // A supported adapter leaves no unsupported entities and exactly one block-entity record
        // holding the label.
        if (capture.unsupportedBlockEntities() != 0 || blueprint.blockEntities().size() != 1) {
            helper.fail("Projection Anchor adapter did not capture safe label metadata");
        }
        if (!"Capture Anchor A".equals(blueprint.blockEntities().getFirst().safeValue("label"))) {
            helper.fail("Projection Anchor adapter did not record the safe label");
        }
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(
                helper.getLevel(),
                blueprint,
                helper.absolutePos(TARGET_POS),
                fixture.projector()::canReach);
        // A return value of 1 means one build session was queued; the player argument is null
        // since no player starts the build.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a Projection Anchor blueprint");
        }

        // Placement happens over later ticks, so the label and session checks are retried until
        // the block appears with its label restored and the session has ended.
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(ModBlocks.PROJECTION_ANCHOR.get(), TARGET_POS);
            ProjectionAnchorBlockEntity targetAnchor = helper.getBlockEntity(TARGET_POS, ProjectionAnchorBlockEntity.class);
            if (!"Capture Anchor A".equals(targetAnchor.label())) {
                helper.fail("Projection Anchor label was not restored after blueprint placement");
            }
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the Projection Anchor blueprint");
            }
        });
    }

  private static void projectionCaptureSkipsProjectionMarkers(GameTestHelper helper) {
    BlockPos markerPos = SOURCE_POS, stonePos = markerPos.offset(1,0,0);
    helper.setBlock(markerPos, ModBlocks.PROJECTION_MARKER.get());
    ProjectionMarkerBlockEntity marker = helper.getBlockEntity(markerPos, ProjectionMarkerBlockEntity.class);
    marker.setProjection(new ItemStack(Blocks.COBBLESTONE), Blocks.COBBLESTONE.defaultBlockState());
    helper.setBlock(stonePos, Blocks.STONE);
    // The volume is built from absolute positions because capture reads the real level rather than
    // test-relative coordinates.
    var volume = ProjectionVolume.between(helper.absolutePos(markerPos), helper.absolutePos(stonePos));
    var captured = ProjectionCaptureService.capture(helper.getLevel(), volume);
    var blueprint = captured.blueprint().orElseThrow(() -> helper.assertionException(
        "Projection capture skipped normal content with marker clutter"));
    // Two blocks are in the volume: the stone is captured and the marker counts as
    // non-projectable, not as an unsupported block entity.
    if (captured.capturedBlocks() != 1 || captured.skippedNonProjectable() != 1
        || captured.unsupportedBlockEntities() != 0) helper.fail(
        "Projection capture did not skip projection markers as transient construction state");
    if (blueprint.blocks().stream().anyMatch(block -> block.state().is(ModBlocks.PROJECTION_MARKER.get())))
      helper.fail("Projection capture copied a projection marker into the blueprint");
    helper.succeed();
  }

  private static void blankBlueprintQuickEditsProjectionMarkers(GameTestHelper helper) {
    helper.setBlock(SOURCE_POS, Blocks.STONE);
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
    player.setItemInHand(InteractionHand.MAIN_HAND, blueprint);

    var added = useProjectionBlueprintOn(helper, player, blueprint, SOURCE_POS, Direction.EAST);
    // Clicking the east face of a plain block with a blank blueprint places a marker on that
    // neighbor, copying the clicked block state.
    BlockPos firstMarkerPos = SOURCE_POS.east();
    if (!added.consumesAction()) helper.fail("Blank Projection Blueprint did not add an adjacent Marker");
    helper.assertBlockPresent(ModBlocks.PROJECTION_MARKER.get(), firstMarkerPos);
    var firstMarker = helper.getBlockEntity(firstMarkerPos, ProjectionMarkerBlockEntity.class);
    if (!firstMarker.projectedState().is(Blocks.STONE)) helper.fail(
        "Blank Projection Blueprint did not copy the clicked block state");

    // With a block in the offhand, using the blueprint on a marker rewrites its projection in
    // place rather than adding a marker on the clicked face.
    player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.COBBLESTONE));
    var changed = useProjectionBlueprintOn(helper, player, blueprint, firstMarkerPos, Direction.UP);
    if (!changed.consumesAction() || !firstMarker.projectedState().is(Blocks.COBBLESTONE))
      helper.fail("Offhand block did not change the clicked Marker in place");
    // No marker may appear above, since an offhand edit must never place a new marker.
    helper.assertBlockNotPresent(ModBlocks.PROJECTION_MARKER.get(), firstMarkerPos.above());

    // With the offhand empty, clicking a marker copies it, including its edited state, onto the
    // clicked-face neighbor.
    player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    var copied = useProjectionBlueprintOn(helper, player, blueprint, firstMarkerPos, Direction.EAST);
    BlockPos copiedMarkerPos = firstMarkerPos.east();
    if (!copied.consumesAction()) helper.fail("Blank Projection Blueprint did not copy a Marker to its neighbor");
    helper.assertBlockPresent(ModBlocks.PROJECTION_MARKER.get(), copiedMarkerPos);
    var copiedMarker = helper.getBlockEntity(copiedMarkerPos, ProjectionMarkerBlockEntity.class);
    if (!copiedMarker.projectedState().is(Blocks.COBBLESTONE)) helper.fail(
        "Copied Marker did not retain the edited projected state");

    // Shift-use removes the clicked marker instead of copying it.
    player.setShiftKeyDown(true);
    var removed = useProjectionBlueprintOn(helper, player, blueprint, copiedMarkerPos, Direction.UP);
    if (!removed.consumesAction()) helper.fail("Shift-use did not remove the copied Marker");
    helper.assertBlockNotPresent(ModBlocks.PROJECTION_MARKER.get(), copiedMarkerPos);
    helper.succeed();
  }

  private static void projectionProtectionForbidsCapture(GameTestHelper helper) {
    helper.setBlock(SOURCE_POS, ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
    BlockPos protectedSource = helper.absolutePos(SOURCE_POS);
    var volume = new ProjectionVolume(protectedSource, protectedSource);
    // This rule forbids only the source position; the handle is closed by try-with-resources so it
    // cannot affect later tests.
    try (var ignored = ProjectionProtection.register((level, pos, task) -> !pos.equals(protectedSource))) {
      var captured = ProjectionCaptureService.capture(helper.getLevel(), volume);
      if (captured.hasBlueprint() || captured.capturedBlocks() != 0 || captured.forbiddenBlocks() != 1) helper
          .fail("Projection capture copied or failed to report a protected source block");

      // A machine group scan starting on a forbidden block must stop at the origin, reporting zero
      // discovered blocks and one forbidden block.
      var group = ProjectionMachineGroupCapture.capture(helper.getLevel(), protectedSource,
          ProjectionCaptureService.DEFAULT_SETTINGS, 262144);
      if (group.hasBlueprint() || group.discoveredBlocks() != 0 || group.capture().forbiddenBlocks() != 1) helper
          .fail("Machine group capture copied or failed to report a protected scan origin");
    }
    helper.succeed();
  }

  private static void projectionProtectionCaptureReceivesActorContext(GameTestHelper helper) {
    helper.setBlock(SOURCE_POS, Blocks.STONE);
    BlockPos source = helper.absolutePos(SOURCE_POS);
    var volume = new ProjectionVolume(source, source);
    UUID allowedActor = UUID.randomUUID();
    // Only capture actions are restricted, and only the allowed actor passes; a capture with no
    // actor has a null actorId and is rejected.
    try (var ignored = ProjectionProtection.registerContextRule(
        (level, pos, context) -> context.action() != ProjectionProtection.Action.CAPTURE
            || allowedActor.equals(context.actorId()))) {
      // Default settings carry no actor, so this capture must be refused.
      var withoutActor = ProjectionCaptureService.capture(helper.getLevel(), volume);
      if (withoutActor.hasBlueprint() || withoutActor.forbiddenBlocks() != 1) helper
          .fail("Projection capture bypassed a context rule when no actor was supplied");
      var authorized = ProjectionCaptureService.capture(helper.getLevel(), volume,
          ProjectionCaptureService.DEFAULT_SETTINGS.withActor(allowedActor));
      if (!authorized.hasBlueprint() || authorized.capturedBlocks() != 1 || authorized.forbiddenBlocks() != 0) helper
          .fail("Projection capture did not pass actor context to protection rules");
    }
    helper.succeed();
  }

  private static void unsupportedMatterUpdaterBlueprintResetsRuntimeState(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    helper.setBlock(SOURCE_POS, ModBlocks.MATTER_UPDATER_CORE.get());

    MatterUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, MatterUpdaterBlockEntity.class);
    source.setItem(0, new ItemStack(Blocks.DIAMOND_BLOCK));
    source.setSelectedTarget(2);
    // Production task 1 with amount 7 is queued so the target can be checked for queued work that
    // leaked through; queue 0 must stay empty on the copy.
    if (!source.addProductionTask(1, 7)) {
      helper.fail("Matter Updater source did not accept a queued production task");
    }
    source.toggleRunning();
    source.setChanged();

    queueUnsupportedShellOnlyBlueprint(helper, fixture, SOURCE_POS, TARGET_POS,
        new ItemStack(ModBlocks.MATTER_UPDATER_CORE.get()));

    // Placement happens on a later tick, so the target is polled until the block appears and then
    // checked against a freshly placed core.
    helper.succeedWhen(() -> {
      helper.assertBlockPresent(ModBlocks.MATTER_UPDATER_CORE.get(), TARGET_POS);
      MatterUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, MatterUpdaterBlockEntity.class);
      if (!target.isEmpty()) {
        helper.fail("Unsupported Matter Updater blueprint copied inventory contents");
      }
      if (target.running()) {
        helper.fail("Unsupported Matter Updater blueprint copied running state");
      }
      if (target.queuedRemaining(0) != 0) {
        helper.fail("Unsupported Matter Updater blueprint copied queued work");
      }
      if (target.selectedTargetIndex() != 0) {
        helper.fail("Unsupported Matter Updater blueprint copied selected target state");
      }
    });
  }

  private static void unsupportedDimensionUpdaterBlueprintResetsRuntimeState(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    helper.setBlock(SOURCE_POS, ModBlocks.DIMENSION_UPDATER_CORE.get());

    DimensionUpdaterBlockEntity source = helper.getBlockEntity(SOURCE_POS, DimensionUpdaterBlockEntity.class);
    source.setItem(0, new ItemStack(Blocks.DIRT));
    // The second argument is false, so the 750 ETG is actually stored and not just simulated; the
    // target must still report 0.
    source.etg().receive(750, false);
    source.setGrowthMultiplier(16);
    source.toggleAutoTill();
    source.toggleAutoHarvest();
    source.cycleFilterMode();
    source.toggleAdjacentContainerOutput(0);
    source.setChanged();

    queueUnsupportedShellOnlyBlueprint(helper, fixture, SOURCE_POS, TARGET_POS,
        new ItemStack(ModBlocks.DIMENSION_UPDATER_CORE.get()));

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(ModBlocks.DIMENSION_UPDATER_CORE.get(), TARGET_POS);
      DimensionUpdaterBlockEntity target = helper.getBlockEntity(TARGET_POS, DimensionUpdaterBlockEntity.class);
      if (!target.isEmpty()) {
        helper.fail("Unsupported Dimension Updater blueprint copied inventory contents");
      }
      if (target.etg().stored() != 0) {
        helper.fail("Unsupported Dimension Updater blueprint copied stored ETG");
      }
      // A fresh core has growth multiplier 1 with auto till and auto harvest off; the source was
      // set to 16 with both on.
      if (target.growthMultiplier() != 1 || target.autoTill() || target.autoHarvest()) {
        helper.fail("Unsupported Dimension Updater blueprint copied operating mode state");
      }
      // These are the expected defaults on a fresh core: filter mode 0 and adjacent output 0
      // enabled, so the toggle applied to the source must not be copied.
      if (target.filterMode() != 0 || !target.adjacentContainerOutputEnabled(0)) {
        helper.fail("Unsupported Dimension Updater blueprint copied filter or container output config");
      }
    });
  }

  private static void unsupportedAreaProjectorBlueprintResetsActiveSession(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    helper.setBlock(SOURCE_POS, ModBlocks.AREA_PROJECTOR.get());

    AreaProjectorBlockEntity source = helper.getBlockEntity(SOURCE_POS, AreaProjectorBlockEntity.class);
    insertProjectorMaterial(helper, source, new ItemStack(Blocks.STONE));
    ProjectionBuildPlan sourcePlan = ProjectionBuildPlan.fromResults(java.util.List.of(
        new ProjectionPlanVerifier.Result(stoneTask(helper, new BlockPos(6, 1, 1)),
            ProjectionVerificationStatus.READY)));
    // The build session is queued with no player; the call must report exactly one queued task,
    // matching the single READY result in the plan.
    if (source.queueBlueprintBuildSession(helper.getLevel(), null, sourcePlan) != 1) {
      helper.fail("Area Projector source did not accept an active blueprint build session");
    }
    if (!source.hasActiveBuildSession()) {
      helper.fail("Area Projector source build session was not active before capture");
    }

    queueUnsupportedShellOnlyBlueprint(helper, fixture, SOURCE_POS, TARGET_POS,
        new ItemStack(ModBlocks.AREA_PROJECTOR.get()));

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(ModBlocks.AREA_PROJECTOR.get(), TARGET_POS);
      AreaProjectorBlockEntity target = helper.getBlockEntity(TARGET_POS, AreaProjectorBlockEntity.class);
      if (target.hasInput()) {
        helper.fail("Unsupported Area Projector blueprint copied stored input materials");
      }
      // An unsupported blueprint rebuilds the projector as a bare shell, so the source's active
      // session and queued task must not carry over.
      if (target.queuedProjectionCount() != 0 || target.hasActiveBuildSession()) {
        helper.fail("Unsupported Area Projector blueprint copied active build session or queued work");
      }
    });
  }

  private static void areaProjectorResumesQueuedSessionAfterReload(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
    queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

    var saved = fixture.projector().saveCustomOnly(helper.getLevel().registryAccess());
    // One queued stone task reserves exactly one item from the adjacent chest, so the queue,
    // queued-task count, reserved count and reserved-material list must all read 1.
    if (saved.getListOrEmpty("ProjectionQueue").size() != 1
        || !saved.getBooleanOr("BuildSessionActive", false)
        || !"queued".equals(saved.getStringOr("BuildSessionStatus", ""))
        || saved.getIntOr("BuildSessionQueuedTasks", 0) != 1
        || saved.getLongOr("BuildSessionReservedMaterialCount", 0L) != 1L
        || saved.getListOrEmpty("ReservedMaterials").size() != 1
        || !saved.contains("BlockEntityApplications")
        || saved.contains("Runtime")) {
      // The projector still saves its queue, session and reservations as top-level keys, with no
      // nested "Runtime" compound; saves from before the session rework load only while that
      // layout holds.
      helper.fail("Area Projector changed its legacy top-level runtime NBT contract");
    }
    AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector(), saved);
    ProjectionBuildSession session = reloaded.activeBuildSession();
    if (reloaded.queuedProjectionCount() != 1 || session == null || session.reservedMaterialCount() != 1L) {
      helper.fail("Area Projector did not restore the queued runtime session");
    }

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
      // The fixture core starts with 25 ETG and one stone placement spends all of it, so any
      // leftover charge means the restored session never ran.
      if (fixture.core().etg().stored() != 0) {
        helper.fail("Reloaded Area Projector did not spend ETG when resuming queued work");
      }
    });
  }

  private static void areaProjectorKeepsPausedSessionAfterReload(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
    queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
    if (!fixture.projector().pauseBuildSession()) {
      helper.fail("Area Projector failed to pause before reload");
    }

    AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
    // A paused session must place nothing during the 40 tick wait, and resuming is checked only
    // after that wait so a premature placement shows up as a failure.
    helper.runAfterDelay(40L, () -> {
      helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
      if (!reloaded.resumeBuildSession()) {
        helper.fail("Reloaded Area Projector failed to resume paused work");
      }
    });
    helper.succeedWhen(() -> helper.assertBlockPresent(Blocks.STONE, TARGET_POS));
  }

  private static void areaProjectorKeepsCanceledSessionInertAfterReload(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
    queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
    if (!fixture.projector().cancelBuildSession()) {
      helper.fail("Area Projector failed to cancel before reload");
    }

    AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
    // Canceling hands the reserved stone back into the projector input, and that returned stack
    // must survive the save and reload.
    ItemStack returned = reloaded.removeInput();
    if (!returned.is(Blocks.STONE.asItem())) {
      helper.fail("Canceled Area Projector did not persist returned material after reload");
    }
    // Unlike the paused case nothing ever resumes here, so success is declared only after
    // confirming the canceled session stayed inert for 40 ticks.
    helper.runAfterDelay(40L, () -> {
      helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
      if (reloaded.queuedProjectionCount() != 0 || reloaded.hasActiveBuildSession()) {
        helper.fail("Reloaded canceled Area Projector still has active queued work");
      }
      helper.succeed();
    });
  }

  private static void areaProjectorDrainsFailedBlockEntityApplication(GameTestHelper helper) {
    ProjectorFixture fixture = setupProjector(helper, 25);
    insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
    var task = stoneTask(helper, TARGET_POS);
    // The application names an adapter id that nothing registers, so the stone placement succeeds
    // and only the post-placement step fails.
    var plan = ProjectionBuildPlan.fromResults(java.util.List.of(
        new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)),
        java.util.List.of(new ProjectionBlockEntityApplication(
            helper.absolutePos(TARGET_POS),
            new ProjectionBlockEntityData(
                0,
                0,
                0,
                "etg_engineering:missing_adapter",
                java.util.Map.of("mode", "safe")))));
    if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
      helper.fail("Area Projector failed to queue a task with block entity application data");
    }

    helper.succeedWhen(() -> {
      helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
      // A failed application must leave the queue empty and the session closed; retrying would
      // loop forever on an adapter id that never resolves.
      if (fixture.projector().queuedProjectionCount() != 0 || fixture.projector().hasActiveBuildSession()) {
        helper.fail("Area Projector retried or kept active a failed post-placement application");
      }
      if (fixture.projector().blockEntityApplicationFailureCount() != 1) {
        helper.fail("Area Projector did not report the failed post-placement application");
      }
      // The shell placement spends its full ETG cost even though the block entity data afterwards
      // fails to apply.
      if (fixture.core().etg().stored() != 0) {
        helper.fail("Area Projector did not spend ETG for shell placement with failed post-placement data");
      }
    });
  }

    /*
     * Game tests for area projection: material reservation, multi-projector partitioning and projector
     * link groups. Positions are relative to the test structure and become world positions through
     * helper.absolutePos.
     */

    /**
     * The core starts with 25 ETG and the test expects all of it gone after one task. The chest
     * offers one stone and one glass, and both must be reserved at queue time.
     */
    private static void areaProjectorReservesAndConsumesAdapterMaterialCost(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE), new ItemStack(Blocks.GLASS));
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        // The adapter id in the entity data is what adds the extra material to the bill. The
        // entity data map is empty because only the cost matters here.
        ProjectionBlockEntityApplication application = new ProjectionBlockEntityApplication(
                helper.absolutePos(TARGET_POS),
                new ProjectionBlockEntityData(0, 0, 0, "etg_engineering:gametest_material_cost", Map.of()));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                        task, ProjectionVerificationStatus.READY)), List.of(application), List.of(),
                ProjectionBlockEntityAdapterRegistry.adapters());
        // Expected bill: the stone for the block plus one adapter item, so 2 items of 2 distinct
        // kinds.
        if (plan.materialBill().totalItemCount() != 2 || plan.materialBill().distinctMaterialCount() != 2) {
            helper.fail("Build plan did not include adapter material cost in the material bill");
        }
        // Queuing runs with a null player and returns the number of queued tasks, 1 here.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue work with adapter material cost");
        }
        // Both chest slots must be empty right after queuing, before any tick, so reservation
        // takes items out of the chest immediately.
        if (!chest.getItem(0).isEmpty() || !chest.getItem(1).isEmpty()) {
            helper.fail("Area Projector did not reserve both block and adapter materials");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for adapter-cost work");
            }
            if (fixture.projector().hasInput()) {
                helper.fail("Area Projector did not consume reserved adapter-cost materials");
            }
        });
    }

    /**
     * Only the stone is available. The task must still queue and keep the stone reserved while it
     * waits for the second material, and then finish once after that material arrives.
     */
    private static void areaProjectorMaterialSourcesPreservePartialMultiMaterialReservation(
            GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionBlockEntityApplication application = new ProjectionBlockEntityApplication(
                helper.absolutePos(TARGET_POS), new ProjectionBlockEntityData(0, 0, 0,
                "etg_engineering:gametest_material_cost", Map.of()));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                task, ProjectionVerificationStatus.READY)), List.of(application), List.of(),
                ProjectionBlockEntityAdapterRegistry.adapters());
        // Queuing succeeds with a partial reservation, and the stone already leaves the chest.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1
                || !chest.getItem(0).isEmpty()) {
            helper.fail("Material source seam did not preserve the available partial reservation");
        }
        // After 40 ticks nothing may be placed or spent. The session holds exactly 1 reserved
        // item, reported as a RESERVED source of one stone, and the core still has all 25 ETG.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            ProjectionBuildSession session = fixture.projector().activeBuildSession();
            boolean hasReservedStone = fixture.projector().materialSourcesWithReservations(helper.getLevel())
                    .stream()
                    .anyMatch(source -> source.kind() == ProjectionMaterialReport.SourceKind.RESERVED
                            && source.stack().is(Blocks.STONE.asItem()) && source.count() == 1);
            if (session == null || session.reservedMaterialCount() != 1 || !hasReservedStone
                    || fixture.core().etg().stored() != 25) {
                helper.fail("Material source seam lost partial reservation while waiting for another material");
            }
            // The missing material goes straight into the projector rather than the chest, and
            // this is what lets the waiting task go on.
            insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.GLASS));
        });
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            // Success needs the block placed, all ETG spent, no session left and no input left, so
            // the task ran exactly once.
            if (fixture.core().etg().stored() != 0 || fixture.projector().hasActiveBuildSession()
                    || fixture.projector().hasInput()) {
                helper.fail(
                        "Material source seam did not finish the retried multi-material task exactly once");
            }
        });
    }

    /**
     * Each projector gets one stone and 25 ETG, exactly enough for one task apiece. The plan only
     * completes if the coordinator splits it one task per projector.
     */
    private static void multiProjectorCoordinatorPartitionsDisjointReachability(GameTestHelper helper) {
        ProjectorFixture first = setupProjector(helper, 25);
        ProjectorFixture second = setupCoordinatedProjector(helper, 25);
        insertProjectorMaterial(helper, first.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, second.projector(), new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS),
                        ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, COORDINATED_TARGET_POS),
                        ProjectionVerificationStatus.READY)));
        // Both projectors are registered in the index because admit is called without an explicit
        // projector list and must find them on its own.
        ProjectionProjectorIndex.register(helper.getLevel(), first.projector().getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), second.projector().getBlockPos());

        MultiProjectorBuildCoordinator.Result result = MultiProjectorBuildCoordinator
                .areaFill(plan, ProjectionPlacementSettings.EMPTY_ONLY, null).admit(helper.getLevel());
        if (!result.started() || result.queuedTasks() != 2 || result.assignments().size() != 2
                || first.projector().queuedProjectionCount() != 1
                || second.projector().queuedProjectionCount() != 1) {
            helper.fail("Multi-projector coordinator did not partition the plan across disjoint reachability");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.STONE, COORDINATED_TARGET_POS);
            if (first.core().etg().stored() != 0 || second.core().etg().stored() != 0) {
                helper.fail("Multi-projector coordinator did not execute both admitted partitions");
            }
        });
    }

    private static void projectorLinkUpgradeBindsMultipleSecondaries(GameTestHelper helper) {
        // ETG is 0 because nothing is built here; only the bindings and roles are checked.
        ProjectorFixture primary = setupProjector(helper, 0);
        ProjectorFixture firstSecondary = setupProjectorAt(helper, BALANCED_PROJECTOR_POS,
                BALANCED_CORE_POS, 0);
        BlockPos secondProjectorPos = new BlockPos(9, 1, 1);
        ProjectorFixture secondSecondary = setupProjectorAt(helper, secondProjectorPos,
                secondProjectorPos.offset(0, 0, -1), 0);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack firstSecondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondSecondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());

        // The primary upgrade is named before anything is bound to it. Both secondaries bind to
        // the same primary stack.
        if (!bindings.rename(primaryUpgrade, "group").accepted()
                || !bindings.bind(primaryUpgrade, firstSecondaryUpgrade).accepted()
                || !bindings.bind(primaryUpgrade, secondSecondaryUpgrade).accepted()) {
            helper.fail("Projector Link Upgrade did not bind one primary to multiple secondaries");
        }

        // Slot 6 holds the projector link upgrade
        primary.projector().setItem(6, primaryUpgrade);
        firstSecondary.projector().setItem(6, firstSecondaryUpgrade);
        secondSecondary.projector().setItem(6, secondSecondaryUpgrade);

        // Membership is read from the upgrades placed in the projectors, so it can only be checked
        // after setItem.
        if (ProjectorLinkController.membership(primary.projector()).secondaryCount() != 2
                || ProjectorLinkController.membership(firstSecondary.projector()).role()
                != ProjectorLinkBindings.Role.SECONDARY
                || ProjectorLinkController.membership(secondSecondary.projector()).role()
                != ProjectorLinkBindings.Role.SECONDARY) {
            helper.fail("Projector link group did not preserve its primary and two secondaries");
        }
        helper.succeed();
    }

    private static void projectorLinkUpgradeStacksTo64(GameTestHelper helper) {
        ItemStack upgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        // The link upgrade must stack to 64, unlike the single-item link slots on the menu page.
        if (upgrade.getMaxStackSize() != 64) {
            helper.fail("Projector Link Upgrade did not support a full 64-item stack");
        }
        helper.succeed();
    }

    private static void areaProjectorExposesDedicatedLinkPage(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Window id 1 is enough for a mock player's menu.
        AreaProjectorMenu menu = (AreaProjectorMenu) fixture.projector().createMenu(
                1, player.getInventory(), player);
        // The link page is page 3 and button 113 switches to it. Button 103 must be rejected while
        // the upgrades page is shown.
        int linkPage = 3;
        int linkPageButton = 113;

        // Button 112 opens the upgrades page; button 103 must not be accepted there
        if (!menu.clickMenuButton(player, 112)
                || menu.clickMenuButton(player, 103)) {
            helper.fail("Area Projector accepted link configuration from the upgrades page");
        }
        // On the link page, slots 18 and 19 must be active and hold at most one item each, and the
        // player inventory must be visible.
        if (!menu.clickMenuButton(player, linkPageButton) || menu.selectedPage() != linkPage
                || !menu.showsPlayerInventory()
                || !menu.getSlot(18).isActive()
                || !menu.getSlot(19).isActive()
                || menu.getSlot(18).getMaxStackSize() != 1
                || menu.getSlot(19).getMaxStackSize() != 1) {
            helper.fail("Area Projector did not expose a dedicated link configuration page");
        }
        helper.succeed();
    }

    /**
     * Each projector has one stone and 25 ETG, so both tasks complete only if the primary hands
     * one task to its secondary.
     */
    private static void projectorLinkPrimaryDistributesPlanToSecondary(GameTestHelper helper) {
        ProjectorFixture primary = setupProjector(helper, 25);
        ProjectorFixture secondary = setupProjectorAt(helper, BALANCED_PROJECTOR_POS, BALANCED_CORE_POS, 25);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        if (!bindings.rename(primaryUpgrade, "builders").accepted()
                || !bindings.bind(primaryUpgrade, secondaryUpgrade).accepted()) {
            helper.fail("Projector Link Upgrade setup failed before coordinated admission");
        }
        primary.projector().setItem(6, primaryUpgrade);
        secondary.projector().setItem(6, secondaryUpgrade);
        ProjectionProjectorIndex.register(helper.getLevel(), primary.projector().getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.projector().getBlockPos());
        insertProjectorMaterial(helper, primary.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, secondary.projector(), new ItemStack(Blocks.STONE));
        List<ProjectionTask> tasks = List.of(
                ProjectionTask.areaFill(helper.absolutePos(TARGET_POS), new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()),
                ProjectionTask.areaFill(helper.absolutePos(SECOND_TARGET_POS), new ItemStack(Blocks.STONE),
                        Blocks.STONE.defaultBlockState()));
        // The plan is built with a reachability predicate over the group's loaded members. A
        // target counts as reachable if any linked projector reaches it.
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(helper.getLevel(), tasks,
                ProjectionPlacementSettings.EMPTY_ONLY, player.getUUID(),
                primary.projector().getBlockPos(), pos -> ProjectorLinkController
                        .resolveLoadedMembers(helper.getLevel(), primary.projector()).stream()
                        .anyMatch(projector -> projector.canReach(pos)));
        // Admission goes through the primary, which spreads the work across the group.
        MultiProjectorBuildCoordinator.Result result = ProjectorGroupBuildAdmission.admitAreaFill(
                helper.getLevel(), primary.projector(), plan, ProjectionPlacementSettings.EMPTY_ONLY,
                player.getUUID());
        if (!result.started() || result.assignments().size() != 2
                || primary.projector().queuedProjectionCount() != 1
                || secondary.projector().queuedProjectionCount() != 1) {
            helper.fail("Linked projector primary did not distribute one plan across its secondary");
        }
        helper.succeed();
    }

    /**
     * A secondary in a link group must refuse a build started on itself, reject with
     * SECONDARY_PROJECTOR, and queue nothing.
     */
    private static void projectorLinkSecondaryRejectsDirectBuildAdmission(GameTestHelper helper) {
        ProjectorFixture primary = setupProjector(helper, 0);
        ProjectorFixture secondary = setupProjectorAt(helper, BALANCED_PROJECTOR_POS, BALANCED_CORE_POS, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "admission");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        primary.projector().setItem(6, primaryUpgrade);
        secondary.projector().setItem(6, secondaryUpgrade);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(new ProjectionPlanVerifier.Result(
                stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY)));
        ProjectionBuildAdmission.Result admission = secondary.projector().admitBuild(helper.getLevel(),
                ProjectionBuildAdmission.areaFill(plan, ProjectionPlacementSettings.EMPTY_ONLY,
                        player.getUUID()));
        if (admission.started() || admission.rejection() != ProjectionBuildAdmission.Rejection.SECONDARY_PROJECTOR
                || secondary.projector().queuedProjectionCount() != 0) {
            helper.fail("A linked secondary projector accepted a directly initiated build");
        }
        helper.succeed();
    }

    /**
     * The plan is reviewed while both targets are empty. Dirt is then placed on one target so the
     * plan is stale by the time it is admitted.
     */
    private static void multiProjectorCoordinatorRejectsStalePartitionBeforeCommit(GameTestHelper helper) {
        ProjectorFixture first = setupProjector(helper, 25);
        ProjectorFixture second = setupCoordinatedProjector(helper, 25);
        insertProjectorMaterial(helper, first.projector(), new ItemStack(Blocks.STONE));
        insertProjectorMaterial(helper, second.projector(), new ItemStack(Blocks.STONE));
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS),
                        ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, COORDINATED_TARGET_POS),
                        ProjectionVerificationStatus.READY)));
        helper.setBlock(COORDINATED_TARGET_POS, Blocks.DIRT);

        MultiProjectorBuildCoordinator.Result result = MultiProjectorBuildCoordinator
                .areaFill(reviewedPlan, ProjectionPlacementSettings.EMPTY_ONLY, null)
                .admit(helper.getLevel(), List.of(first.projector(), second.projector()));
        // Admission is all or nothing: the stale partition rejects the whole prepare step, neither
        // projector queues or opens a session, and both keep their stone.
        if (result.started() || result.rejection()
                != MultiProjectorBuildCoordinator.Rejection.PREPARE_REJECTED
                || result.admissionRejection()
                != ProjectionBuildAdmission.Rejection.STALE_PLAN
                || first.projector().queuedProjectionCount() != 0
                || second.projector().queuedProjectionCount() != 0
                || first.projector().hasActiveBuildSession()
                || second.projector().hasActiveBuildSession()
                || !first.projector().hasInput() || !second.projector().hasInput()) {
            helper.fail("Multi-projector coordinator partially committed a stale reviewed plan");
        }
        helper.succeed();
    }

    /**
     * Only the review is run, so no ETG or materials are needed.
     */
    private static void multiProjectorCoordinatorBalancesReachableTasksDeterministically(
            GameTestHelper helper) {
        ProjectorFixture first = setupProjector(helper, 0);
        ProjectorFixture second = setupProjectorAt(helper, BALANCED_PROJECTOR_POS, BALANCED_CORE_POS, 0);
        // Clears the second projector and its core at test end so they do not stay in the
        // structure for other tests.
        helper.runBeforeTestEnd(() -> {
            helper.setBlock(BALANCED_PROJECTOR_POS, Blocks.AIR);
            helper.setBlock(BALANCED_CORE_POS, Blocks.AIR);
        });
        ProjectionTask firstTask = stoneTask(helper, TARGET_POS);
        ProjectionTask secondTask = stoneTask(helper, SECOND_TARGET_POS);
        ProjectionBuildPlan reviewedPlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(firstTask, ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(secondTask, ProjectionVerificationStatus.READY)));

        // The projectors are passed in reverse order. Assignments must still list the first
        // projector with the first task and then the second with the second task, so the result
        // does not follow the order of the input list.
        MultiProjectorBuildCoordinator.Review review = MultiProjectorBuildCoordinator
                .areaFill(reviewedPlan, ProjectionPlacementSettings.EMPTY_ONLY, null)
                .review(helper.getLevel(), List.of(second.projector(), first.projector()));
        if (!review.ready() || review.plan().assignments().size() != 2
                || !review.plan().assignments().getFirst().projectorPos().equals(first.projector().getBlockPos())
                || !review.plan().assignments().getFirst().plan().queueableTasks().equals(List.of(firstTask))
                || !review.plan().assignments().get(1).projectorPos().equals(second.projector().getBlockPos())
                || !review.plan().assignments().get(1).plan().queueableTasks().equals(List.of(secondTask))) {
            helper.fail("Multi-projector coordinator did not preserve deterministic balanced assignment");
        }
        helper.succeed();
    }

    private static void multiProjectorCoordinatorDoesNotDoubleSpendSharedSource(GameTestHelper helper) {
        BlockPos secondProjectorPos = new BlockPos(3, 1, 1);
        BlockPos secondCorePos = new BlockPos(3, 1, 0);
        BlockPos sharedChestPos = new BlockPos(2, 1, 1);
        BlockPos firstTargetPos = new BlockPos(1, 1, 3);
        BlockPos secondTargetPos = new BlockPos(3, 1, 3);
        ProjectorFixture first = setupProjector(helper, 25);
        ProjectorFixture second = setupProjectorAt(helper, secondProjectorPos, secondCorePos, 25);
        Container sharedChest = setupChestAt(helper, sharedChestPos, new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, firstTargetPos), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, secondTargetPos), ProjectionVerificationStatus.READY)));
        MultiProjectorBuildCoordinator.Result result = MultiProjectorBuildCoordinator.areaFill(
                plan, ProjectionPlacementSettings.EMPTY_ONLY, null)
                .admit(helper.getLevel(), List.of(second.projector(), first.projector()));
        // Admission reserves material before it returns, so after admit() the single shared stone
        // must already have left the chest. Two assignments with an empty chest means one
        // partition got the stone and the other started without any reserved material.
        if (!result.started() || result.assignments().size() != 2 || !sharedChest.getItem(0).isEmpty()) {
            helper.fail("Multi-projector coordinator did not reserve the shared source exactly once");
        }
        // After 40 ticks only one of the two targets may be built. The core that built spends all
        // 25 ETG and the starved projector keeps its 25 and one queued task. This shows the stone
        // was not counted twice across projectors.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.STONE, firstTargetPos);
            helper.assertBlockPresent(Blocks.AIR, secondTargetPos);
            if (first.core().etg().stored() != 0
                    || second.core().etg().stored() != 25
                    || second.projector().queuedProjectionCount() != 1) {
                helper.fail("Multi-projector coordinator double-spent a shared material source");
            }
            // Supplying one stone directly to the starved projector should let its waiting
            // partition resume on its own. No new admission call is made.
            insertProjectorMaterial(helper, second.projector(), new ItemStack(Blocks.STONE));
        });
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, firstTargetPos);
            helper.assertBlockPresent(Blocks.STONE, secondTargetPos);
            // The second core starts at 25 and one stone placement drains it to 0. A nonzero value
            // here means the resumed task never spent its energy.
            if (second.core().etg().stored() != 0) {
                helper.fail("Multi-projector coordinator did not resume the material-starved partition");
            }
        });
    }

    private static void areaProjectorWaitsWhenRangeUpgradeIsRemoved(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        fixture.projector().setItem(6, new ItemStack(ModItems.PROJECTOR_RANGE_UPGRADE.get()));

        // Offset 65 is beyond the base reach, so this target is only valid while the range upgrade
        // sits in slot 6.
        BlockPos target = fixture.projector().getBlockPos().offset(65, 0, 0);
        // Shifting right by 4 turns a block coordinate into a chunk coordinate. For example, x =
        // 68 gives chunk 4. Forcing that chunk keeps the far target loaded so that range, not
        // chunk unloading, decides the outcome.
        int targetChunkX = target.getX() >> 4;
        int targetChunkZ = target.getZ() >> 4;
        helper.getLevel().setChunkForced(targetChunkX, targetChunkZ, true);
        // Release the forced chunk at test end so it does not stay loaded into later tests.
        helper.runBeforeTestEnd(() -> helper.getLevel().setChunkForced(targetChunkX, targetChunkZ, false));

        ProjectionTask task = ProjectionTask.blueprint(
                target,
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue work covered by its range upgrade");
        }

        // Removing the upgrade after queueing makes the queued work out of range. It must then
        // wait, keeping its one reserved stone and all 25 ETG, rather than be dropped or executed.
        fixture.projector().removeItem(6, 1);
        helper.runAfterDelay(40L, () -> {
            if (!helper.getLevel().getBlockState(target).isAir()) {
                helper.fail("Area Projector executed work after its required range upgrade was removed");
            }
            ProjectionBuildSession session = fixture.projector().activeBuildSession();
            if (fixture.projector().queuedProjectionCount() != 1
                    || session == null
                    || session.reservedMaterialCount() != 1L) {
                helper.fail("Out-of-range queued work did not remain waiting with its reservation");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG while queued work was out of current range");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorRejectsPartialOutOfRangeBlueprintPlan(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        ProjectionTask reachableTask = stoneTask(helper, TARGET_POS);
        // Offset 66 from TARGET_POS is out of reach without an upgrade. It is marked OUT_OF_RANGE,
        // so the plan as a whole must be refused.
        ProjectionTask outOfRangeTask = ProjectionTask.blueprint(
                helper.absolutePos(TARGET_POS.offset(66, 0, 0)),
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(reachableTask, ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(outOfRangeTask, ProjectionVerificationStatus.OUT_OF_RANGE)));

        // Plans are all-or-nothing here. One out-of-range entry makes the queue call return 0 even
        // though the other task is reachable.
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 0) {
            helper.fail("Area Projector queued a partial blueprint plan with out-of-range work");
        }
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a rejected out-of-range blueprint plan");
            }
            // Material must still be in the input, neither reserved into a session nor consumed. A
            // rejected plan leaves resources untouched.
            if (!fixture.projector().hasInput()) {
                helper.fail("Area Projector reserved or consumed material for a rejected out-of-range blueprint plan");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorRejectsStalePartialRangePlan(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        ProjectionTask reachableTask = stoneTask(helper, TARGET_POS);
        // This entry claims READY but lies outside the current range. The projector must recheck
        // range itself instead of trusting the verifier status the plan carries.
        ProjectionTask staleOutOfRangeTask = ProjectionTask.blueprint(
                fixture.projector().getBlockPos().offset(65, 0, 0),
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
        ProjectionBuildPlan stalePlan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(reachableTask, ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(staleOutOfRangeTask, ProjectionVerificationStatus.READY)));

        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, stalePlan) != 0) {
            helper.fail("Area Projector partially queued a stale plan that no longer fits its current range");
        }
        // These checks run in the same tick as the call, so they prove the rejection left no
        // queued task, no session, one stored item and all 25 ETG. Nothing was partially
        // committed.
        if (fixture.projector().queuedProjectionCount() != 0
                || fixture.projector().hasActiveBuildSession()) {
            helper.fail("Rejected stale range plan changed Projector queue or session state");
        }
        if (fixture.projector().storedMaterials().totalItemCount() != 1L
                || fixture.core().etg().stored() != 25) {
            helper.fail("Rejected stale range plan changed Projector resources");
        }
        helper.succeed();
    }

    private static void areaProjectorAdmissionRejectsStaleWorldPlanAtomically(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(), List.of(stoneTask(helper, TARGET_POS)), ProjectionPlacementSettings.EMPTY_ONLY,
                null, fixture.projector().getBlockPos(), fixture.projector()::canReach);
        if (plan.count(ProjectionVerificationStatus.READY) != 1L) {
            helper.fail("Admission tracer did not begin with a ready plan");
        }
        // Placing dirt after verification makes the plan stale. EMPTY_ONLY would no longer allow
        // the placement, so admission must see this and return STALE_PLAN.
        helper.setBlock(TARGET_POS, Blocks.DIRT);

        ProjectionBuildAdmission.Result admission = fixture.projector().admitBuild(
                helper.getLevel(),
                ProjectionBuildAdmission.blueprint(
                        plan, null, ProjectionTransform.IDENTITY, ProjectionPlacementSettings.EMPTY_ONLY, null));
        if (admission.started()
                || admission.rejection() != ProjectionBuildAdmission.Rejection.STALE_PLAN
                || fixture.projector().queuedProjectionCount() != 0
                || fixture.projector().hasActiveBuildSession()) {
            helper.fail("Projection Build Admission accepted or partially committed a stale world plan");
        }
        if (fixture.projector().storedMaterials().totalItemCount() != 1L
                || fixture.core().etg().stored() != 25) {
            helper.fail("Rejected Projection Build Admission changed Projector resources");
        }
        // A rejected admission must not touch the world, so the dirt remains.
        helper.assertBlockPresent(Blocks.DIRT, TARGET_POS);
        helper.succeed();
    }

    private static void areaProjectorConstructionSchedulePreservesRetryBackoffAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // Dirt blocks the target, so each build attempt fails and increments the blocked-attempt
        // counter with backoff.
        helper.setBlock(TARGET_POS, Blocks.DIRT);

        helper.runAfterDelay(3L, () -> {
            int attemptsBeforeReload = fixture.projector().buildSessionBlockedAttempts();
            if (attemptsBeforeReload <= 0) {
                helper.fail("Construction Schedule tracer did not observe the initial blocked attempt");
            }
            // The reload goes through saved data. The backoff deadline must persist, so the
            // counter stays unchanged for the next 5 ticks instead of retrying at once.
            AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
            helper.runAfterDelay(5L, () -> {
                if (reloaded.buildSessionBlockedAttempts() != attemptsBeforeReload) {
                    helper.fail("Reloaded Construction Schedule retried before its persisted backoff expired");
                }
                ProjectionBuildSession session = reloaded.activeBuildSession();
                if (reloaded.queuedProjectionCount() != 1
                        || session == null
                        || session.reservedMaterialCount() != 1L
                        || fixture.core().etg().stored() != 25) {
                    helper.fail("Deferred Construction Schedule work changed queue or resources");
                }
                // Clearing the target lets the deferred task finish. It must run exactly once,
                // spending the full 25 ETG and emptying queue and session.
                helper.setBlock(TARGET_POS, Blocks.AIR);
                helper.succeedWhen(() -> {
                    helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
                    if (reloaded.hasActiveBuildSession()
                            || reloaded.queuedProjectionCount() != 0
                            || fixture.core().etg().stored() != 0) {
                        helper.fail("Construction Schedule did not complete restored deferred work exactly once");
                    }
                });
            });
        });
    }

    private static void areaProjectorCancelsReservedMaterialAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // Queueing pulls the single stone out of the adjacent chest into the session reservation,
        // so slot 0 is empty before the reload happens.
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve material before reload");
        }

        AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());
        if (!reloaded.cancelBuildSession()) {
            helper.fail("Reloaded Area Projector failed to cancel reserved work");
        }
        // The reservation restored from saved data must come back as input material on cancel. If
        // it did not, the stone would be lost across the reload.
        ItemStack returned = reloaded.removeInput();
        if (!returned.is(Blocks.STONE.asItem())) {
            helper.fail("Reloaded Area Projector did not return persisted reserved material");
        }
        helper.succeed();
    }

    private static void areaProjectorReconcilesReservedMaterialCountAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 0);
        setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

        CompoundTag saved = fixture.projector().saveCustomOnly(helper.getLevel().registryAccess());
        // The saved count is overwritten with 99. On load the projector must recompute the
        // reservation from what it actually holds, which is one stone, and not read the stored
        // number.
        saved.putLong("BuildSessionReservedMaterialCount", 99L);
        AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector(), saved);

        ProjectionBuildSession session = reloaded.activeBuildSession();
        if (session == null || session.reservedMaterialCount() != 1L) {
            helper.fail("Reloaded Area Projector trusted a stale build-session reservation count");
        }
        helper.succeed();
    }

    private static void areaProjectorRetriesMissingMaterialWhenSupplied(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);

        // With no material the task stays queued rather than being discarded. Inserting stone
        // later must resume it.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (fixture.projector().queuedProjectionCount() == 0) {
                helper.fail("Area Projector discarded work that was only missing material");
            }
            insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        });
        helper.succeedWhen(() -> helper.assertBlockPresent(Blocks.STONE, TARGET_POS));
    }

    private static void areaProjectorSkipsAlreadySatisfiedAfterReload(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        AreaProjectorBlockEntity reloaded = reloadProjector(helper, fixture.projector());

        // The target already matches the blueprint, so the restored task completes without
        // spending ETG. Its reserved stone goes back to the input.
        helper.setBlock(TARGET_POS, Blocks.STONE);
        helper.succeedWhen(() -> {
            if (reloaded.hasActiveBuildSession()) {
                helper.fail("Reloaded Area Projector did not complete already-satisfied work");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Reloaded Area Projector consumed ETG for already-satisfied work");
            }
            if (!reloaded.hasInput()) {
                helper.fail("Reloaded Area Projector did not return reserved material for already-satisfied work");
            }
        });
    }

    private static void areaProjectorContinuesPartialReservationWhenSupplied(GameTestHelper helper) {
        // A core of 50 ETG covers two placements at 25 each. The chest holds stone for only one,
        // so only a partial reservation is possible.
        ProjectorFixture fixture = setupProjector(helper, 50);
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(stoneTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.READY)));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 2) {
            helper.fail("Area Projector failed to queue partially reserved work");
        }
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve the available partial material");
        }

        helper.runAfterDelay(60L, () -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.AIR, SECOND_TARGET_POS);
            if (fixture.projector().queuedProjectionCount() != 1) {
                helper.fail("Area Projector did not keep the missing-material task queued");
            }
            // 50 − 25 = 25: only the first placement, the one that had material, has spent energy.
            // The second waits without charge.
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for work that had not received material");
            }
            insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        });
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.STONE, SECOND_TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG after partial reservation was supplied");
            }
        });
    }

    private static void areaProjectorReturnsCanceledReservationToAdjacentOverflow(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        // All input slots are filled with non-matching items, so a stone returned on cancel cannot
        // go back into the input.
        fillProjectorInputSlots(helper, fixture.projector());
        // Slot 0 gives the one stone to reserve. Slot 1 holds 63, so an overflow return should top
        // it up to exactly 64.
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE), new ItemStack(Blocks.STONE, 63));

        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        if (!chest.getItem(0).isEmpty()) {
            helper.fail("Area Projector did not reserve the first adjacent stone");
        }
        if (!fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to cancel work with full input slots");
        }
        if (!chest.getItem(1).is(Blocks.STONE.asItem()) || chest.getItem(1).getCount() != 64) {
            helper.fail("Area Projector did not overflow returned reserved material into the adjacent chest");
        }
        ItemStack extracted = fixture.projector().removeInput();
        if (extracted.is(Blocks.STONE.asItem())) {
            // Extracting stone here would mean the returned stone was forced into an input slot
            // that was already full of other items.
            helper.fail("Area Projector returned reserved stone into a full non-matching input slot");
        }
        helper.succeed();
    }

    private static void areaProjectorBuildsMixedMaterialQueueInOrder(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 50);
        // Stone and glass sit in separate chest slots. Both must be reserved at once, and the
        // tasks build in plan order with 25 ETG each.
        Container chest = setupAdjacentChest(helper, new ItemStack(Blocks.STONE), new ItemStack(Blocks.GLASS));
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(stoneTask(helper, TARGET_POS), ProjectionVerificationStatus.READY),
                new ProjectionPlanVerifier.Result(glassTask(helper, SECOND_TARGET_POS), ProjectionVerificationStatus.READY)));
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 2) {
            helper.fail("Area Projector failed to queue mixed-material work");
        }
        if (!chest.getItem(0).isEmpty() || !chest.getItem(1).isEmpty()) {
            helper.fail("Area Projector did not reserve all mixed-material inputs");
        }

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            helper.assertBlockPresent(Blocks.GLASS, SECOND_TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the mixed-material queue");
            }
        });
    }

    private static void areaProjectorRejectsMismatchedLowLevelTaskMaterial(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // The required item is stone but the placed state is glass, so the task is inconsistent
        // with itself. It must be dropped without using the stored stone or any ETG.
        ProjectionTask mismatchedTask = ProjectionTask.blueprint(
                helper.absolutePos(TARGET_POS),
                new ItemStack(Blocks.STONE),
                Blocks.GLASS.defaultBlockState());

        // This lower-level entry point bypasses plan verification, so the projector itself must
        // reject the mismatch.
        fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(mismatchedTask));
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
            if (fixture.projector().queuedProjectionCount() != 0) {
                helper.fail("Area Projector kept a structurally invalid low-level task queued");
            }
            if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                helper.fail("Area Projector consumed stone for a mismatched glass placement state");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a structurally invalid low-level task");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorRejectsUnsupportedAreaReplaceTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));

        // AREA_REPLACE origin is not accepted by queueProjectionTasks. Rejection must leave the
        // queue empty, the single stone item in storage and ETG at 25.
        ProjectionTask unsupportedTask = new ProjectionTask(
                helper.absolutePos(TARGET_POS),
                new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState(),
                ProjectionTaskOrigin.AREA_REPLACE
        );
        int queued = fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(unsupportedTask));
        helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
        if (queued != 0) {
            helper.fail("Area Projector accepted an unsupported Area Replace task");
        }
        if (fixture.projector().queuedProjectionCount() != 0) {
            helper.fail("Area Projector retained an unsupported Area Replace task");
        }
        if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
            helper.fail("Area Projector consumed material for an unsupported Area Replace task");
        }
        if (fixture.core().etg().stored() != 25) {
            helper.fail("Area Projector spent ETG for an unsupported Area Replace task");
        }
        helper.succeed();
    }

    /**
     * A torch item may place a wall torch state. Both the item and the ETG must be fully spent, 1
     * item to 0 and 25 ETG to 0.
     */
    private static void areaProjectorBuildsSameItemWallVariant(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.TORCH));
        // Stone at the neighboring position gives the east-facing wall torch a support block to
        // attach to.
        helper.setBlock(TARGET_POS, Blocks.STONE);

        BlockState wallTorchState = Blocks.WALL_TORCH.defaultBlockState().setValue(
                HorizontalDirectionalBlock.FACING,
                Direction.EAST
        );
        ProjectionTask wallVariantTask = ProjectionTask.blueprint(
                helper.absolutePos(SECOND_TARGET_POS),
                new ItemStack(Blocks.TORCH),
                wallTorchState
        );
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(wallVariantTask)) != 1) {
            helper.fail("Area Projector rejected a wall state placed by the required task item");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.WALL_TORCH, SECOND_TARGET_POS);
            if (fixture.projector().storedMaterials().totalItemCount() != 0L) {
                helper.fail("Area Projector did not consume the same-item wall variant material");
            }
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for a valid same-item wall variant");
            }
        });
    }

    private static void areaProjectorDefaultSettingsRefuseOccupiedBlueprintTarget(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(TARGET_POS, Blocks.DIRT);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(stoneTask(helper, TARGET_POS)),
                ProjectionPlacementSettings.EMPTY_ONLY,
                fixture.projector()::canReach
        );
        // EMPTY_ONLY must classify the dirt target as OCCUPIED and leave nothing queueable.
        // Queueing the plan must then return 0.
        if (plan.count(ProjectionVerificationStatus.OCCUPIED) != 1L || plan.hasQueueableTasks()) {
            helper.fail("Default placement settings did not reject the occupied target");
        }
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 0) {
            helper.fail("Area Projector queued an occupied target with empty-only placement settings");
        }
        // The 40-tick wait gives a wrongly queued task time to run before dirt, ETG and input are
        // checked.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.DIRT, TARGET_POS);
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a rejected occupied target");
            }
            if (!fixture.projector().hasInput()) {
                helper.fail("Area Projector consumed material for a rejected occupied target");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorReplacesOccupiedBlueprintTargetWhenAllowed(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        helper.setBlock(TARGET_POS, Blocks.DIRT);
        // This combination is expected to turn an occupied dirt target into WOULD_REPLACE.
        ProjectionPlacementSettings settings = new ProjectionPlacementSettings(true, false, true, false);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(stoneTask(helper, TARGET_POS)),
                settings,
                fixture.projector()::canReach
        );
        if (plan.count(ProjectionVerificationStatus.WOULD_REPLACE) != 1L
                || plan.queueableTasks().size() != 1) {
            helper.fail("Replacement settings did not create a queueable replacement task");
        }
        // The same settings are passed again at queue time, so the projector revalidates against
        // the settings the plan was built with.
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                settings
        ) != 1) {
            helper.fail("Area Projector failed to queue an allowed replacement task");
        }
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the replacement task");
            }
            if (fixture.projector().hasActiveBuildSession()) {
                helper.fail("Area Projector did not complete the replacement task");
            }
        });
    }

    private static void areaProjectorRevalidatesReplacementSettingsBeforeSpending(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // These settings differ from the replacement settings (true, false, true, false) used in
        // the allowed-replacement test, so the dirt placed later must not be replaceable under
        // them.
        ProjectionPlacementSettings settings = new ProjectionPlacementSettings(true, true, false, false);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(
                        stoneTask(helper, TARGET_POS),
                        ProjectionVerificationStatus.READY
                )
        ));
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                settings
        ) != 1) {
            helper.fail("Area Projector failed to queue the runtime replacement revalidation task");
        }
        // Occupy the target after queueing so only the runtime check can catch it
        helper.setBlock(TARGET_POS, Blocks.DIRT);
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.DIRT, TARGET_POS);
            // Work blocked at runtime must stay queued at a count of 1, not be dropped, and ETG
            // must stay at 25. The projector has to check before it pays.
            if (fixture.projector().queuedProjectionCount() != 1) {
                helper.fail("Area Projector discarded work that became blocked by replacement settings");
            }
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG before runtime replacement revalidation");
            }
            helper.succeed();
        });
    }

    private static void areaProjectorProtectsBlockEntityReplacementTargets(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        helper.setBlock(TARGET_POS, Blocks.CHEST);
        // Even with replacement allowed, a target that holds a block entity (a chest here) must
        // come out PROTECTED_BLOCK_ENTITY and not be queueable.
        ProjectionPlacementSettings settings = new ProjectionPlacementSettings(true, false, true, false);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(stoneTask(helper, TARGET_POS)),
                settings,
                fixture.projector()::canReach
        );
        if (plan.count(ProjectionVerificationStatus.PROTECTED_BLOCK_ENTITY) != 1L
                || plan.hasQueueableTasks()) {
            helper.fail("Replacement settings did not protect an existing block entity target");
        }
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                settings
        ) != 0) {
            helper.fail("Area Projector queued a protected block entity replacement target");
        }
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(Blocks.CHEST, TARGET_POS);
            if (fixture.core().etg().stored() != 25) {
                helper.fail("Area Projector spent ETG for a protected block entity target");
            }
            helper.succeed();
        });
    }

    private static void projectionProtectionForbidsVerifierAndRuntimePlacement(GameTestHelper helper) {
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        // A plain boolean rule is registered here. The test expects its denial to be reported
        // under the reason id "legacy_rule_denied", not dropped.
        try (ProjectionProtection.Registration ignored = ProjectionProtection.register(
                (level, pos, queuedTask) -> !pos.equals(protectedTarget)
        )) {
            ProjectionPlanVerifier.Result result = ProjectionPlanVerifier.verify(
                    helper.getLevel(),
                    task,
                    new ProjectionPlacementSettings(true, true, true, false)
            );
            if (result.status() != ProjectionVerificationStatus.FORBIDDEN || result.queueable()) {
                helper.fail("Projection protection did not mark the target as forbidden");
            }
            if (!"legacy_rule_denied".equals(result.protectionReasonId())) {
                helper.fail("Projection verifier did not keep the protection denial reason");
            }
            // The same rule has to stop direct realization too, not only verification. Realizing
            // must return false and leave the target air.
            if (ProjectionPlan.realize(
                    helper.getLevel(),
                    task,
                    new ProjectionPlacementSettings(true, true, true, false)
            )) {
                helper.fail("Projection runtime placed a block in a protected target");
            }
        }
        helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
        helper.succeed();
    }

    private static void areaProjectorReturnsMaterialWhenExecuteProtectionDenies(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        // Only the EXECUTE phase denies; the CHECK phase is allowed. That lets the plan and the
        // queue accept the task and pushes the refusal to the moment of placement, after material
        // would be reserved.
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(protectedTarget)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        ? ProjectionProtection.AccessResult.deny("test_execute_denied")
                        : ProjectionProtection.AccessResult.allow());
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forTasks(
                helper.getLevel(), List.of(task), ProjectionPlacementSettings.EMPTY_ONLY, null,
                fixture.projector().getBlockPos(), fixture.projector()::canReach);
        // Each early failure closes the registration itself, because the closing finally block
        // below is reached only through the delayed callback.
        if (!plan.hasQueueableTasks()) {
            registration.close();
            helper.fail("CHECK-phase projection protection unexpectedly rejected the task");
        }
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a CHECK-authorized task");
        }

        // The 80-tick delay gives the projector time to attempt placement. Material must be back
        // at exactly 1 item and ETG untouched at 25.
        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
                if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                    helper.fail("Area Projector lost reserved material after EXECUTE-phase protection denial");
                }
                if (fixture.core().etg().stored() != 25) {
                    helper.fail("Area Projector spent ETG after EXECUTE-phase protection denial");
                }
            } finally {
                registration.close();
            }
            helper.succeed();
        });
    }

    private static void areaProjectorReturnsUnownedTaskMaterialWhenExecuteProtectionDenies(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        // Same EXECUTE-only denial as the blueprint case, but the task goes through
        // queueProjectionTasks with no build session owning it, so the refund path for unowned
        // tasks is what gets tested.
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(protectedTarget)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        ? ProjectionProtection.AccessResult.deny("test_unowned_task_execute_denied")
                        : ProjectionProtection.AccessResult.allow());
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(task)) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a CHECK-authorized low-level task");
        }

        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
                if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                    helper.fail("Area Projector stranded unowned task material after EXECUTE-phase protection denial");
                }
                if (fixture.core().etg().stored() != 25) {
                    helper.fail("Area Projector spent ETG for an EXECUTE-denied unowned task");
                }
            } finally {
                registration.close();
            }
            helper.succeed();
        });
    }

    private static void areaProjectorReturnsUnownedTaskMaterialAfterCanceledSession(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // This session is created and then canceled only so that a canceled session exists while
        // an unowned task is denied. The refunded stone must not be captured by that dead session.
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        if (!fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to create the canceled-session rollback fixture");
        }

        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(protectedTarget)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        ? ProjectionProtection.AccessResult.deny("test_canceled_session_execute_denied")
                        : ProjectionProtection.AccessResult.allow());
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(stoneTask(helper, TARGET_POS))) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a low-level task after cancellation");
        }

        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertBlockPresent(Blocks.AIR, TARGET_POS);
                if (fixture.projector().storedMaterials().totalItemCount() != 1L) {
                    helper.fail("Canceled build session captured material refunded for an unowned task");
                }
                if (fixture.core().etg().stored() != 25) {
                    helper.fail("Area Projector spent ETG for an EXECUTE-denied task after cancellation");
                }
            } finally {
                registration.close();
            }
            helper.succeed();
        });
    }

    private static void areaProjectorDropsCanceledActorForUnownedTask(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        // This random actor is attached only to the session that is canceled right away; no later
        // task is queued with it.
        UUID canceledActor = UUID.randomUUID();
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)
        ));
        // The canceled actor fixture needs both a queued session and a successful cancel. Either
        // failing leaves nothing stale to detect.
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                plan,
                ProjectionTransform.IDENTITY,
                ProjectionPlacementSettings.EMPTY_ONLY,
                canceledActor
        ) != 1 || !fixture.projector().cancelBuildSession()) {
            helper.fail("Area Projector failed to create the canceled actor fixture");
        }

        // The rule denies only when the EXECUTE context still carries an actor id. The new task is
        // queued without one, so a denial here, with the stone never placed, means the canceled
        // session's actor leaked onto the unowned task.
        BlockPos target = helper.absolutePos(TARGET_POS);
        // Denies only if the canceled session's actor is still attached to the new task
        registerProjectionProtectionRule(helper,
                (level, pos, context) -> pos.equals(target)
                        && context.action() == ProjectionProtection.Action.MODIFY
                        && context.phase() == ProjectionProtection.EvaluationPhase.EXECUTE
                        && context.actorId() != null
                        ? ProjectionProtection.AccessResult.deny("test_stale_canceled_actor")
                        : ProjectionProtection.AccessResult.allow());
        if (fixture.projector().queueProjectionTasks(helper.getLevel(), List.of(task)) != 1) {
            helper.fail("Area Projector failed to queue an unowned task after actor cancellation");
        }
        // ETG falling from 25 to 0 is the proof the unowned task actually ran, not just that the
        // block appeared.
        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
            if (fixture.core().etg().stored() != 0) {
                helper.fail("Area Projector did not spend ETG for the actor-free unowned task");
            }
        });
    }

    private static void areaProjectorRejectsUnownedTaskDuringActiveSession(GameTestHelper helper) {
        // The core starts with 0 ETG, so the queued blueprint task cannot complete and the session
        // stays active for the whole test.
        ProjectorFixture fixture = setupProjector(helper, 0);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        queueStoneBlueprintTask(helper, fixture.projector(), TARGET_POS);
        // While a build session is active, both raw tasks and Marker work must be refused, and the
        // session queue must stay at its single task.
        if (fixture.projector().queueProjectionTasks(helper.getLevel(),
                List.of(glassTask(helper, SECOND_TARGET_POS))) != 0) {
            helper.fail("Area Projector mixed an unowned task into an active build session");
        }
        // The marker sits on the same position the rejected glass task targeted, so only the
        // source of the work differs between the two checks.
        helper.setBlock(SECOND_TARGET_POS, ModBlocks.PROJECTION_MARKER.get());
        ProjectionMarkerBlockEntity marker = helper.getBlockEntity(
                SECOND_TARGET_POS,
                ProjectionMarkerBlockEntity.class
        );
        marker.setProjection(new ItemStack(Blocks.GLASS), Blocks.GLASS.defaultBlockState());
        if (fixture.projector().queueProjectionMarker(
                helper.getLevel(),
                helper.absolutePos(SECOND_TARGET_POS)
        )) {
            helper.fail("Area Projector mixed Marker work into an active build session");
        }
        if (fixture.projector().queuedProjectionCount() != 1) {
            helper.fail("Area Projector changed the active session queue after rejecting unowned work");
        }
        helper.succeed();
    }

    private static void projectionProtectionRuntimeReceivesActorAndProjectorContext(GameTestHelper helper) {
        ProjectorFixture fixture = setupProjector(helper, 25);
        insertProjectorMaterial(helper, fixture.projector(), new ItemStack(Blocks.STONE));
        UUID allowedActor = UUID.randomUUID();
        BlockPos protectedTarget = helper.absolutePos(TARGET_POS);
        BlockPos projectorPos = fixture.projector().getBlockPos();
        ProjectionTask task = stoneTask(helper, TARGET_POS);
        ProjectionPlacementSettings settings = ProjectionPlacementSettings.EMPTY_ONLY;
        ProjectionProtection.Registration registration = registerProjectionProtectionRule(
                helper,
                (level, pos, context) -> {
                    // Denies modification of the target unless both the actor id and the projector
                    // position match the expected context; every other action or position is
                    // allowed.
                    if (context.action() == ProjectionProtection.Action.MODIFY
                            && pos.equals(protectedTarget)
                            && (!allowedActor.equals(context.actorId()) || !projectorPos.equals(context.projectorPos()))) {
                        return ProjectionProtection.AccessResult.deny("test_claim_denied");
                    }
                    return ProjectionProtection.AccessResult.allow();
                });
        ProjectionBuildPlan deniedPlan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(task),
                settings,
                null,
                projectorPos,
                fixture.projector()::canReach);
        // With no actor id the rule denies the target, so exactly one FORBIDDEN result and nothing
        // queueable are expected.
        if (deniedPlan.count(ProjectionVerificationStatus.FORBIDDEN) != 1L || deniedPlan.hasQueueableTasks()) {
            // Each failure path closes the registration before failing so that the protection rule
            // does not outlive this test.
            registration.close();
            helper.fail("Projection protection did not require actor context before queueing");
        }
        if (!"test_claim_denied".equals(deniedPlan.results().getFirst().protectionReasonId())) {
            registration.close();
            helper.fail("Projection protection did not expose reasoned adapter denial");
        }
        ProjectionPreviewSnapshot deniedSnapshot = ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                ProjectionPlacementMode.EMPTY_ONLY,
                helper.getLevel().dimension().identifier().toString(),
                ProjectionVolume.between(protectedTarget, protectedTarget),
                deniedPlan);
        if (deniedSnapshot.cells().isEmpty()
                || !"test_claim_denied".equals(deniedSnapshot.cells().getFirst().protectionReasonId())
                || deniedSnapshot.protectionReasonCount("test_claim_denied") != 1L) {
            registration.close();
            helper.fail("Projection preview snapshot did not carry protection denial reason");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        ProjectionPreviewPayload.STREAM_CODEC.encode(
                buffer,
                ProjectionPreviewPayload.of(deniedSnapshot));
        ProjectionPreviewSnapshot decodedDeniedSnapshot = ProjectionPreviewPayload.STREAM_CODEC
                .decode(buffer)
                .snapshot()
                .orElseThrow();
        List<ProjectionPreviewSnapshot.Cell> decodedGeometry = roundTripPreviewGeometry(helper, deniedSnapshot);
        // The full preview payload drops the cell list and keeps only per-reason counts; the cells
        // travel separately through the chunked geometry stream, so the denial reason is checked
        // on each path.
        if (!decodedDeniedSnapshot.cells().isEmpty()
                || decodedGeometry.isEmpty()
                || !"test_claim_denied".equals(decodedGeometry.getFirst().protectionReasonId())
                || decodedDeniedSnapshot.protectionReasonCount("test_claim_denied") != 1L) {
            registration.close();
            helper.fail("Projection preview payload did not round-trip protection denial reason");
        }
        // Same task and settings as the denied plan; only the actor id differs, so this plan
        // isolates actor context as the deciding input.
        ProjectionBuildPlan allowedPlan = ProjectionBuildPlan.forTasks(
                helper.getLevel(),
                List.of(task),
                settings,
                allowedActor,
                projectorPos,
                fixture.projector()::canReach);
        if (!allowedPlan.hasQueueableTasks()) {
            registration.close();
            helper.fail("Projection protection did not accept actor and projector context before queueing");
        }
        // Exactly one task should be queued, matching the single stone task in the authorized
        // plan.
        if (fixture.projector().queueBlueprintBuildSession(
                helper.getLevel(),
                null,
                allowedPlan,
                ProjectionTransform.IDENTITY,
                settings,
                allowedActor) != 1) {
            registration.close();
            helper.fail("Area Projector failed to queue a context-authorized projection task");
        }
        // Reloading checks that the build session's actor id is persisted, not only held in
        // memory.
        AreaProjectorBlockEntity reloadedProjector = reloadProjector(helper, fixture.projector());
        if (reloadedProjector.activeBuildSession() == null
                || !allowedActor.equals(reloadedProjector.activeBuildSession().actorId())) {
            registration.close();
            helper.fail("Area Projector did not persist projection actor context");
        }
        // After 80 ticks the stone must be placed and all 25 ETG spent, so the core's stored ETG
        // must be exactly zero.
        helper.runAfterDelay(80, () -> {
            try {
                helper.assertBlockPresent(Blocks.STONE, TARGET_POS);
                if (fixture.core().etg().stored() != 0) {
                    helper.fail("Area Projector did not spend ETG for a context-authorized task");
                }
            } finally {
                // The registration is closed in finally so that a failed assertion does not leave
                // the rule active for other tests.
                registration.close();
            }
            helper.succeed();
        });
    }

    private static InteractionResult useProjectionBlueprintOn(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            BlockPos relativePos) {
        return useProjectionBlueprintOn(helper, player, blueprintStack, relativePos, Direction.UP);
    }

    private static ProjectionProtection.Registration registerProjectionProtectionRule(
            GameTestHelper helper,
            ProjectionProtection.ReasonedContextRule rule) {
        ProjectionProtection.Registration registration = ProjectionProtection.registerReasonedContextRule(rule);
        // Closing is also scheduled for test end, so the rule is removed even if the test body
        // exits early.
        helper.runBeforeTestEnd(registration::close);
        return registration;
    }

    private static ItemStack pendingAreaFillBlueprint(
            GameTestHelper helper,
            ProjectionVolume volume,
            String itemId,
            BlockState state) {
        CompoundTag tag = new CompoundTag();
        storePendingAreaFillTags(helper, tag, volume, itemId, state);
        ItemStack blueprint = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        blueprint.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return blueprint;
    }

    private static ItemStack ambiguousPendingPreviewBlueprint(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS)))
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Ambiguous pending preview source was not captured"));
        ProjectionBlueprintReference reference = ProjectionBlueprintLibrary.get(helper.getLevel().getServer()).store(
                blueprint,
                "Ambiguous Pending Preview",
                "tester");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, blueprintStack);
        // Creates a real pending blueprint placement first, then overwrites the area-fill tags, so
        // the stack ends up holding both kinds of pending state.
        if (!useProjectionBlueprintOn(helper, player, blueprintStack, TARGET_POS).consumesAction()) {
            throw helper.assertionException("Projection Blueprint item did not create the ambiguous-session blueprint preview");
        }
        if (!ProjectionBlueprintItem.hasPendingPlacement(blueprintStack)) {
            throw helper.assertionException("Ambiguous-session fixture did not retain a pending blueprint placement");
        }
        // The area-fill volume targets SECOND_TARGET_POS rather than TARGET_POS, so the two
        // pending states point at different places.
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                blueprintStack,
                tag -> storePendingAreaFillTags(
                        helper,
                        tag,
                        ProjectionVolume.between(
                                helper.absolutePos(SECOND_TARGET_POS),
                                helper.absolutePos(SECOND_TARGET_POS)),
                        "minecraft:stone",
                        Blocks.STONE.defaultBlockState()));
        return blueprintStack;
    }

    private static void storePendingAreaFillTags(
            GameTestHelper helper,
            CompoundTag tag,
            ProjectionVolume volume,
            String itemId,
            BlockState state) {
        // These tag keys and the value layout must match what the blueprint item reads back for a
        // pending area fill; the min and max corners come from the volume.
        tag.putBoolean("ProjectionPendingAreaFillSet", true);
        tag.putString("ProjectionPendingAreaFillDimension", helper.getLevel().dimension().identifier().toString());
        tag.putInt("ProjectionPendingAreaFillMinX", volume.min().getX());
        tag.putInt("ProjectionPendingAreaFillMinY", volume.min().getY());
        tag.putInt("ProjectionPendingAreaFillMinZ", volume.min().getZ());
        tag.putInt("ProjectionPendingAreaFillMaxX", volume.max().getX());
        tag.putInt("ProjectionPendingAreaFillMaxY", volume.max().getY());
        tag.putInt("ProjectionPendingAreaFillMaxZ", volume.max().getZ());
        tag.putString("ProjectionPendingAreaFillItem", itemId);
        tag.store("ProjectionPendingAreaFillState", BlockState.CODEC, state);
        tag.putString("ProjectionPendingAreaFillPlacementMode", ProjectionPlacementMode.EMPTY_ONLY.id());
    }

    private static List<ProjectionPreviewSnapshot.Cell> roundTripPreviewGeometry(
            GameTestHelper helper,
            ProjectionPreviewSnapshot snapshot) {
        long generation = 1L;
        ProjectionPreviewUpdate.Owner owner = ProjectionPreviewUpdate.Owner.COMMAND;
        List<ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell>> chunks =
                ProjectionPreviewGeometryStream.partition(generation, owner, snapshot.cells(), 128);
        ProjectionPreviewGeometryStream.Receiver<ProjectionPreviewSnapshot.Cell> receiver =
                new ProjectionPreviewGeometryStream.Receiver<>();
        // The receiver must begin with the same generation and owner used for partitioning, or it
        // rejects the chunks.
        receiver.begin(generation, owner);
        for (ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk : chunks) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(),
                    helper.getLevel().registryAccess());
            ProjectionPreviewGeometryPayload.STREAM_CODEC.encode(
                    buffer,
                    new ProjectionPreviewGeometryPayload(chunk));
            if (buffer.readableBytes() > 64 * 1024) {
                throw helper.assertionException("Projection preview geometry chunk exceeded its packet budget");
            }
            if (!receiver.accept(ProjectionPreviewGeometryPayload.STREAM_CODEC
                    .decode(buffer)
                    .chunk())) {
                throw helper.assertionException("Projection preview geometry stream rejected a valid chunk");
            }
        }
        // complete() becomes true only once every partitioned chunk has been accepted.
        if (!receiver.complete()) {
            throw helper.assertionException("Projection preview geometry stream did not complete");
        }
        return receiver.elements();
    }

    private static void finishInteractionPreviewPlanning(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player) {
        int attempts = 0;
        while (ProjectionPreviewPlanningScheduler.isPlanning(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            // Runs planning in steps of 2048 work units. It fails if a step makes no progress or
            // if more than 262144 steps are needed, so this loop cannot spin forever.
            int processed = ProjectionPreviewPlanningScheduler.tickPlayer(
                    player,
                    ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                    2048);
            if (processed <= 0 || ++attempts > 262144) {
                helper.fail("Projection preview planning did not complete under repeated work budgets");
            }
        }
    }

    private static ProjectionPreviewReview currentAreaFillReview(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            AreaProjectorBlockEntity projector,
            BlockPos firstCorner,
            BlockPos secondCorner) {
        // The offhand item, seen from the second corner's top face, supplies the stack and block
        // state used for the fill.
        ProjectionMarkerPlacement.ProjectionData projection =
                projectedOffhandData(helper, player, secondCorner, Direction.UP);
        if (projection == null) {
            throw helper.assertionException("Projection Blueprint item could not derive area-fill review state");
        }
        ServerLevel level = helper.getLevel();
        ProjectionVolume volume = ProjectionVolume.between(
                helper.absolutePos(firstCorner),
                helper.absolutePos(secondCorner));
        // Planning is capped at 262144 tasks for the volume.
        List<ProjectionTask> tasks = ProjectionAreaPlanner.fillTasks(
                volume,
                ProjectionBlueprintItem.storedAreaPattern(blueprintStack),
                projection.stack(),
                projection.state(),
                262_144);
        ProjectionPlacementMode placementMode = ProjectionBlueprintItem.storedPlacementMode(blueprintStack);
        ProjectionPlacementSettings placementSettings = placementMode.settings();
        ProjectionBuildPlan buildPlan = ProjectionBuildPlan.forTasks(
                level,
                tasks,
                placementSettings,
                player.getUUID(),
                projector.getBlockPos(),
                projector::canReach);
        // Rebuilds the same review the item would produce, so tests can compare it with the item's
        // pending preview.
        return ProjectionPreviewReview.fromSnapshot(ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.AREA_FILL,
                placementMode,
                ProjectionBlueprintItem.storedAreaPattern(blueprintStack),
                level.dimension().identifier().toString(),
                volume,
                buildPlan,
                materialReportForReview(level, projector, buildPlan)));
    }

    private static ProjectionPreviewReview currentBlueprintReview(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            AreaProjectorBlockEntity projector,
            ProjectionBlueprintData blueprint,
            BlockPos relativeClickedPos) {
        ServerLevel level = helper.getLevel();
        // The blueprint anchor is the block above the clicked position, matching a click on the UP
        // face.
        BlockPos anchorWorldPos = helper.absolutePos(relativeClickedPos).relative(Direction.UP);
        ProjectionTransform transform = ProjectionTransform.IDENTITY;
        ProjectionVolume volume = blueprint.volumeAtAnchor(anchorWorldPos, transform);
        ProjectionPlacementMode placementMode = ProjectionBlueprintItem.storedPlacementMode(blueprintStack);
        ProjectionPlacementSettings placementSettings = placementMode.settings();
        ProjectionBuildPlan buildPlan = ProjectionBuildPlan.forBlueprint(
                level,
                blueprint,
                anchorWorldPos,
                transform,
                placementSettings,
                player.getUUID(),
                projector.getBlockPos(),
                projector::canReach);
        return ProjectionPreviewReview.fromSnapshot(ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT,
                placementMode,
                level.dimension().identifier().toString(),
                volume,
                buildPlan,
                materialReportForReview(level, projector, buildPlan)));
    }

    private static ProjectionMaterialReport materialReportForReview(
            ServerLevel level,
            AreaProjectorBlockEntity projector,
            ProjectionBuildPlan buildPlan) {
        // Material sources include current reservations, nothing extra is counted as already
        // reserved, and blocks that are already satisfied are excluded from the bill.
        return buildPlan.materialReportAgainstSourceDetails(
                projector.materialSourcesWithReservations(level),
                ProjectionMaterialBill.empty(),
                buildPlan.alreadySatisfiedMaterialBill());
    }

    private static InteractionResult useProjectionBlueprintOn(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            ItemStack blueprintStack,
            BlockPos relativePos,
            Direction face) {
        // A stored blueprint needs a solid block to be clicked on, so fill an empty target first
        if (!player.isSecondaryUseActive()
                && ProjectionBlueprintItem.rerecordTarget(blueprintStack).isEmpty()
                && ProjectionBlueprintReference.read(blueprintStack).isPresent()
                && helper.getBlockState(relativePos).isAir()) {
            helper.setBlock(relativePos, Blocks.STONE);
        }
        BlockPos absolutePos = helper.absolutePos(relativePos);
        return blueprintStack.useOn(new UseOnContext(
                helper.getLevel(),
                player,
                net.minecraft.world.InteractionHand.MAIN_HAND,
                blueprintStack,
                new BlockHitResult(Vec3.atCenterOf(absolutePos), face, absolutePos, false)));
    }

    private static ProjectionMarkerPlacement.ProjectionData projectedOffhandData(
            GameTestHelper helper,
            net.minecraft.world.entity.player.Player player,
            BlockPos relativePos,
            Direction face) {
        BlockPos absolutePos = helper.absolutePos(relativePos);
        return ProjectionMarkerPlacement.fromOffhand(
                player,
                new BlockHitResult(Vec3.atCenterOf(absolutePos), face, absolutePos, false));
    }

    /**
     * The dirt block sits beside the connected machines and is not one of them, so it serves as
     * noise for group detection.
     */
    private static BlockPos setupConnectedMachineGroupWithNoise(GameTestHelper helper) {
        BlockPos anchorPos = SOURCE_POS;
        helper.setBlock(anchorPos, ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
        helper.setBlock(anchorPos.offset(1, 0, 0), ModBlocks.COLLECTOR_PRISM.get());
        helper.setBlock(anchorPos.offset(2, 0, 0), ModBlocks.ETG_CRYSTAL_CORE.get());
        helper.setBlock(anchorPos.offset(2, 0, 1), ModBlocks.MATTER_UPDATER_CORE.get());
        helper.setBlock(anchorPos.offset(2, 0, 2), ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(anchorPos.offset(1, 0, 1), Blocks.DIRT);
        return anchorPos;
    }

    private static ProjectorFixture setupProjector(GameTestHelper helper, int storedEtg) {
        return setupProjectorAt(helper, PROJECTOR_POS, CORE_POS, storedEtg);
    }

    private static ProjectorFixture setupProjectorAt(
            GameTestHelper helper,
            BlockPos projectorPos,
            BlockPos corePos,
            int storedEtg) {
        helper.setBlock(projectorPos, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(corePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(
                projectorPos,
                AreaProjectorBlockEntity.class);
        CrystalCoreBlockEntity core = helper.getBlockEntity(corePos, CrystalCoreBlockEntity.class);
        // The ETG is inserted for real (the false argument), and setChanged marks the core so the
        // stored amount is saved.
        core.etg().receive(storedEtg, false);
        core.setChanged();
        return new ProjectorFixture(projector, core);
    }

    /**
     * Builds a projector and core at the far coordinated positions, holding storedEtg, and
     * registers cleanup before returning.
     */
    private static ProjectorFixture setupCoordinatedProjector(GameTestHelper helper, int storedEtg) {
        BlockPos absoluteProjector = helper.absolutePos(COORDINATED_PROJECTOR_POS);
        // Block coordinates shift right by 4 to give the chunk index, which floors correctly for
        // negative coordinates as well.
        int chunkX = absoluteProjector.getX() >> 4;
        int chunkZ = absoluteProjector.getZ() >> 4;
        // The coordinated fixture sits 70 blocks out from the test origin, so its chunk is forced
        // to keep it loaded and ticking during the test.
        helper.getLevel().setChunkForced(chunkX, chunkZ, true);
        // Cleanup releases the forced chunk and clears the target, projector and core, because
        // these positions can lie outside the test area that the framework resets.
        helper.runBeforeTestEnd(() -> {
            helper.getLevel().setChunkForced(chunkX, chunkZ, false);
            helper.setBlock(COORDINATED_TARGET_POS, Blocks.AIR);
            helper.setBlock(COORDINATED_PROJECTOR_POS, Blocks.AIR);
            helper.setBlock(COORDINATED_CORE_POS, Blocks.AIR);
        });
        return setupProjectorAt(helper, COORDINATED_PROJECTOR_POS, COORDINATED_CORE_POS, storedEtg);
    }

    private static void insertProjectorMaterial(GameTestHelper helper, AreaProjectorBlockEntity projector,
            ItemStack material) {
        // A rejected insert fails the test right away, so later steps can assume the material is
        // already in the projector.
        if (!projector.insertOne(material, helper.makeMockPlayer(GameType.SURVIVAL))) {
            helper.fail("Area Projector rejected a projectable material input");
        }
    }

    /**
     * Puts five different projectable blocks into the projector, one per call, so tests start with
     * its input slots occupied.
     */
    private static void fillProjectorInputSlots(GameTestHelper helper, AreaProjectorBlockEntity projector) {
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.DIRT));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.COBBLESTONE));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.OAK_PLANKS));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.SAND));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.GRANITE));
    }

    private static Container setupAdjacentChest(GameTestHelper helper, ItemStack... materials) {
        return setupChestAt(helper, CHEST_POS, materials);
    }

    /**
     * Places a chest and fills it from slot 0 in order with copies, so the caller's stacks are
     * never changed. A block entity that is not a Container throws a test assertion.
     */
    private static Container setupChestAt(GameTestHelper helper, BlockPos chestPos, ItemStack... materials) {
        helper.setBlock(chestPos, Blocks.CHEST);
        BlockEntity blockEntity = helper.getLevel().getBlockEntity(helper.absolutePos(chestPos));
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < materials.length; slot++) {
                container.setItem(slot, materials[slot].copy());
            }
            container.setChanged();
            return container;
        }
        throw helper.assertionException(chestPos, Component.literal("Expected chest container"));
    }

    /**
     * Queues a one-block plan captured without adapters. It expects no block-entity application
     * data, no warnings, and exactly one queued task.
     */
    private static void queueUnsupportedShellOnlyBlueprint(GameTestHelper helper, ProjectorFixture fixture,
            BlockPos relativeSourcePos, BlockPos relativeTargetPos, ItemStack material) {
        insertProjectorMaterial(helper, fixture.projector(), material);
        ProjectionBlueprintData blueprint = captureUnsupportedShellOnlyBlueprint(helper, relativeSourcePos);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(relativeTargetPos), fixture.projector()::canReach);
        if (!plan.blockEntityApplications().isEmpty()) {
            helper.fail("Unsupported block entity shell-only capture created post-placement application data");
        }
        if (!plan.warnings().isEmpty()) {
            helper.fail("Unsupported block entity shell-only capture created adapter warnings");
        }
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue an unsupported shell-only blueprint");
        }
    }

    private static ProjectionBlueprintData captureUnsupportedShellOnlyBlueprint(GameTestHelper helper,
            BlockPos relativeSourcePos) {
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(relativeSourcePos),
                helper.absolutePos(relativeSourcePos));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume,
                new ProjectionCaptureService.Settings(true, ProjectionBlockEntityAdapters.EMPTY));
        ProjectionBlueprintData blueprint = capture.blueprint().orElseThrow(
                () -> helper.assertionException("Unsupported block entity shell blueprint was not captured"));
        if (capture.capturedBlocks() != 1) {
            helper.fail("Unsupported block entity shell capture did not record the block shell");
        }
        if (capture.unsupportedBlockEntities() != 1) {
            helper.fail("Unsupported block entity shell capture did not report exactly one unsupported block entity");
        }
        if (!blueprint.blockEntities().isEmpty()) {
            helper.fail("Unsupported block entity shell capture recorded safe block entity data without an adapter");
        }
        return blueprint;
    }

    private static void placeCompleteMatterUpdater(GameTestHelper helper, BlockPos corePos) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    helper.setBlock(corePos.offset(x, y, z), matterUpdaterStructureStateForOffset(x, y, z));
                }
            }
        }
    }

    /**
     * Of the 27 positions in a 3x3x3 cube, the center holds the core and the rest are chosen by
     * how many axes are off-center.
     */
    private static BlockState matterUpdaterStructureStateForOffset(int x, int y, int z) {
        if (x == 0 && y == 0 && z == 0) {
            return ModBlocks.MATTER_UPDATER_CORE.get().defaultBlockState();
        }

        // Faces get glass, edges phase plates, corners bricks.
        int nonZeroOffsets = (x == 0 ? 0 : 1)
                + (y == 0 ? 0 : 1)
                + (z == 0 ? 0 : 1);
        Block structureBlock = switch (nonZeroOffsets) {
            case 1 -> ModBlocks.REFRACTIVE_GLASS.get();
            case 2 -> ModBlocks.PHASE_PLATE_BLOCK.get();
            case 3 -> ModBlocks.HIGH_DIMENSIONAL_BRICK.get();
            // Only the all-zero offset can reach this branch, and it has already returned above.
            default -> throw new IllegalArgumentException("Core offset should have returned earlier");
        };
        return structureBlock.defaultBlockState();
    }

    private static void placeCompleteComprehensiveStation(GameTestHelper helper, BlockPos corePos, Direction front) {
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        for (BlockPos pos : shell) {
            helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        }
        // The first shell position is swapped from frame to the IO port after the whole shell is
        // placed, so there is exactly one port.
        helper.setBlock(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get());

        helper.setBlock(corePos, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, front));
        int processing = 0;
        int storage = 0;
        // The core is skipped. The first 8 interior positions get processing matrices, the next 4
        // get storage matrices, and any further ones are cleared to air, in the order
        // interiorPositions returns them.
        for (BlockPos pos : ComprehensiveStationStructure.interiorPositions(corePos, front)) {
            if (pos.equals(corePos)) {
                continue;
            }
            if (processing < 8) {
                helper.setBlock(pos, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());
                processing++;
            } else if (storage < 4) {
                helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get());
                storage++;
            } else {
                helper.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR);
            }
        }
    }

    /**
     * Expects one registered adapter to fully handle the single source block, so there are no
     * unsupported entities and exactly one safe entry.
     */
    private static ProjectionBlueprintData captureConfiguredMatterUpdaterBlueprint(GameTestHelper helper) {
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Matter Updater blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0) {
            helper.fail("Matter Updater adapter left the source block entity unsupported");
        }
        if (blueprint.blockEntities().size() != 1) {
            helper.fail("Matter Updater adapter did not record exactly one safe block entity entry");
        }
        return blueprint;
    }

    private static ProjectionBlueprintData captureConfiguredDimensionUpdaterBlueprint(GameTestHelper helper) {
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Dimension Updater blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0) {
            helper.fail("Dimension Updater adapter left the source block entity unsupported");
        }
        if (blueprint.blockEntities().size() != 1) {
            helper.fail("Dimension Updater adapter did not record exactly one safe block entity entry");
        }
        return blueprint;
    }

    private static void queueStoneBlueprintTask(GameTestHelper helper, AreaProjectorBlockEntity projector,
            BlockPos relativeTargetPos) {
        ProjectionTask task = stoneTask(helper, relativeTargetPos);
        // The single task is wrapped as READY, so the plan goes through without running
        // verification against the world.
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)));
        if (projector.queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a blueprint task");
        }
    }

    private static ProjectionTask stoneTask(GameTestHelper helper, BlockPos relativeTargetPos) {
        return ProjectionTask.blueprint(helper.absolutePos(relativeTargetPos), new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
    }

    private static ProjectionTask glassTask(GameTestHelper helper, BlockPos relativeTargetPos) {
        return ProjectionTask.blueprint(helper.absolutePos(relativeTargetPos), new ItemStack(Blocks.GLASS),
                Blocks.GLASS.defaultBlockState());
    }

    /**
     * Simulates a save and load by writing the projector's custom data and loading it into a fresh
     * block entity.
     */
    private static AreaProjectorBlockEntity reloadProjector(GameTestHelper helper, AreaProjectorBlockEntity projector) {
        CompoundTag saved = projector.saveCustomOnly(helper.getLevel().registryAccess());
        return reloadProjector(helper, projector, saved);
    }

    private static AreaProjectorBlockEntity reloadProjector(GameTestHelper helper, AreaProjectorBlockEntity projector,
            CompoundTag saved) {
        AreaProjectorBlockEntity replacement = new AreaProjectorBlockEntity(
                projector.getBlockPos(), ModBlocks.AREA_PROJECTOR.get().defaultBlockState());
        replacement.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(), saved));
        // The old block entity is removed before the replacement is installed at the same
        // position, so the level holds only the reloaded instance.
        helper.getLevel().removeBlockEntity(projector.getBlockPos());
        helper.getLevel().setBlockEntity(replacement);
        replacement.setChanged();
        return replacement;
    }

    private static CompoundTag vanillaPaletteState(BlockState state) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.store("State", BlockState.CODEC, state);
        // Encodes the state through BlockState.CODEC inside a wrapper, then takes out the inner
        // compound as it would appear in a palette entry.
        return wrapper.getCompoundOrEmpty("State");
    }

    /**
     * Adds an empty "nbt" compound only when asked, so tests can tell apart blocks that carry
     * block-entity data from blocks that do not.
     */
    private static CompoundTag vanillaStructureBlock(int x, int y, int z, int state, boolean withBlockEntityNbt) {
        CompoundTag block = new CompoundTag();
        block.put("pos", intList(x, y, z));
        block.putInt("state", state);
        if (withBlockEntityNbt) {
            block.put("nbt", new CompoundTag());
        }
        return block;
    }

    private static CompoundTag litematicRegion(int x, int y, int z, int xSize, int ySize, int zSize) {
        CompoundTag region = new CompoundTag();
        CompoundTag position = new CompoundTag();
        position.putInt("x", x);
        position.putInt("y", y);
        position.putInt("z", z);
        region.put("Position", position);
        CompoundTag size = new CompoundTag();
        size.putInt("x", xSize);
        size.putInt("y", ySize);
        size.putInt("z", zSize);
        region.put("Size", size);
        return region;
    }

    // Packs palette indices into longs, allowing entries to span two longs.
    private static long[] packedLitematicBlockStates(int paletteSize, int... values) {
        // Bits per palette index is the width of the largest index (paletteSize - 1), but never
        // below 2; a palette of 1 still gets 2 bits. Example: paletteSize 5 gives max index 4,
        // which needs 3 bits.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
        // Rounds the total bit count up to whole longs, so 3 values at 3 bits (9 bits) need one
        // long, and 22 values at 3 bits (66 bits) need two.
        long[] packed = new long[(values.length * bits + 63) / 64];
        // Values are masked to the index width so an oversized value cannot spill into a
        // neighbouring entry's bits.
        long mask = (1L << bits) - 1L;
        for (int index = 0; index < values.length; index++) {
            long bitOffset = (long) index * bits;
            int startLong = (int) (bitOffset >> 6);
            // The last bit of this entry can sit in the next long; comparing it with the start
            // long tells whether the entry spans two longs.
            int endLong = (int) (((long) (index + 1) * bits - 1L) >> 6);
            int startBit = (int) (bitOffset & 63L);
            long value = ((long) values[index]) & mask;
            packed[startLong] |= value << startBit;
            if (startLong != endLong) {
                // Moves the high bits that did not fit in the start long to the bottom of the next
                // one. Example: 3 bits at startBit 63 keeps bit 0 in the first long and shifts the
                // value right by 1 into the second.
                packed[endLong] |= value >>> (64 - startBit);
            }
        }
        return packed;
    }

    private static net.minecraft.nbt.ListTag intList(int x, int y, int z) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        list.add(net.minecraft.nbt.IntTag.valueOf(x));
        list.add(net.minecraft.nbt.IntTag.valueOf(y));
        list.add(net.minecraft.nbt.IntTag.valueOf(z));
        return list;
    }

    private static byte[] varIntBytes(int... values) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int value : values) {
            int remaining = value;
            do {
                // Emits 7 payload bits per byte, lowest group first, and sets the high bit while
                // more groups follow. Example: 300 becomes 0xAC then 0x02.
                int current = remaining & 0x7F;
                // An unsigned shift makes negative values end after five bytes instead of looping
                // forever on sign bits.
                remaining >>>= 7;
                if (remaining != 0) {
                    current |= 0x80;
                }
                output.write(current);
            } while (remaining != 0);
        }
        return output.toByteArray();
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 160,
                1, true, Rotation.NONE, false,
                1, 1, false, 5);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * This static flag keeps the adapter from being registered more than once per JVM. It is not
     * synchronized.
     */
    private static void registerGameTestAdapters() {
        if (registeredGameTestAdapters) {
            return;
        }
        ProjectionBlockEntityAdapterRegistry.register(new GameTestMaterialCostAdapter());
        registeredGameTestAdapters = true;
    }

    /**
     * canCapture always returns false, so this adapter never captures anything. It only gives
     * block-entity data a fixed cost of one glass.
     */
    private static final class GameTestMaterialCostAdapter implements ProjectionBlockEntityAdapter {
        @Override
        public String id() {
            return "etg_engineering:gametest_material_cost";
        }

        @Override
        public boolean canCapture(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state,
                BlockEntity blockEntity) {
            return false;
        }

        @Override
        public Map<String, String> captureSafeData(net.minecraft.server.level.ServerLevel level,
                ProjectionVolume volume, BlockPos pos, BlockState state, BlockEntity blockEntity) {
            return Map.of();
        }

        @Override
        public boolean applyAfterPlacement(net.minecraft.server.level.ServerLevel level, BlockPos pos,
                BlockState state, ProjectionBlockEntityData data) {
            return true;
        }

        @Override
        public ProjectionMaterialBill materialCost(ProjectionBlockEntityData data) {
            return ProjectionMaterialBill.of(new ItemStack(Blocks.GLASS), 1L);
        }
    }
}
