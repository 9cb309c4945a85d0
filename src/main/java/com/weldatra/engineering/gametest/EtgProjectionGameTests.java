package com.weldatra.engineering.gametest;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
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
}
