package com.weldatra.engineering.gametest;
import java.util.function.Consumer;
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

public final class AutomationGameTests {

    public static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("automation/default"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("automation/limited_destination_preserves_unaccepted_items"),
                new DirectGameTestInstance(
                        "limited_destination_preserves_unaccepted_items",
                        testData(environment),
                        AutomationGameTests::limitedDestinationPreservesUnacceptedItems));
        event.registerTest(id("automation/sided_destination_uses_only_slots_exposed_for_face"),
                new DirectGameTestInstance(
                        "sided_destination_uses_only_slots_exposed_for_face",
                        testData(environment),
                        AutomationGameTests::sidedDestinationUsesOnlySlotsExposedForFace));
        event.registerTest(id("automation/malformed_sided_slot_list_is_sanitized"),
                new DirectGameTestInstance(
                        "malformed_sided_slot_list_is_sanitized",
                        testData(environment),
                        AutomationGameTests::malformedSidedSlotListIsSanitized));
        event.registerTest(id("automation/inventory_permissions_compose_container_and_face_rules"),
                new DirectGameTestInstance(
                        "inventory_permissions_compose_container_and_face_rules",
                        testData(environment),
                        AutomationGameTests::inventoryPermissionsComposeContainerAndFaceRules));
        event.registerTest(id("automation/sided_inventory_without_contact_face_is_inaccessible"),
                new DirectGameTestInstance(
                        "sided_inventory_without_contact_face_is_inaccessible",
                        testData(environment),
                        AutomationGameTests::sidedInventoryWithoutContactFaceIsInaccessible));
        event.registerTest(id("automation/inventory_endpoint_detects_block_entity_replacement"),
                new DirectGameTestInstance(
                        "inventory_endpoint_detects_block_entity_replacement",
                        testData(environment),
                        AutomationGameTests::inventoryEndpointDetectsBlockEntityReplacement));
        event.registerTest(id("automation/inventory_capacity_preserves_component_identity"),
                new DirectGameTestInstance(
                        "inventory_capacity_preserves_component_identity",
                        testData(environment),
                        AutomationGameTests::inventoryCapacityPreservesComponentIdentity));
        event.registerTest(id("automation/inventory_insertion_planning_is_side_effect_free"),
                new DirectGameTestInstance(
                        "inventory_insertion_planning_is_side_effect_free",
                        testData(environment),
                        AutomationGameTests::inventoryInsertionPlanningIsSideEffectFree));
        event.registerTest(id("automation/inventory_snapshot_applies_committed_local_deltas"),
                new DirectGameTestInstance(
                        "inventory_snapshot_applies_committed_local_deltas",
                        testData(environment),
                        AutomationGameTests::inventorySnapshotAppliesCommittedLocalDeltas));
        event.registerTest(id("automation/inventory_snapshot_capture_cursor_is_bounded"),
                new DirectGameTestInstance(
                        "inventory_snapshot_capture_cursor_is_bounded",
                        testData(environment),
                        AutomationGameTests::inventorySnapshotCaptureCursorIsBounded));
        event.registerTest(id("automation/inventory_insertion_commit_rejects_stale_destination"),
                new DirectGameTestInstance(
                        "inventory_insertion_commit_rejects_stale_destination",
                        testData(environment),
                        AutomationGameTests::inventoryInsertionCommitRejectsStaleDestination));
        event.registerTest(id("automation/inventory_transfer_commits_only_partial_acceptance"),
                new DirectGameTestInstance(
                        "inventory_transfer_commits_only_partial_acceptance",
                        testData(environment),
                        AutomationGameTests::inventoryTransferCommitsOnlyPartialAcceptance));
        event.registerTest(id("automation/inventory_transfer_rejects_stale_source_components"),
                new DirectGameTestInstance(
                        "inventory_transfer_rejects_stale_source_components",
                        testData(environment),
                        AutomationGameTests::inventoryTransferRejectsStaleSourceComponents));
        event.registerTest(id("automation/inventory_transfer_conserves_components_across_multiple_slots"),
                new DirectGameTestInstance(
                        "inventory_transfer_conserves_components_across_multiple_slots",
                        testData(environment),
                        AutomationGameTests::inventoryTransferConservesComponentsAcrossMultipleSlots));
        event.registerTest(id("automation/inventory_transfer_uses_only_sided_source_and_sink_slots"),
                new DirectGameTestInstance(
                        "inventory_transfer_uses_only_sided_source_and_sink_slots",
                        testData(environment),
                        AutomationGameTests::inventoryTransferUsesOnlySidedSourceAndSinkSlots));
        event.registerTest(id("automation/inventory_atomic_source_removal_and_output_batch"),
                new DirectGameTestInstance(
                        "inventory_atomic_source_removal_and_output_batch",
                        testData(environment),
                        AutomationGameTests::inventoryAtomicSourceRemovalAndOutputBatch));
        event.registerTest(id("automation/logistics_transfer_rejects_source_changed_during_planning"),
                new DirectGameTestInstance(
                        "logistics_transfer_rejects_source_changed_during_planning",
                        testData(environment),
                        AutomationGameTests::logisticsTransferRejectsSourceChangedDuringPlanning));
        event.registerTest(id("automation/matter_updater_output_rejects_external_insertion"),
                new DirectGameTestInstance(
                        "matter_updater_output_rejects_external_insertion",
                        testData(environment),
                        AutomationGameTests::matterUpdaterOutputRejectsExternalInsertion));
        event.registerTest(id("automation/matter_updater_requires_controller_identity"),
                new DirectGameTestInstance(
                        "matter_updater_requires_controller_identity",
                        testData(environment),
                        AutomationGameTests::matterUpdaterRequiresControllerIdentity));
        event.registerTest(id("automation/locked_station_blueprint_library_rejects_automation"),
                new DirectGameTestInstance(
                        "locked_station_blueprint_library_rejects_automation",
                        testData(environment),
                        AutomationGameTests::lockedStationBlueprintLibraryRejectsAutomation));
        event.registerTest(id("automation/dimension_output_uses_face_visible_slots_and_limits"),
                new DirectGameTestInstance(
                        "dimension_output_uses_face_visible_slots_and_limits",
                        testData(environment),
                        AutomationGameTests::dimensionOutputUsesFaceVisibleSlotsAndLimits));
        event.registerTest(id("automation/dimension_diagonal_output_skips_sided_but_allows_unsided"),
                new DirectGameTestInstance(
                        "dimension_diagonal_output_skips_sided_but_allows_unsided",
                        testData(environment),
                        AutomationGameTests::dimensionDiagonalOutputSkipsSidedButAllowsUnsided));
        event.registerTest(id("automation/dimension_blocked_output_batch_mutates_nothing"),
                new DirectGameTestInstance(
                        "dimension_blocked_output_batch_mutates_nothing",
                        testData(environment),
                        AutomationGameTests::dimensionBlockedOutputBatchMutatesNothing));
        event.registerTest(id("automation/dimension_blocked_generated_output_remains_uncommitted"),
                new DirectGameTestInstance(
                        "dimension_blocked_generated_output_remains_uncommitted",
                        testData(environment),
                        AutomationGameTests::dimensionBlockedGeneratedOutputRemainsUncommitted));
        event.registerTest(id("automation/dimension_partial_generated_output_spans_buffer_and_external_storage"),
                new DirectGameTestInstance(
                        "dimension_partial_generated_output_spans_buffer_and_external_storage",
                        testData(environment),
                        AutomationGameTests::dimensionPartialGeneratedOutputSpansBufferAndExternalStorage));
        event.registerTest(id("automation/dimension_updater_keeps_corner_touching_boundaries_independent"),
                new DirectGameTestInstance(
                        "dimension_updater_keeps_corner_touching_boundaries_independent",
                        testData(environment),
                        AutomationGameTests::dimensionUpdaterKeepsCornerTouchingBoundariesIndependent));
        event.registerTest(id("automation/dimension_updater_rejects_multiple_controllers_in_one_boundary"),
                new DirectGameTestInstance(
                        "dimension_updater_rejects_multiple_controllers_in_one_boundary",
                        testData(environment),
                        AutomationGameTests::dimensionUpdaterRejectsMultipleControllersInOneBoundary));
        event.registerTest(id("automation/dimension_updater_rejects_branched_boundary"),
                new DirectGameTestInstance(
                        "dimension_updater_rejects_branched_boundary",
                        testData(environment),
                        AutomationGameTests::dimensionUpdaterRejectsBranchedBoundary));
        event.registerTest(id("automation/dimension_updater_opens_controller_menu_from_every_boundary_block"),
                new DirectGameTestInstance(
                        "dimension_updater_opens_controller_menu_from_every_boundary_block",
                        testData(environment),
                        AutomationGameTests::dimensionUpdaterOpensControllerMenuFromEveryBoundaryBlock));
        event.registerTest(id("automation/processing_blueprint_round_trip_preserves_versioned_components"),
                new DirectGameTestInstance(
                        "processing_blueprint_round_trip_preserves_versioned_components",
                        testData(environment),
                        AutomationGameTests::processingBlueprintRoundTripPreservesVersionedComponents));
        event.registerTest(id("automation/processing_blueprint_resolves_current_recipe_identity"),
                new DirectGameTestInstance(
                        "processing_blueprint_resolves_current_recipe_identity",
                        testData(environment),
                        AutomationGameTests::processingBlueprintResolvesCurrentRecipeIdentity));
        event.registerTest(id("automation/processing_input_assignment_requires_exact_components"),
                new DirectGameTestInstance(
                        "processing_input_assignment_requires_exact_components",
                        testData(environment),
                        AutomationGameTests::processingInputAssignmentRequiresExactComponents));
        event.registerTest(id("automation/processing_assignment_uses_authoritative_crafting_remainders"),
                new DirectGameTestInstance(
                        "processing_assignment_uses_authoritative_crafting_remainders",
                        testData(environment),
                        AutomationGameTests::processingAssignmentUsesAuthoritativeCraftingRemainders));
        event.registerTest(id("automation/processing_dynamic_recipe_policy_is_explicit"),
                new DirectGameTestInstance(
                        "processing_dynamic_recipe_policy_is_explicit",
                        testData(environment),
                        AutomationGameTests::processingDynamicRecipePolicyIsExplicit));
        event.registerTest(id("automation/processing_legacy_migration_upgrades_only_unambiguous_records"),
                new DirectGameTestInstance(
                        "processing_legacy_migration_upgrades_only_unambiguous_records",
                        testData(environment),
                        AutomationGameTests::processingLegacyMigrationUpgradesOnlyUnambiguousRecords));
        event.registerTest(id("automation/processing_station_use_upgrades_only_safe_legacy_blueprint"),
                new DirectGameTestInstance(
                        "processing_station_use_upgrades_only_safe_legacy_blueprint",
                        testData(environment),
                        AutomationGameTests::processingStationUseUpgradesOnlySafeLegacyBlueprint));
        event.registerTest(id("automation/processing_blueprint_rejects_malformed_and_future_schema_safely"),
                new DirectGameTestInstance(
                        "processing_blueprint_rejects_malformed_and_future_schema_safely",
                        testData(environment),
                        AutomationGameTests::processingBlueprintRejectsMalformedAndFutureSchemaSafely));
        event.registerTest(id("automation/processing_blueprint_slots_separate_editing_from_saved_recipes"),
                new DirectGameTestInstance(
                        "processing_blueprint_slots_separate_editing_from_saved_recipes",
                        testData(environment),
                        AutomationGameTests::processingBlueprintSlotsSeparateEditingFromSavedRecipes));
        event.registerTest(id("automation/processing_queue_persistence_preserves_components_and_rejects_unknown_schema"),
                new DirectGameTestInstance(
                        "processing_queue_persistence_preserves_components_and_rejects_unknown_schema",
                        testData(environment),
                        AutomationGameTests::processingQueuePersistencePreservesComponentsAndRejectsUnknownSchema));
        event.registerTest(id("automation/processing_station_transaction_is_atomic"),
                new DirectGameTestInstance(
                        "processing_station_transaction_is_atomic",
                        testData(environment),
                        AutomationGameTests::processingStationTransactionIsAtomic));
        event.registerTest(id("automation/processing_station_remainder_blockage_is_atomic"),
                new DirectGameTestInstance(
                        "processing_station_remainder_blockage_is_atomic",
                        testData(environment),
                        AutomationGameTests::processingStationRemainderBlockageIsAtomic));
        event.registerTest(id("automation/processing_station_stale_input_is_atomic"),
                new DirectGameTestInstance(
                        "processing_station_stale_input_is_atomic",
                        testData(environment),
                        AutomationGameTests::processingStationStaleInputIsAtomic));
        event.registerTest(id("automation/processing_recursive_shortage_is_atomic"),
                new DirectGameTestInstance(
                        "processing_recursive_shortage_is_atomic",
                        testData(environment),
                        AutomationGameTests::processingRecursiveShortageIsAtomic));
        event.registerTest(id("automation/processing_recursive_return_blockage_is_atomic"),
                new DirectGameTestInstance(
                        "processing_recursive_return_blockage_is_atomic",
                        testData(environment),
                        AutomationGameTests::processingRecursiveReturnBlockageIsAtomic));
        event.registerTest(id("automation/processing_recursive_surplus_returns_to_contributing_source"),
                new DirectGameTestInstance(
                        "processing_recursive_surplus_returns_to_contributing_source",
                        testData(environment),
                        AutomationGameTests::processingRecursiveSurplusReturnsToContributingSource));
        event.registerTest(id("automation/processing_recursive_cycle_is_rejected"),
                new DirectGameTestInstance(
                        "processing_recursive_cycle_is_rejected",
                        testData(environment),
                        AutomationGameTests::processingRecursiveCycleIsRejected));
        event.registerTest(id("automation/comprehensive_station_accepts_hollow_shell"),
                new DirectGameTestInstance(
                        "comprehensive_station_accepts_hollow_shell",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationAcceptsHollowShell));
        event.registerTest(id("automation/comprehensive_station_accepts_arbitrary_rectangular_cuboid"),
                new DirectGameTestInstance(
                        "comprehensive_station_accepts_arbitrary_rectangular_cuboid",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationAcceptsArbitraryRectangularCuboid));
        event.registerTest(id("automation/comprehensive_station_rejects_internal_component_on_outer_wall"),
                new DirectGameTestInstance(
                        "comprehensive_station_rejects_internal_component_on_outer_wall",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationRejectsInternalComponentOnOuterWall));
        event.registerTest(id("automation/comprehensive_station_resolves_controller_from_every_outer_wall"),
                new DirectGameTestInstance(
                        "comprehensive_station_resolves_controller_from_every_outer_wall",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationResolvesControllerFromEveryOuterWall));
        event.registerTest(id("automation/comprehensive_station_reports_partial_shell_progress"),
                new DirectGameTestInstance(
                        "comprehensive_station_reports_partial_shell_progress",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationReportsPartialShellProgress));
        event.registerTest(id("automation/comprehensive_station_commits_current_recipe_atomically"),
                new DirectGameTestInstance(
                        "comprehensive_station_commits_current_recipe_atomically",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationCommitsCurrentRecipeAtomically));
        event.registerTest(id("automation/comprehensive_station_resolves_direct_double_chest_once"),
                new DirectGameTestInstance(
                        "comprehensive_station_resolves_direct_double_chest_once",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationResolvesDirectDoubleChestOnce));
        event.registerTest(id("automation/comprehensive_station_recursively_crafts_stored_dependencies"),
                new DirectGameTestInstance(
                        "comprehensive_station_recursively_crafts_stored_dependencies",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationRecursivelyCraftsStoredDependencies));
        event.registerTest(id("automation/comprehensive_station_consumes_network_input_through_attached_output_interface"),
                new DirectGameTestInstance(
                        "comprehensive_station_consumes_network_input_through_attached_output_interface",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationConsumesNetworkInputThroughAttachedOutputInterface));
        event.registerTest(id("automation/comprehensive_station_outputs_to_empty_half_of_attached_double_chest"),
                new DirectGameTestInstance(
                        "comprehensive_station_outputs_to_empty_half_of_attached_double_chest",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationOutputsToEmptyHalfOfAttachedDoubleChest));
        event.registerTest(id("automation/comprehensive_station_outputs_to_native_warehouse_through_network"),
                new DirectGameTestInstance(
                        "comprehensive_station_outputs_to_native_warehouse_through_network",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationOutputsToNativeWarehouseThroughNetwork));
        event.registerTest(id("automation/comprehensive_station_extra_processing_matrix_doubles_speed"),
                new DirectGameTestInstance(
                        "comprehensive_station_extra_processing_matrix_doubles_speed",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationExtraProcessingMatrixDoublesSpeed));
        event.registerTest(id("automation/comprehensive_station_maintain_stock_uses_component_identity"),
                new DirectGameTestInstance(
                        "comprehensive_station_maintain_stock_uses_component_identity",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationMaintainStockUsesComponentIdentity));
        event.registerTest(id("automation/comprehensive_station_maintain_stock_has_independent_hidden_clock"),
                new DirectGameTestInstance(
                        "comprehensive_station_maintain_stock_has_independent_hidden_clock",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationMaintainStockHasIndependentHiddenClock));
        event.registerTest(id("automation/comprehensive_station_topology_snapshot_is_generation_bound"),
                new DirectGameTestInstance(
                        "comprehensive_station_topology_snapshot_is_generation_bound",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationTopologySnapshotIsGenerationBound));
        event.registerTest(id("automation/comprehensive_station_identical_refresh_keeps_generation"),
                new DirectGameTestInstance(
                        "comprehensive_station_identical_refresh_keeps_generation",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationIdenticalRefreshKeepsGeneration));
        event.registerTest(id("automation/comprehensive_station_enforces_item_units_per_tick"),
                new DirectGameTestInstance(
                        "comprehensive_station_enforces_item_units_per_tick",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationEnforcesItemUnitsPerTick));
        event.registerTest(id("automation/comprehensive_station_maintain_scan_budget_resumes_cursor"),
                new DirectGameTestInstance(
                        "comprehensive_station_maintain_scan_budget_resumes_cursor",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationMaintainScanBudgetResumesCursor));
        event.registerTest(id("automation/comprehensive_station_shell_change_invalidates_immediately"),
                new DirectGameTestInstance(
                        "comprehensive_station_shell_change_invalidates_immediately",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationShellChangeInvalidatesImmediately));
        event.registerTest(id("automation/comprehensive_station_presents_every_bounded_endpoint_in_stable_pages"),
                new DirectGameTestInstance(
                        "comprehensive_station_presents_every_bounded_endpoint_in_stable_pages",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationPresentsEveryBoundedEndpointInStablePages));
        event.registerTest(id("automation/comprehensive_station_endpoint_rows_expose_provenance_and_accessibility"),
                new DirectGameTestInstance(
                        "comprehensive_station_endpoint_rows_expose_provenance_and_accessibility",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationEndpointRowsExposeProvenanceAndAccessibility));
        event.registerTest(id("automation/comprehensive_station_new_endpoint_requires_explicit_enable"),
                new DirectGameTestInstance(
                        "comprehensive_station_new_endpoint_requires_explicit_enable",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationNewEndpointRequiresExplicitEnable));
        event.registerTest(id("automation/comprehensive_station_excludes_endpoints_beyond_global_cap"),
                new DirectGameTestInstance(
                        "comprehensive_station_excludes_endpoints_beyond_global_cap",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationExcludesEndpointsBeyondGlobalCap));
        event.registerTest(id("automation/comprehensive_station_supported_scale_work_counters_are_bounded"),
                new DirectGameTestInstance(
                        "comprehensive_station_supported_scale_work_counters_are_bounded",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationSupportedScaleWorkCountersAreBounded));
        event.registerTest(id("automation/comprehensive_station_container_modes_persist_as_bounded_versioned_records"),
                new DirectGameTestInstance(
                        "comprehensive_station_container_modes_persist_as_bounded_versioned_records",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationContainerModesPersistAsBoundedVersionedRecords));
        event.registerTest(id("automation/comprehensive_station_mode_save_size_stays_bounded_after_churn"),
                new DirectGameTestInstance(
                        "comprehensive_station_mode_save_size_stays_bounded_after_churn",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationModeSaveSizeStaysBoundedAfterChurn));
        event.registerTest(id("automation/comprehensive_station_prunes_mode_only_after_loaded_missing_grace"),
                new DirectGameTestInstance(
                        "comprehensive_station_prunes_mode_only_after_loaded_missing_grace",
                        testData(environment),
                        AutomationGameTests::comprehensiveStationPrunesModeOnlyAfterLoadedMissingGrace));
        event.registerTest(id("automation/logistics_link_requires_identity_reciprocity_and_loaded_counterpart"),
                new DirectGameTestInstance(
                        "logistics_link_requires_identity_reciprocity_and_loaded_counterpart",
                        testData(environment),
                        AutomationGameTests::logisticsLinkRequiresIdentityReciprocityAndLoadedCounterpart));
        event.registerTest(id("automation/collector_prism_generates_exactly_one_etg_per_second"),
                new DirectGameTestInstance(
                        "collector_prism_generates_exactly_one_etg_per_second",
                        testData(environment),
                        AutomationGameTests::collectorPrismGeneratesExactlyOneEtgPerSecond));
        event.registerTest(id("automation/collector_prism_transfers_only_to_bound_core"),
                new DirectGameTestInstance(
                        "collector_prism_transfers_only_to_bound_core",
                        testData(environment),
                        AutomationGameTests::collectorPrismTransfersOnlyToBoundCore));
        event.registerTest(id("automation/collector_prism_pauses_blocked_link_and_resumes_when_clear"),
                new DirectGameTestInstance(
                        "collector_prism_pauses_blocked_link_and_resumes_when_clear",
                        testData(environment),
                        AutomationGameTests::collectorPrismPausesBlockedLinkAndResumesWhenClear));
        event.registerTest(id("automation/pointer_right_click_routes_past_block_status_and_binds_core"),
                new DirectGameTestInstance(
                        "pointer_right_click_routes_past_block_status_and_binds_core",
                        testData(environment),
                        AutomationGameTests::pointerRightClickRoutesPastBlockStatusAndBindsCore));
        event.registerTest(id("automation/malformed_station_rows_do_not_corrupt_inventory_or_valid_records"),
                new DirectGameTestInstance(
                        "malformed_station_rows_do_not_corrupt_inventory_or_valid_records",
                        testData(environment),
                        AutomationGameTests::malformedStationRowsDoNotCorruptInventoryOrValidRecords));
        event.registerTest(id("automation/legacy_station_round_trip_preserves_inventory_and_unverified_queue"),
                new DirectGameTestInstance(
                        "legacy_station_round_trip_preserves_inventory_and_unverified_queue",
                        testData(environment),
                        AutomationGameTests::legacyStationRoundTripPreservesInventoryAndUnverifiedQueue));
        event.registerTest(id("automation/processing_queue_persistence_is_bounded_on_read_and_write"),
                new DirectGameTestInstance(
                        "processing_queue_persistence_is_bounded_on_read_and_write",
                        testData(environment),
                        AutomationGameTests::processingQueuePersistenceIsBoundedOnReadAndWrite));
        event.registerTest(id("automation/station_queue_runtime_capacity_matches_persistence"),
                new DirectGameTestInstance(
                        "station_queue_runtime_capacity_matches_persistence",
                        testData(environment),
                        AutomationGameTests::stationQueueRuntimeCapacityMatchesPersistence));
        event.registerTest(id("automation/inventory_publication_fault_rolls_back_atomic_commit"),
                new DirectGameTestInstance(
                        "inventory_publication_fault_rolls_back_atomic_commit",
                        testData(environment),
                        AutomationGameTests::inventoryPublicationFaultRollsBackAtomicCommit));
    }

    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("automation/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Automation GameTest");
        }
    }
}
