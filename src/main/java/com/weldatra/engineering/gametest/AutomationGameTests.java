/*
 * Registers and implements game tests for the automation layer: planned and committed inventory
 * transactions, Dimension Updater output, processing blueprint intents and migration,
 * Comprehensive Station structure and production, logistics links, and Collector Prism transfer.
 * register creates one shared environment and wraps each private static test method in a
 * DirectGameTestInstance, whose run passes the GameTestHelper straight to that method. Fixtures
 * are either in-memory containers, such as TrackingContainer, which counts reads and writes, or
 * blocks placed at helper-relative positions. Block entities are advanced by calling their static
 * tick methods directly, so tick counts are exact. Each test either throws through orElseThrow or
 * ends by calling helper.succeed or helper.fail once. Shared helpers at the bottom place station
 * shells, pick positions outside a station and build legacy blueprint tags.
 */
package com.weldatra.engineering.gametest;
import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.automation.DimensionUpdaterOutputTransfer;
import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.etg.CollectorCoreLinkRules;
import com.weldatra.engineering.item.PointerItem;
import com.weldatra.engineering.item.ProcessingBlueprintInputAssignment;
import com.weldatra.engineering.item.ProcessingBlueprintIntentResolver;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.logistics.LogisticsLinkIdentity;
import com.weldatra.engineering.logistics.LogisticsNetworkAccess;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.machine.ComprehensiveStationProductionTransaction;
import com.weldatra.engineering.machine.ComprehensiveStationQueueCodec;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.ComprehensiveStationTopologySnapshot;
import com.weldatra.engineering.machine.ComprehensiveStationWorkCounters;
import com.weldatra.engineering.machine.DimensionUpdaterStructure;
import com.weldatra.engineering.machine.MatterUpdaterStructure;
import com.weldatra.engineering.menu.DimensionUpdaterMenu;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.LogisticsStorageStructure;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageKey;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * The class has only static members. The test methods stay private and are reached only through
 * the method references handed to register, so a new test needs both a method and a registration
 * block.
 */
public final class AutomationGameTests {

    /**
     * Called with the registration event. The environment is registered first because every test's
     * TestData refers to its holder. The name string given to DirectGameTestInstance becomes the
     * test-function key "automation/<name>" inside its constructor, while the event id is built
     * separately here. When a test is added or renamed, the string literal and the id suffix must
     * be kept identical by hand.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf definition built with no parts. This one holder is shared by every registration
        // below through testData.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("automation/default"), new TestEnvironmentDefinition.AllOf());
        // First group: single-container insertion and permission checks on
        // AutomationInventoryAccess and AutomationInventoryTransaction, run against in-memory
        // containers rather than placed blocks.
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
        // Planning, snapshot and commit tests. They check that planning writes nothing, that
        // snapshots replace live reads, and that a commit refuses a plan whose inputs changed
        // since planning.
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
        // The logistics stale-source test comes next, then the Matter Updater tests, which place
        // real block entities.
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
        // Dimension Updater output and structure tests. The first three run on in-memory
        // containers; the rest place core and frame blocks.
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
        // Processing blueprint tests: schema round trip, resolution against the live recipe set,
        // input assignment, legacy migration, queue persistence and atomic station production.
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
        // Comprehensive Station tests: shell validation, production timing, endpoint discovery and
        // persistence bounds. Most place a full station at relative (8, 2, 8) facing north.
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
        // Logistics link identity, Collector Prism timing and binding, Pointer routing, and
        // station save-data robustness tests.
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

    /**
     * Adapts a Consumer<GameTestHelper> to FunctionGameTestInstance. run hands the helper to the
     * consumer, so the consumer alone decides the outcome by calling succeed or fail, or by
     * throwing.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            // The key uses the same namespace as id() and the path "automation/" plus the bare
            // name. It mirrors the id passed to registerTest only when the two strings agree.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("automation/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // The consumer runs to completion inside this call. The tests in this class advance
            // block entities with direct tick calls instead of waiting for later game ticks.
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // A fixed label for the instance type, shared by every test registered here.
            return Component.literal("ETG Automation GameTest");
        }
    }

    /**
     * A SimpleContainer whose stack limit is 1 for any item, used to make a destination accept
     * only part of an offered stack.
     */
    private static final class LimitedStackContainer extends SimpleContainer {
        private LimitedStackContainer(int size) {
            super(size);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Returning 1 whatever the stack means a 64-stone offer can place only one item per
            // slot.
            return 1;
        }
    }

    /**
     * Offers 64 stone to a single slot capped at 1. Planning should accept 1 and keep 64 - 1 = 63
     * as remainder. Committing that plan should still report COMMITTED, because partial acceptance
     * counts as success, not as a blocked result.
     */
    private static void limitedDestinationPreservesUnacceptedItems(GameTestHelper helper) {
        SimpleContainer destination = new LimitedStackContainer(1);
        // Direction.UP is supplied, but the container is not a WorldlyContainer, so the face plays
        // no part in which slots are used.
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        // planInsertion only describes the outcome. The slot is written by commitInsertion below,
        // which receives the same endpoint list the plan was made against.
        AutomationInventoryTransaction.InsertionPlan plan =
                AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE, 64));
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitInsertion(plan, List.of(endpoint));

        ItemStack inserted = destination.getItem(0);
        // Both the status and the slot are checked, so a COMMITTED result with wrong slot contents
        // still fails here.
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !inserted.is(Blocks.STONE.asItem()) || inserted.getCount() != 1) {
            helper.fail("Limited destination did not contain exactly one inserted stone");
            return;
        }
        // The remainder comes from the plan, not the commit result, so this checks that planning
        // alone sized the unaccepted part correctly.
        ItemStack remaining = plan.remainder();
        if (!remaining.is(Blocks.STONE.asItem()) || remaining.getCount() != 63) {
            helper.fail("Limited destination did not preserve the sixty-three unaccepted stones");
            return;
        }
        helper.succeed();
    }

    /**
     * Each PermissionRestrictedContainer turns off one of four rules: container insert, face
     * insert, container extract, face extract. Any single false flag must make the matching access
     * check false, so container rules and face rules combine with AND. The endpoint overloads at
     * the end add the endpoint mode as a further rule on top of a fully permissive container.
     */
    private static void inventoryPermissionsComposeContainerAndFaceRules(GameTestHelper helper) {
        ItemStack stone = new ItemStack(Blocks.STONE);
        Container destination = new SimpleContainer(1);
        // Constructor flags are, in order: container insert, face insert, container extract, face
        // extract. Each of these four containers has exactly one false flag.
        PermissionRestrictedContainer containerInsertDenied =
                new PermissionRestrictedContainer(false, true, true, true);
        PermissionRestrictedContainer faceInsertDenied =
                new PermissionRestrictedContainer(true, false, true, true);
        PermissionRestrictedContainer containerExtractDenied =
                new PermissionRestrictedContainer(true, true, false, true);
        PermissionRestrictedContainer faceExtractDenied =
                new PermissionRestrictedContainer(true, true, true, false);
        PermissionRestrictedContainer fullyAllowed =
                new PermissionRestrictedContainer(true, true, true, true);
        // INPUT and OUTPUT endpoints over the same fully permissive container, so only the mode
        // can differ in the checks below.
        AutomationInventoryEndpoint.Resolved inputOnly = new AutomationInventoryEndpoint.Resolved(
                fullyAllowed,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        AutomationInventoryEndpoint.Resolved outputOnly = new AutomationInventoryEndpoint.Resolved(
                fullyAllowed,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        // All four calls pass Direction.UP so face rules are consulted. canExtract also takes a
        // destination container, which Container.canTakeItem receives as its target argument.
        if (AutomationInventoryAccess.canInsert(containerInsertDenied, 0, stone, Direction.UP)
                || AutomationInventoryAccess.canInsert(faceInsertDenied, 0, stone, Direction.UP)
                || AutomationInventoryAccess.canExtract(containerExtractDenied, destination, 0, stone, Direction.UP)
                || AutomationInventoryAccess.canExtract(faceExtractDenied, destination, 0, stone, Direction.UP)) {
            helper.fail("Automation permission composition accepted a rejected container or face rule");
            return;
        }
        // The all-true container must pass both checks. This shows the failures above come from
        // the single false flag and not from the slot or the item.
        if (!AutomationInventoryAccess.canInsert(fullyAllowed, 0, stone, Direction.UP)
                || !AutomationInventoryAccess.canExtract(fullyAllowed, destination, 0, stone, Direction.UP)) {
            helper.fail("Automation permission composition rejected fully allowed access");
            return;
        }
        // The endpoint overloads take no face argument. The expected results fix what the modes
        // mean: INPUT allows extraction but not insertion, and OUTPUT allows insertion but not
        // extraction.
        if (AutomationInventoryAccess.canInsert(inputOnly, 0, stone)
                || !AutomationInventoryAccess.canExtract(inputOnly, destination, 0, stone)
                || !AutomationInventoryAccess.canInsert(outputOnly, 0, stone)
                || AutomationInventoryAccess.canExtract(outputOnly, destination, 0, stone)) {
            helper.fail("Automation endpoint mode did not compose with slot and container permissions");
            return;
        }
        helper.succeed();
    }

    /**
     * A null face means the inventory has no physical contact face. For a WorldlyContainer nothing
     * may then be visible or movable. For a plain container, a null face still exposes every slot,
     * here {0} for its single slot.
     */
    private static void sidedInventoryWithoutContactFaceIsInaccessible(GameTestHelper helper) {
        PermissionRestrictedContainer sided = new PermissionRestrictedContainer(true, true, true, true);
        SimpleContainer unsided = new SimpleContainer(1);
        ItemStack stone = new ItemStack(Blocks.STONE);
        // visibleSlots, canInsert and canExtract each get null as the face. The sided container
        // must yield an empty array and false for both moves.
        if (AutomationInventoryAccess.visibleSlots(sided, null).length != 0
                || AutomationInventoryAccess.canInsert(sided, 0, stone, null)
                || AutomationInventoryAccess.canExtract(sided, unsided, 0, stone, null)) {
            helper.fail("Sided automation endpoint invented access without a physical contact face");
            return;
        }
        // The roles swap in the canExtract call: the unsided container is the source and the sided
        // one is only the extraction target. The expected true result shows the target's face
        // rules do not block extraction.
        if (!Arrays.equals(AutomationInventoryAccess.visibleSlots(unsided, null), new int[] { 0 })
                || !AutomationInventoryAccess.canInsert(unsided, 0, stone, null)
                || !AutomationInventoryAccess.canExtract(unsided, sided, 0, stone, null)) {
            helper.fail("Unsided automation endpoint unexpectedly required a physical contact face");
            return;
        }
        helper.succeed();
    }

    /**
     * Captures an endpoint for a chest, then replaces the chest with a new one at the same
     * position. resolve must succeed on the first chest and return empty after the swap, so the
     * endpoint is tied to the captured block entity, not only to its position.
     */
    private static void inventoryEndpointDetectsBlockEntityReplacement(GameTestHelper helper) {
        BlockPos relativePos = new BlockPos(1, 1, 1);
        BlockPos worldPos = helper.absolutePos(relativePos);
        helper.setBlock(relativePos, Blocks.CHEST);
        // capture needs a block entity with an inventory at worldPos. orElseThrow turns a missing
        // one into an error that ends the test.
        AutomationInventoryEndpoint endpoint = AutomationInventoryEndpoint.capture(
                helper.getLevel(),
                worldPos,
                Direction.UP,
                AutomationInventoryEndpoint.Provenance.DIRECT_ADJACENCY,
                AutomationInventoryEndpoint.Mode.BOTH
        ).orElseThrow();
        // A fresh capture must resolve, or the later empty result would prove nothing.
        if (endpoint.resolve(helper.getLevel()).isEmpty()) {
            helper.fail("Freshly captured inventory endpoint did not resolve");
            return;
        }
        // Air first removes the old chest and its block entity. Placing a chest again creates a
        // fresh block entity at the same position.
        helper.setBlock(relativePos, Blocks.AIR);
        helper.setBlock(relativePos, Blocks.CHEST);
        if (endpoint.resolve(helper.getLevel()).isPresent()) {
            helper.fail("Inventory endpoint accepted a replacement block entity at the same position");
            return;
        }
        helper.succeed();
    }

    /**
     * The expected values show the second argument acts as the stack already in the slot and the
     * third as the stack being offered. A matching stack may add 64 - 10 = 54. A stack whose
     * custom name differs gets 0, even though both are stone.
     */
    private static void inventoryCapacityPreservesComponentIdentity(GameTestHelper helper) {
        SimpleContainer destination = new SimpleContainer(1);
        ItemStack existing = new ItemStack(Blocks.STONE, 10);
        existing.set(DataComponents.CUSTOM_NAME, Component.literal("existing"));
        ItemStack different = new ItemStack(Blocks.STONE, 4);
        different.set(DataComponents.CUSTOM_NAME, Component.literal("different"));
        // copyWithCount keeps the data components, so matching differs from existing only in
        // count.
        ItemStack matching = existing.copyWithCount(4);

        if (AutomationInventoryAccess.insertionCapacity(destination, existing, different) != 0) {
            helper.fail("Automation capacity merged equal items with different data components");
            return;
        }
        if (AutomationInventoryAccess.insertionCapacity(destination, existing, matching) != 54) {
            helper.fail("Automation capacity rejected equal component-bearing stacks");
            return;
        }
        helper.succeed();
    }

    /**
     * Slot 0 holds 63 stone and slot 1 is empty, so offering 2 splits into 1 for slot 0 (63 to 64)
     * and 1 for slot 1. That gives two deltas and no remainder. The counters and slot copies then
     * show that planning read the container but never wrote to it or marked it changed.
     */
    private static void inventoryInsertionPlanningIsSideEffectFree(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(2);
        destination.setItem(0, new ItemStack(Blocks.STONE, 63));
        // Cleared after setup so the setItem above does not count as a planning mutation.
        destination.resetMutationCounts();
        // Copies taken before planning. ItemStack.matches compares item, count and components, so
        // any change made by the planner shows up.
        ItemStack beforeFirst = destination.getItem(0).copy();
        ItemStack beforeSecond = destination.getItem(1).copy();
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );

        AutomationInventoryTransaction.InsertionPlan plan =
                AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE, 2));
        // acceptedCount 2 and an empty remainder mean the whole offer fits. deltas().size() 2
        // means one entry per touched slot.
        if (plan.acceptedCount() != 2 || !plan.remainder().isEmpty() || plan.deltas().size() != 2) {
            helper.fail("Insertion planner did not describe the exact two-slot acceptance");
            return;
        }
        if (destination.setItemCount() != 0 || destination.changedCount() != 0
                || !ItemStack.matches(beforeFirst, destination.getItem(0))
                || !ItemStack.matches(beforeSecond, destination.getItem(1))) {
            helper.fail("Insertion planning mutated inventory or dirty state");
            return;
        }
        // The after stack of the first delta is grown by 20, and the delta is then read again. The
        // test expects the second read to still show 64, so a caller changing a returned stack
        // cannot alter the plan.
        ItemStack leakedAfter = plan.deltas().getFirst().after();
        leakedAfter.grow(20);
        if (plan.deltas().getFirst().after().getCount() != 64) {
            helper.fail("Insertion plan leaked a mutable ItemStack snapshot");
            return;
        }
        helper.succeed();
    }

    /**
     * Planning against a snapshot must read the container only during capture. After the first
     * stone is committed, applyCommittedInsertions folds that commit into the snapshot. The second
     * plan then sees the slot as 1 stone without reading it: before 1, after 2.
     */
    private static void inventorySnapshotAppliesCommittedLocalDeltas(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        List<AutomationInventoryEndpoint.Resolved> endpoints = List.of(endpoint);
        AutomationInventorySnapshot snapshot = AutomationInventorySnapshot.capture(endpoints);
        // One slot means one read: capture must not reread a slot it already holds.
        if (destination.getItemCount() != 1) {
            helper.fail("Inventory snapshot did not capture each destination slot exactly once");
            return;
        }

        AutomationInventoryTransaction.BatchInsertionPlan first =
                AutomationInventoryTransaction.planInsertions(endpoints, List.of(new ItemStack(Blocks.STONE)), snapshot);
        AutomationInventoryTransaction.CommitResult firstCommit =
                AutomationInventoryTransaction.commitInsertions(first, endpoints);
        if (firstCommit.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            helper.fail("First snapshot-backed insertion did not commit");
            return;
        }
        // This call lets the second plan see the first stone, since the check below requires
        // planning to make zero container reads.
        snapshot.applyCommittedInsertions(first, endpoints);
        // Reads are reset here so the count below covers only the second planning call.
        destination.resetReadCount();

        AutomationInventoryTransaction.BatchInsertionPlan second =
                AutomationInventoryTransaction.planInsertions(endpoints, List.of(new ItemStack(Blocks.STONE)), snapshot);
        // The second plan must be complete, with one delta whose before count is 1 and after count
        // is 2. A before count of 0 would mean the snapshot missed the first commit.
        if (destination.getItemCount() != 0 || !second.complete() || second.deltas().size() != 1
                || second.deltas().get(0).before().getCount() != 1
                || second.deltas().get(0).after().getCount() != 2) {
            helper.fail("Later planning reread live inventory or ignored the committed local delta: reads="
                    + destination.getItemCount() + ", deltas=" + second.deltas().size());
            return;
        }
        helper.succeed();
    }

    /**
     * A 300-slot container is captured with a budget of 128 slots per call: 128, then 128, then
     * 300 - 256 = 44, after which complete() is true. The container's read counter must also be
     * 300, so each slot is read once across the three calls.
     */
    private static void inventorySnapshotCaptureCursorIsBounded(GameTestHelper helper) {
        TrackingContainer container = new TrackingContainer(300);
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                container,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.BOTH
        );
        AutomationInventorySnapshot.CaptureCursor cursor =
                AutomationInventorySnapshot.beginCapture(List.of(endpoint));
        // Each capture call returns how many slots it read in that call.
        int first = cursor.capture(128);
        int second = cursor.capture(128);
        int third = cursor.capture(128);
        // snapshot() is taken after the third call, when the cursor reports complete.
        AutomationInventorySnapshot snapshot = cursor.snapshot();
        // totalSlots and capturedSlots must both be 300: the cursor knew the full size and the
        // snapshot holds every slot.
        if (first != 128 || second != 128 || third != 44 || !cursor.complete()
                || cursor.totalSlots() != 300 || snapshot.capturedSlots() != 300 || container.getItemCount() != 300) {
            helper.fail("Inventory snapshot cursor did not honor or resume its slot budget: "
                    + first + ", " + second + ", " + third
                    + ", complete=" + cursor.complete()
                    + ", total=" + cursor.totalSlots()
                    + ", reads=" + container.getItemCount());
            return;
        }
        helper.succeed();
    }

    /**
     * The plan is made while slot 0 holds 63 stone; slot 0 is then replaced by dirt. The commit
     * must notice that slot 0 no longer matches the plan, return STALE and write nothing. Both
     * slots must stay exactly as they were just before the commit.
     */
    private static void inventoryInsertionCommitRejectsStaleDestination(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(2);
        destination.setItem(0, new ItemStack(Blocks.STONE, 63));
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        AutomationInventoryTransaction.InsertionPlan plan =
                AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE, 2));

        // The replacement differs from what the plan saw in both item and count.
        destination.setItem(0, new ItemStack(Blocks.DIRT));
        // Reset after the dirt write so only writes made by the commit are counted.
        destination.resetMutationCounts();
        ItemStack staleFirst = destination.getItem(0).copy();
        ItemStack untouchedSecond = destination.getItem(1).copy();
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitInsertion(plan, List.of(endpoint));

        // STALE, not BLOCKED: slot 1 still has room, so only the changed slot 0 can explain the
        // refusal.
        if (result.status() != AutomationInventoryTransaction.CommitStatus.STALE) {
            helper.fail("Changed destination did not return a stale transaction result");
            return;
        }
        if (destination.setItemCount() != 0 || destination.changedCount() != 0
                || !ItemStack.matches(staleFirst, destination.getItem(0))
                || !ItemStack.matches(untouchedSecond, destination.getItem(1))) {
            helper.fail("Stale insertion commit mutated a destination slot or dirty state");
            return;
        }
        helper.succeed();
    }

    /**
     * The destination is capped at 1 (TrackingContainer(1, 1)). A 64-stone transfer plan accepts 1
     * and leaves 63, and the commit moves 1. The final counts confirm conservation: 63 in the
     * source plus 1 in the destination is 64.
     */
    private static void inventoryTransferCommitsOnlyPartialAcceptance(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        TrackingContainer destination = new TrackingContainer(1, 1);
        source.setItem(0, new ItemStack(Blocks.STONE, 64));
        // The source is INPUT and the destination OUTPUT, matching the extract and insert roles
        // fixed by inventoryPermissionsComposeContainerAndFaceRules.
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );

        // Arguments are the source endpoint, the source slot, the destination endpoints and the
        // count to move.
        AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                sourceEndpoint,
                0,
                List.of(destinationEndpoint),
                64
        );
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitTransfer(plan, sourceEndpoint, List.of(destinationEndpoint));

        // acceptedCount and remainder describe the plan; movedCount describes what the commit did.
        // Both must agree on 1.
        if (plan.acceptedCount() != 1 || plan.remainder().getCount() != 63
                || result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 1) {
            helper.fail("Partial transfer did not plan and commit exactly one accepted item");
            return;
        }
        if (!source.getItem(0).is(Blocks.STONE.asItem()) || source.getItem(0).getCount() != 63
                || !destination.getItem(0).is(Blocks.STONE.asItem()) || destination.getItem(0).getCount() != 1
                || source.getItem(0).getCount() + destination.getItem(0).getCount() != 64) {
            helper.fail("Partial transfer did not conserve source and destination item counts");
            return;
        }
        helper.succeed();
    }

    /**
     * The plan covers 8 stone named "planned". The source is then swapped for 8 stone named
     * "changed": same item and count, different component. The commit must still treat the source
     * as stale, keep the changed stack in place and write nothing to either container.
     */
    private static void inventoryTransferRejectsStaleSourceComponents(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        TrackingContainer destination = new TrackingContainer(1);
        ItemStack plannedSource = new ItemStack(Blocks.STONE, 8);
        plannedSource.set(DataComponents.CUSTOM_NAME, Component.literal("planned"));
        source.setItem(0, plannedSource);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                sourceEndpoint,
                0,
                List.of(destinationEndpoint),
                8
        );

        // copy() keeps the count and only the name is then changed, so the data component is the
        // only difference from the planned stack.
        ItemStack changedSource = plannedSource.copy();
        changedSource.set(DataComponents.CUSTOM_NAME, Component.literal("changed"));
        source.setItem(0, changedSource);
        // Both containers' counters are cleared after the swap so only the commit's writes are
        // measured.
        source.resetMutationCounts();
        destination.resetMutationCounts();
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitTransfer(plan, sourceEndpoint, List.of(destinationEndpoint));

        if (result.status() != AutomationInventoryTransaction.CommitStatus.STALE
                || !ItemStack.matches(changedSource, source.getItem(0))
                || !destination.getItem(0).isEmpty() || source.setItemCount() != 0 || source.changedCount() != 0
                || destination.setItemCount() != 0 || destination.changedCount() != 0) {
            helper.fail("Stale source component change was not rejected without mutation");
            return;
        }
        helper.succeed();
    }

    /**
     * Destinations in order: first holds 62 of the same named stone (room for 2); mismatched holds
     * 60 with another name (no merge); second holds 63 (room for 1); third is empty but capped at
     * 3. Moving 6 should give 2 to first, skip mismatched, give 1 to second and 3 to third,
     * leaving 10 - 6 = 4 in the source.
     */
    private static void inventoryTransferConservesComponentsAcrossMultipleSlots(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        TrackingContainer first = new TrackingContainer(1);
        TrackingContainer mismatched = new TrackingContainer(1);
        TrackingContainer second = new TrackingContainer(1);
        // The cap of 3 on the last destination makes the six units end exactly at its limit.
        TrackingContainer third = new TrackingContainer(1, 3);
        ItemStack componentStack = new ItemStack(Blocks.STONE, 10);
        componentStack.set(DataComponents.CUSTOM_NAME, Component.literal("component-a"));
        ItemStack mismatchStack = new ItemStack(Blocks.STONE, 60);
        mismatchStack.set(DataComponents.CUSTOM_NAME, Component.literal("component-b"));
        source.setItem(0, componentStack);
        first.setItem(0, componentStack.copyWithCount(62));
        mismatched.setItem(0, mismatchStack);
        second.setItem(0, componentStack.copyWithCount(63));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        List<AutomationInventoryEndpoint.Resolved> destinations = List.of(
                new AutomationInventoryEndpoint.Resolved(
                        first,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ),
                new AutomationInventoryEndpoint.Resolved(
                        mismatched,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ),
                new AutomationInventoryEndpoint.Resolved(
                        second,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ),
                new AutomationInventoryEndpoint.Resolved(
                        third,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                )
        );
        // Six is exactly the room available in matching destinations: 2 + 1 + 3.
        AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                sourceEndpoint,
                0,
                destinations,
                6
        );

        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitTransfer(plan, sourceEndpoint, destinations);
        // movedCount 6 and each destination's count are checked. mismatched must still match its
        // 60-stone stack exactly.
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 6
                || source.getItem(0).getCount() != 4
                || first.getItem(0).getCount() != 64
                || second.getItem(0).getCount() != 64
                || third.getItem(0).getCount() != 3
                || !ItemStack.matches(mismatchStack, mismatched.getItem(0))) {
            helper.fail("Multi-slot transfer did not preserve exact component-bearing counts");
            return;
        }
        // Each destination that received items must hold the same item and components as the
        // source stack. isSameItemSameComponents ignores count, so only identity is compared here.
        for (ItemStack moved : List.of(first.getItem(0), second.getItem(0), third.getItem(0))) {
            if (!ItemStack.isSameItemSameComponents(componentStack, moved)) {
                helper.fail("Multi-slot transfer changed a moved stack's component identity");
                return;
            }
        }
        // Before the move: 10 + 62 + 63 + 0 = 135. After: 4 + 64 + 64 + 3 = 135. The mismatched
        // container is left out of both sums because it must not change at all.
        int conserved = source.getItem(0).getCount()
                + first.getItem(0).getCount()
                + second.getItem(0).getCount()
                + third.getItem(0).getCount();
        if (conserved != 135) {
            helper.fail("Multi-slot transfer violated exact item conservation");
            return;
        }
        helper.succeed();
    }

    // Two-slot container that exposes only slot 1, and only through the top face.
    private static final class TrackingFaceContainer extends TrackingContainer implements WorldlyContainer {
        /**
         * Default stack cap of 64, so only the face restriction limits insertion.
         */
        private TrackingFaceContainer() {
            this(64);
        }

        /**
         * The cap is passed to TrackingContainer, which applies the smaller of it and the item's
         * own limit.
         */
        private TrackingFaceContainer(int maxStackSize) {
            super(2, maxStackSize);
        }

        @Override
        public int[] getSlotsForFace(Direction direction) {
            // Returns a new array on each call, empty for every face except UP.
            return direction == Direction.UP ? new int[] {1} : new int[0];
        }

        /**
         * Both face checks return true, so only the visible slot list restricts access.
         */
        @Override
        public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
            return true;
        }

        @Override
        public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
            return true;
        }
    }

    // Replaces the source stack the first time it is read after arming, simulating a stale plan.
    private static final class SourceChangingDestination extends TrackingContainer {
        /**
         * The container whose slot 0 is replaced. It is held so the swap can be made from inside a
         * read of this destination.
         */
        private final Container source;
        /**
         * Set by arm() and cleared by the first read after it.
         */
        private boolean armed;

        private SourceChangingDestination(Container source) {
            super(1);
            this.source = source;
        }

        private void arm() {
            armed = true;
        }

        /**
         * armed is cleared before the source is touched, so later reads, including any made during
         * the swap, return normally.
         */
        @Override
        public ItemStack getItem(int slot) {
            if (armed) {
                armed = false;
                // Eight dirt replace eight stone, so only the item, not the count, shows that the
                // source changed.
                source.setItem(0, new ItemStack(Blocks.DIRT, 8));
            }
            return super.getItem(slot);
        }
    }

    /**
     * Both containers expose only slot 1 through UP. Source slot 0 holds dirt but is hidden, so a
     * transfer from it must end BLOCKED, with no write or change mark on either side. A transfer
     * from visible slot 1 must then empty that slot and fill the destination's only exposed slot,
     * leaving destination slot 0 empty.
     */
    private static void inventoryTransferUsesOnlySidedSourceAndSinkSlots(GameTestHelper helper) {
        TrackingFaceContainer source = new TrackingFaceContainer();
        TrackingFaceContainer destination = new TrackingFaceContainer();
        source.setItem(0, new ItemStack(Blocks.DIRT));
        source.setItem(1, new ItemStack(Blocks.STONE));
        // Counters cleared after setup so the hidden-slot check measures only the transfer.
        source.resetMutationCounts();
        destination.resetMutationCounts();
        AutomationInventoryEndpoint.Resolved sourceEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        source, Direction.UP, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, Direction.UP, AutomationInventoryEndpoint.Mode.OUTPUT);
        // The plan names slot 0, which the UP face does not expose.
        AutomationInventoryTransaction.TransferPlan hiddenPlan =
                AutomationInventoryTransaction.planTransfer(
                        sourceEndpoint, 0, List.of(destinationEndpoint), 1);
        AutomationInventoryTransaction.CommitResult hiddenResult =
                AutomationInventoryTransaction.commitTransfer(hiddenPlan, sourceEndpoint, List.of(destinationEndpoint));
        // BLOCKED rather than STALE: nothing changed since planning, but the slot was never
        // reachable through UP.
        if (hiddenResult.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || source.setItemCount() != 0 || source.changedCount() != 0
                || destination.setItemCount() != 0 || destination.changedCount() != 0) {
            helper.fail("Hidden sided source slot did not fail closed without mutation");
            return;
        }
        // Slot 1 is the one slot the UP face exposes on both containers.
        AutomationInventoryTransaction.TransferPlan visiblePlan =
                AutomationInventoryTransaction.planTransfer(
                        sourceEndpoint, 1, List.of(destinationEndpoint), 1);
        AutomationInventoryTransaction.CommitResult visibleResult =
                AutomationInventoryTransaction.commitTransfer(visiblePlan, sourceEndpoint, List.of(destinationEndpoint));
        if (visibleResult.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(1).isEmpty()
                || !destination.getItem(0).isEmpty()
                || !destination.getItem(1).is(Blocks.STONE.asItem())) {
            helper.fail("Sided transfer did not use the exposed source and sink slots");
            return;
        }
        helper.succeed();
    }

    /**
     * A batch insertion plan for 2 dirt is combined with the removal of 1 stone from the source.
     * Against a destination capped at 1 the batch cannot fit, so commitAtomic must return BLOCKED
     * and leave the source at 4. With an open destination the same removal commits: source 4 - 1 =
     * 3, output 2 dirt.
     */
    private static void inventoryAtomicSourceRemovalAndOutputBatch(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.STONE, 4));
        TrackingContainer destination = new TrackingContainer(1, 1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        // Planning 2 dirt into one slot capped at 1 leaves part of the batch unplaced.
        AutomationInventoryTransaction.BatchInsertionPlan blockedPlan =
                AutomationInventoryTransaction.planInsertions(
                        List.of(destinationEndpoint), List.of(new ItemStack(Blocks.DIRT, 2)));
        // The arguments include the source endpoint, slot 0, the stack seen in slot 0 when the
        // removal is built, the count to remove and the source container. The count of 1 is
        // confirmed by the 4 - 1 = 3 check below.
        AutomationInventoryTransaction.SourceRemoval removal =
                new AutomationInventoryTransaction.SourceRemoval(
                        0, sourceEndpoint, 0, source.getItem(0), 1, source);
        // The plan, its destinations, the removals and the source endpoints are committed together
        // as one unit.
        AutomationInventoryTransaction.CommitResult blocked =
                AutomationInventoryTransaction.commitAtomic(
                        blockedPlan, List.of(destinationEndpoint),
                        List.of(removal), List.of(sourceEndpoint));
        // The source must still hold 4 and the destination must stay empty, so the removal did not
        // run even partly.
        if (blocked.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || source.getItem(0).getCount() != 4
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Blocked atomic production output consumed or mutated the source");
            return;
        }
        // A fresh uncapped destination. The same removal object is reused, which works only
        // because the blocked commit left the source slot unchanged.
        TrackingContainer openDestination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved openEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        openDestination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.BatchInsertionPlan readyPlan =
                AutomationInventoryTransaction.planInsertions(
                        List.of(openEndpoint), List.of(new ItemStack(Blocks.DIRT, 2)));
        AutomationInventoryTransaction.CommitResult committed =
                AutomationInventoryTransaction.commitAtomic(
                        readyPlan, List.of(openEndpoint),
                        List.of(removal), List.of(sourceEndpoint));
        // Both sides of the batch are checked: 3 stone left and 2 dirt in the open destination.
        if (committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(0).is(Blocks.STONE.asItem())
                || source.getItem(0).getCount() != 3
                || !openDestination.getItem(0).is(Blocks.DIRT.asItem())
                || openDestination.getItem(0).getCount() != 2) {
            helper.fail("Ready atomic production batch did not conserve source and output counts");
            return;
        }
        helper.succeed();
    }

    /**
     * The fifth argument of commitAtomic is a hook that the commit calls; here it throws. The
     * result must be ROLLED_BACK with the source back at 4 stone and the destination empty, so
     * both the removal and the insertion are undone. The counter shows the hook ran exactly once.
     */
    private static void inventoryPublicationFaultRollsBackAtomicCommit(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.STONE, 4));
        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.BatchInsertionPlan plan =
                AutomationInventoryTransaction.planInsertions(
                        List.of(destinationEndpoint), List.of(new ItemStack(Blocks.DIRT, 2)));
        AutomationInventoryTransaction.SourceRemoval removal =
                new AutomationInventoryTransaction.SourceRemoval(
                        0, sourceEndpoint, 0, source.getItem(0), 1, source);
        // A one-element array lets the lambda change a captured value, since locals captured by a
        // lambda must be effectively final.
        int[] publicationAttempts = {0};
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitAtomic(
                        plan, List.of(destinationEndpoint), List.of(removal), List.of(sourceEndpoint),
                        () -> {
                            publicationAttempts[0]++;
                            throw new IllegalStateException("injected publication fault");
                        });
        // ROLLED_BACK is expected even though plan and source were both valid; the only failure is
        // the throwing hook.
        if (result.status() != AutomationInventoryTransaction.CommitStatus.ROLLED_BACK
                || publicationAttempts[0] != 1
                || source.getItem(0).getCount() != 4
                || !source.getItem(0).is(Blocks.STONE.asItem())
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Publication fault left a partial inventory transaction");
            return;
        }
        helper.succeed();
    }

    /**
     * transferResolved reads the destination while planning, and the armed destination replaces
     * the source's 8 stone with 8 dirt during that read. The transfer must report 0 moved, leave
     * the dirt in the source and leave the destination empty. It must not commit the stone it saw
     * before the swap.
     */
    private static void logisticsTransferRejectsSourceChangedDuringPlanning(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.STONE, 8));
        SourceChangingDestination destination = new SourceChangingDestination(source);
        // Armed just before the call, so the first read of the destination, made inside
        // transferResolved, triggers the swap.
        destination.arm();
        // Targets take a container, a face and a position. Both faces are null and the positions
        // differ by one block.
        int moved = LogisticsNetworkAccess.transferResolved(
                List.of(new LogisticsNetworkAccess.Target(source, null, BlockPos.ZERO)),
                List.of(new LogisticsNetworkAccess.Target(destination, null, BlockPos.ZERO.above())),
                8);
        // moved must be 0, and the source must still hold exactly the 8 dirt placed by the swap.
        if (moved != 0
                || !source.getItem(0).is(Blocks.DIRT.asItem())
                || source.getItem(0).getCount() != 8
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Logistics committed a detached source stack after planning became stale");
            return;
        }
        helper.succeed();
    }

    /**
     * Slot 0 is the updater's output slot. Automation may not insert into it (canPlaceItem is
     * false). setItem, the block entity's own write path, must still store stone there, and
     * external extraction through canTakeItem and removeItem must still work.
     */
    private static void matterUpdaterOutputRejectsExternalInsertion(GameTestHelper helper) {
        BlockPos updaterPos = new BlockPos(1, 1, 1);
        helper.setBlock(updaterPos, ModBlocks.MATTER_UPDATER_CORE.get());
        MatterUpdaterBlockEntity updater = helper.getBlockEntity(updaterPos, MatterUpdaterBlockEntity.class);
        ItemStack stone = new ItemStack(Blocks.STONE);
        // canPlaceItem is the container-level rule that automation consults, as exercised in
        // inventoryPermissionsComposeContainerAndFaceRules.
        if (updater.canPlaceItem(0, stone)) {
            helper.fail("Matter Updater output accepted external automation insertion");
            return;
        }
        // A copy is stored, so the stone checked by canPlaceItem above stays a separate stack.
        updater.setItem(0, stone.copy());
        if (!updater.getItem(0).is(Blocks.STONE.asItem())) {
            helper.fail("Matter Updater internal output write was blocked by the automation policy");
            return;
        }
        // canTakeItem is asked on behalf of a throwaway one-slot target; removeItem(0, 1) must
        // then return the stone.
        if (!updater.canTakeItem(new SimpleContainer(1), 0, updater.getItem(0))
                || !updater.removeItem(0, 1).is(Blocks.STONE.asItem())) {
            helper.fail("Matter Updater produced output could not be extracted externally");
            return;
        }
        helper.succeed();
    }

    /**
     * Slot 27 is the library slot used by the station tests in this class. While unlocked,
     * automation may insert and extract a recorded blueprint. After toggleBlueprintLock both are
     * refused, and a second toggle restores both, so the lock is a plain on/off switch.
     */
    private static void lockedStationBlueprintLibraryRejectsAutomation(GameTestHelper helper) {
        BlockPos stationPos = new BlockPos(1, 1, 1);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos, ComprehensiveStationBlockEntity.class);
        int librarySlot = 27;
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        // A 1x1 input with one oak log resolves the plank recipe. Its id, assembled output and
        // remaining items feed the snapshot.
        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        // Station patterns have 25 cells, and index 0 is the top-left cell.
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        // The four-argument snapshot also records the live recipe's remainders, here whatever
        // getRemainingItems returns for one log.
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern,
                holder.value().assemble(input), holder.value().getRemainingItems(input)));
        // Used only as the target argument of canTakeItem.
        Container destination = new SimpleContainer(1);
        if (!station.canPlaceItem(librarySlot, blueprint)) {
            helper.fail("Unlocked station blueprint library rejected insertion");
            return;
        }
        // A copy goes into the station, so the blueprint used for canPlaceItem stays separate.
        station.setItem(librarySlot, blueprint.copy());
        if (!station.canTakeItem(destination, librarySlot, station.getItem(librarySlot))) {
            helper.fail("Unlocked station blueprint library rejected extraction");
            return;
        }
        station.toggleBlueprintLock();
        // Both directions are refused while locked, not only insertion.
        if (station.canPlaceItem(librarySlot, blueprint)
                || station.canTakeItem(destination, librarySlot, station.getItem(librarySlot))) {
            helper.fail("Locked station blueprint library still accepted automation mutation");
            return;
        }
        station.toggleBlueprintLock();
        if (!station.canPlaceItem(librarySlot, blueprint)
                || !station.canTakeItem(destination, librarySlot, station.getItem(librarySlot))) {
            helper.fail("Unlocking station blueprint library did not restore automation access");
            return;
        }
        helper.succeed();
    }

    /**
     * The destination exposes only slot 1 through UP and caps stacks at 1. Exporting 64 stone must
     * move exactly 1 into slot 1 and return 63, still with status COMMITTED. Both the cap and the
     * face limit the export.
     */
    private static void dimensionOutputUsesFaceVisibleSlotsAndLimits(GameTestHelper helper) {
        TrackingFaceContainer destination = new TrackingFaceContainer(1);
        AutomationInventoryEndpoint.Resolved endpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, Direction.UP, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.Result result =
                DimensionUpdaterOutputTransfer.export(
                        List.of(endpoint), new ItemStack(Blocks.STONE, 64));
        // destination.getItem(0) must stay empty: slot 0 is not exposed on UP, even though it is
        // the lower index.
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 1
                || result.remainder().getCount() != 63
                || !destination.getItem(0).isEmpty()
                || !destination.getItem(1).is(Blocks.STONE.asItem())
                || destination.getItem(1).getCount() != 1) {
            helper.fail("Dimension output bypassed a face-visible slot or destination limit");
            return;
        }
        helper.succeed();
    }

    /**
     * contactedFace maps an offset to the face being touched. An offset along one axis, (1, 0, 0),
     * gives WEST. An offset along two axes, (1, 1, 0), gives null, so diagonal neighbours have no
     * contact face. The exports that follow check what a null face means for sided and unsided
     * destinations.
     */
    private static void dimensionDiagonalOutputSkipsSidedButAllowsUnsided(GameTestHelper helper) {
        if (DimensionUpdaterOutputTransfer.contactedFace(1, 0, 0) != Direction.WEST
                || DimensionUpdaterOutputTransfer.contactedFace(1, 1, 0) != null) {
            helper.fail("Dimension output mapped an adjacent or diagonal contact face incorrectly");
            return;
        }
        TrackingFaceContainer sided = new TrackingFaceContainer();
        TrackingContainer unsided = new TrackingContainer(1);
        // A null face on a WorldlyContainer, as for a diagonal neighbour. Export must refuse it
        // rather than pick a face.
        AutomationInventoryEndpoint.Resolved diagonalSided =
                new AutomationInventoryEndpoint.Resolved(
                        sided, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.Result blocked =
                DimensionUpdaterOutputTransfer.export(
                        List.of(diagonalSided), new ItemStack(Blocks.STONE));
        // BLOCKED, with the single stone returned and neither slot written.
        if (blocked.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || blocked.remainder().getCount() != 1
                || !sided.getItem(0).isEmpty()
                || !sided.getItem(1).isEmpty()) {
            helper.fail("Diagonal Dimension output invented a face for a sided container");
            return;
        }
        AutomationInventoryEndpoint.Resolved diagonalUnsided =
                new AutomationInventoryEndpoint.Resolved(
                        unsided, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        // The sided endpoint is listed first, so export must skip it and go on to the unsided one
        // rather than stop.
        DimensionUpdaterOutputTransfer.Result committed =
                DimensionUpdaterOutputTransfer.export(
                        List.of(diagonalSided, diagonalUnsided), new ItemStack(Blocks.STONE));
        if (committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || committed.movedCount() != 1
                || !committed.remainder().isEmpty()
                || !unsided.getItem(0).is(Blocks.STONE.asItem())) {
            helper.fail("Configured unsided diagonal Dimension output did not accept a legal item");
            return;
        }
        helper.succeed();
    }

    /**
     * The destination is capped at 1 and already holds 1 stone, so neither stone nor dirt fits.
     * exportAll must return BLOCKED, report 0 moved, return both inputs as remainders, and make no
     * write or change mark.
     */
    private static void dimensionBlockedOutputBatchMutatesNothing(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(1, 1);
        destination.setItem(0, new ItemStack(Blocks.STONE));
        // Cleared after setup so the check counts only what exportAll does.
        destination.resetMutationCounts();
        AutomationInventoryEndpoint.Resolved endpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.BatchResult result =
                DimensionUpdaterOutputTransfer.exportAll(List.of(endpoint), List.of(
                        new ItemStack(Blocks.STONE), new ItemStack(Blocks.DIRT)));
        // remainders holds both inputs, one per offered stack, and movedCount is 0, so no part of
        // the batch went through.
        if (result.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || result.movedCount() != 0
                || result.remainders().size() != 2
                || destination.setItemCount() != 0
                || destination.changedCount() != 0
                || !destination.getItem(0).is(Blocks.STONE.asItem())
                || destination.getItem(0).getCount() != 1) {
            helper.fail("Blocked Dimension output batch partially mutated its destination");
            return;
        }
        helper.succeed();
    }

    /**
     * Slots 0 to 17 of the updater are filled with full stone stacks and nothing is placed beside
     * it, so a generated dirt has nowhere to go. storeGeneratedOutput must return false, report 0
     * in lastOutputItems and leave each of those slots at 64 stone.
     */
    private static void dimensionBlockedGeneratedOutputRemainsUncommitted(GameTestHelper helper) {
        BlockPos updaterPos = new BlockPos(1, 1, 1);
        helper.setBlock(updaterPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        DimensionUpdaterBlockEntity updater = helper.getBlockEntity(
                updaterPos, DimensionUpdaterBlockEntity.class);
        for (int slot = 0; slot < 18; slot++) {
            updater.setItem(slot, new ItemStack(Blocks.STONE, 64));
        }
        boolean stored = updater.storeGeneratedOutput(
                helper.getLevel(), List.of(new ItemStack(Blocks.DIRT)));
        // Both the returned flag and lastOutputItems must show that nothing was stored.
        if (stored || updater.lastOutputItems() != 0) {
            helper.fail("Dimension Updater committed a generated output batch with no legal ownership");
            return;
        }
        for (int slot = 0; slot < 18; slot++) {
            if (!updater.getItem(slot).is(Blocks.STONE.asItem())
                    || updater.getItem(slot).getCount() != 64) {
                helper.fail("Blocked generated output mutated the Dimension Updater buffer");
                return;
            }
        }
        helper.succeed();
    }

    /**
     * Slot 0 holds 63 dirt (room for 1), slots 1 to 17 are full of stone, and a chest sits east of
     * the updater. Storing 2 generated dirt must place 1 in slot 0 (63 to 64) and 1 in the chest's
     * slot 0, with lastOutputItems 2.
     */
    private static void dimensionPartialGeneratedOutputSpansBufferAndExternalStorage(GameTestHelper helper) {
        BlockPos updaterPos = new BlockPos(2, 1, 2);
        BlockPos chestPos = updaterPos.east();
        helper.setBlock(updaterPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(chestPos, Blocks.CHEST);
        DimensionUpdaterBlockEntity updater = helper.getBlockEntity(
                updaterPos, DimensionUpdaterBlockEntity.class);
        // The pattern variable binds the chest's block entity as a Container. If the block entity
        // is missing or is not a container, the test fails here.
        if (!(helper.getLevel().getBlockEntity(helper.absolutePos(chestPos))
                instanceof Container chest)) {
            helper.fail("Dimension partial output fixture chest was missing");
            return;
        }
        updater.setItem(0, new ItemStack(Blocks.DIRT, 63));
        for (int slot = 1; slot < 18; slot++) {
            updater.setItem(slot, new ItemStack(Blocks.STONE, 64));
        }
        // Ten direct ticks of the updater, with the buffer already filled, before the generated
        // output is stored.
        for (int tick = 0; tick < 10; tick++) {
            DimensionUpdaterBlockEntity.tick(
                    helper.getLevel(), updater.getBlockPos(), updater.getBlockState(), updater);
        }
        boolean stored = updater.storeGeneratedOutput(
                helper.getLevel(), List.of(new ItemStack(Blocks.DIRT, 2)));
        // The four conditions together prove the split: 2 reported, 1 in the buffer, 1 in the
        // chest.
        if (!stored
                || updater.lastOutputItems() != 2
                || updater.getItem(0).getCount() != 64
                || !chest.getItem(0).is(Blocks.DIRT.asItem())
                || chest.getItem(0).getCount() != 1) {
            helper.fail("Dimension partial output did not conserve the internal/external split");
            return;
        }
        helper.succeed();
    }

    /**
     * writeRecipe and recipe() must round-trip the id, a named pattern stack, a named output of
     * count 2 and the recipe key, and schema() must report 3 after a write. The id names no real
     * recipe, so this checks only the stored data, not recipe lookup.
     */
    private static void processingBlueprintRoundTripPreservesVersionedComponents(GameTestHelper helper) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        ItemStack namedInput = new ItemStack(Blocks.STONE);
        namedInput.set(DataComponents.CUSTOM_NAME, Component.literal("named-input"));
        pattern.set(0, namedInput);
        ItemStack namedOutput = new ItemStack(Blocks.DIAMOND_BLOCK, 2);
        namedOutput.set(DataComponents.CUSTOM_NAME, Component.literal("named-output"));
        // The three-argument snapshot takes no remainder list.
        ComprehensiveStationRecipe recorded = ComprehensiveStationRecipe.snapshot(
                "minecraft:test_component_recipe", pattern, namedOutput);
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, recorded);
        ComprehensiveStationRecipe restored = ProcessingBlueprintItem.recipe(blueprint);
        // Schema 3, a non-null recipe, and equal id, first pattern cell, output and key must all
        // hold.
        if (ProcessingBlueprintItem.schema(blueprint) != 3
                || restored == null
                || !recorded.id().equals(restored.id())
                || !ItemStack.matches(namedInput, restored.pattern().get(0))
                || !ItemStack.matches(namedOutput, restored.output())
                || !recorded.key().equals(restored.key())) {
            helper.fail("Versioned processing blueprint lost recipe identity, pattern, or components");
            return;
        }
        helper.succeed();
    }

    /**
     * resolve checks a blueprint against the live recipe set, in four cases. An unchanged
     * blueprint is VALID, with the live output. An unknown id is MISSING. The known id with a
     * stone pattern is CHANGED. The known id with the right pattern but an extra glass bottle
     * remainder is also CHANGED, because one oak log leaves no remainder.
     */
    private static void processingBlueprintResolvesCurrentRecipeIdentity(GameTestHelper helper) {
        ItemStack log = new ItemStack(Blocks.OAK_LOG);
        CraftingInput input = CraftingInput.of(1, 1, List.of(log.copy()));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                input,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Oak log crafting recipe was unavailable"));
        // The live output for one oak log, compared with authoritativeOutput below.
        ItemStack output = recipe.value().assemble(input);
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, log);
        ComprehensiveStationRecipe intent = ComprehensiveStationRecipe.snapshot(
                recipe.id().identifier().toString(),
                pattern,
                output
        );
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, intent);
        ProcessingBlueprintIntentResolver.Resolution resolved = ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), blueprint);
        // authoritativeOutput is the output computed from the live recipe, compared with the one
        // assembled above.
        if (resolved.status() != ProcessingBlueprintIntentResolver.Status.VALID
                || !ItemStack.matches(output, resolved.authoritativeOutput())) {
            helper.fail("Unchanged processing blueprint did not resolve its current recipe");
            return;
        }

        ItemStack missing = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(missing, ComprehensiveStationRecipe.snapshot(
                "minecraft:missing_etg_recipe",
                pattern,
                output
        ));
        // MISSING means the id has no recipe in the live set.
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), missing).status()
                != ProcessingBlueprintIntentResolver.Status.MISSING) {
            helper.fail("Missing processing blueprint recipe did not return MISSING");
            return;
        }

        // Same recipe id as intent, but a stone in the first cell, which the plank recipe does not
        // accept.
        NonNullList<ItemStack> changedPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        changedPattern.set(0, new ItemStack(Blocks.STONE));
        ItemStack changed = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(changed, ComprehensiveStationRecipe.snapshot(
                intent.id(),
                changedPattern,
                output
        ));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), changed).status()
                != ProcessingBlueprintIntentResolver.Status.CHANGED) {
            helper.fail("Incompatible processing blueprint pattern did not return CHANGED");
            return;
        }
        // Pattern and output match the live recipe and only the remainder list differs, so
        // remainders are part of what resolve compares.
        ItemStack changedRemainder = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(changedRemainder, ComprehensiveStationRecipe.snapshot(
                intent.id(),
                intent.pattern(),
                intent.output(),
                List.of(new ItemStack(Items.GLASS_BOTTLE))
        ));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), changedRemainder).status()
                != ProcessingBlueprintIntentResolver.Status.CHANGED) {
            helper.fail("Changed crafting remainder semantics did not return CHANGED");
            return;
        }
        helper.succeed();
    }

    /**
     * The recipe is looked up with a named log, and the blueprint's pattern records that named
     * log. The source holds a plain log in slot 0 and two named logs in slot 1, and assignment
     * must reserve one item from slot 1 and skip slot 0. With slot 1 emptied, it must report
     * MISSING_INPUT naming one named log rather than accept the plain log.
     */
    private static void processingInputAssignmentRequiresExactComponents(GameTestHelper helper) {
        ItemStack requiredComponentsStack = new ItemStack(Blocks.OAK_LOG);
        requiredComponentsStack.set(DataComponents.CUSTOM_NAME, Component.literal("required-component"));
        // A copy, so the recipe lookup and the pattern do not share a stack.
        CraftingInput input = CraftingInput.of(1, 1, List.of(requiredComponentsStack.copy()));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                input,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Component input recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, requiredComponentsStack);
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                recipe.id().identifier().toString(),
                pattern,
                recipe.value().assemble(input)
        ));
        ProcessingBlueprintIntentResolver.Resolution resolution = ProcessingBlueprintIntentResolver.resolve(
                helper.getLevel(),
                blueprint
        );
        // Slot 0 has the plain log, the same item with different components. Slot 1 has two logs
        // carrying the required name.
        TrackingContainer source = new TrackingContainer(2);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        source.setItem(1, requiredComponentsStack.copyWithCount(2));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );

        // The last argument is a one-slot SimpleContainer passed alongside the source endpoints;
        // it is empty in every call here.
        ProcessingBlueprintInputAssignment.Assignment assigned = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                resolution,
                List.of(sourceEndpoint),
                new SimpleContainer(1)
        );
        // One reservation of one item from slot 1 is the only accepted assignment.
        if (assigned.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE
                || assigned.reservations().size() != 1
                || assigned.reservations().getFirst().slot() != 1
                || assigned.reservations().getFirst().count() != 1) {
            helper.fail("Processing input assignment selected a component-incompatible source stack");
            return;
        }
        // Removing the only compatible stack leaves just the plain log to choose from.
        source.setItem(1, ItemStack.EMPTY);
        ProcessingBlueprintInputAssignment.Assignment missing = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                resolution,
                List.of(sourceEndpoint),
                new SimpleContainer(1)
        );
        // missingStack names what is lacking: one log with the required name.
        if (missing.status() != ProcessingBlueprintInputAssignment.Status.MISSING_INPUT
                || !ItemStack.isSameItemSameComponents(requiredComponentsStack, missing.missingStack())
                || missing.missingStack().getCount() != 1) {
            helper.fail("Processing input assignment substituted a same-item incompatible component stack");
            return;
        }
        helper.succeed();
    }

    /**
     * Honey block from four honey bottles. Cells 0, 1, 5 and 6 are the top-left 2x2 of the 5-wide
     * pattern. A single stack of 4 bottles must give one reservation of 4. The assignment must
     * also list four separate glass bottles of count 1 as remainders, as the live recipe returns
     * one per bottle consumed.
     */
    private static void processingAssignmentUsesAuthoritativeCraftingRemainders(GameTestHelper helper) {
        ItemStack bottle = new ItemStack(Items.HONEY_BOTTLE);
        CraftingInput input = CraftingInput.of(2, 2, List.of(
                bottle.copy(),
                bottle.copy(),
                bottle.copy(),
                bottle.copy()
        ));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                input,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Honey block crafting recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, bottle.copy());
        pattern.set(1, bottle.copy());
        pattern.set(5, bottle.copy());
        pattern.set(6, bottle.copy());
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                recipe.id().identifier().toString(),
                pattern,
                recipe.value().assemble(input)
        ));
        ProcessingBlueprintIntentResolver.Resolution resolution = ProcessingBlueprintIntentResolver.resolve(
                helper.getLevel(),
                blueprint
        );
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Items.HONEY_BOTTLE, 4));
        ProcessingBlueprintInputAssignment.Assignment assigned = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                resolution,
                List.of(new AutomationInventoryEndpoint.Resolved(source, null, AutomationInventoryEndpoint.Mode.INPUT)),
                new SimpleContainer(1)
        );
        // Counts only stacks that are exactly one glass bottle, so a single merged stack of four
        // would give 0 and fail the check.
        long glassBottleRemainders = assigned.remainders().stream()
                .filter(stack -> stack.is(Items.GLASS_BOTTLE) && stack.getCount() == 1)
                .count();
        // Expects COMPLETE, one reservation of 4, and four one-bottle remainders.
        if (assigned.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE
                || assigned.reservations().size() != 1
                || assigned.reservations().getFirst().count() != 4
                || glassBottleRemainders != 4L) {
            helper.fail("Processing assignment lost authoritative honey-bottle crafting remainders");
            return;
        }
        helper.succeed();
    }

    /**
     * Dynamic recipes are allowed per family. The firework rocket recipe from paper and gunpowder
     * must resolve VALID, assign COMPLETE and give an output with a FIREWORKS component. The
     * repair recipe for two damaged stone pickaxes must resolve UNSUPPORTED_RECIPE_FAMILY instead
     * of being treated as a fixed recipe.
     */
    private static void processingDynamicRecipePolicyIsExplicit(GameTestHelper helper) {
        CraftingInput fireworkInput = CraftingInput.of(2, 1, List.of(
                new ItemStack(Items.PAPER),
                new ItemStack(Items.GUNPOWDER)
        ));
        RecipeHolder<CraftingRecipe> firework = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                fireworkInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Firework rocket recipe was unavailable"));
        NonNullList<ItemStack> fireworkPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        fireworkPattern.set(0, new ItemStack(Items.PAPER));
        fireworkPattern.set(1, new ItemStack(Items.GUNPOWDER));
        ItemStack fireworkBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(fireworkBlueprint, ComprehensiveStationRecipe.snapshot(
                firework.id().identifier().toString(),
                fireworkPattern,
                firework.value().assemble(fireworkInput)
        ));
        ProcessingBlueprintIntentResolver.Resolution fireworkResolution = ProcessingBlueprintIntentResolver.resolve(
                helper.getLevel(),
                fireworkBlueprint
        );
        TrackingContainer fireworkSources = new TrackingContainer(2);
        fireworkSources.setItem(0, new ItemStack(Items.PAPER));
        fireworkSources.setItem(1, new ItemStack(Items.GUNPOWDER));
        ProcessingBlueprintInputAssignment.Assignment fireworkAssignment = ProcessingBlueprintInputAssignment.assign(
                helper.getLevel(),
                fireworkResolution,
                List.of(new AutomationInventoryEndpoint.Resolved(
                        fireworkSources,
                        null,
                        AutomationInventoryEndpoint.Mode.INPUT
                )),
                new SimpleContainer(1)
        );
        // The FIREWORKS component on the assigned output shows it carries data from assembling the
        // firework recipe.
        if (fireworkResolution.status() != ProcessingBlueprintIntentResolver.Status.VALID
                || fireworkAssignment.status() != ProcessingBlueprintInputAssignment.Status.COMPLETE
                || !fireworkAssignment.output().has(DataComponents.FIREWORKS)) {
            helper.fail("Supported firework dynamic recipe did not resolve component-aware output");
            return;
        }

        // Damage values 80 and 90 make two distinct damaged tools as repair input.
        ItemStack leftTool = new ItemStack(Items.STONE_PICKAXE);
        leftTool.setDamageValue(80);
        ItemStack rightTool = new ItemStack(Items.STONE_PICKAXE);
        rightTool.setDamageValue(90);
        CraftingInput repairInput = CraftingInput.of(2, 1, List.of(leftTool.copy(), rightTool.copy()));
        RecipeHolder<CraftingRecipe> repair = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                repairInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Repair recipe was unavailable"));
        NonNullList<ItemStack> repairPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        repairPattern.set(0, leftTool);
        repairPattern.set(1, rightTool);
        ItemStack repairBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(repairBlueprint, ComprehensiveStationRecipe.snapshot(
                repair.id().identifier().toString(),
                repairPattern,
                repair.value().assemble(repairInput)
        ));
        // Only the status is checked; no assignment is tried for an unsupported family.
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), repairBlueprint).status()
                != ProcessingBlueprintIntentResolver.Status.UNSUPPORTED_RECIPE_FAMILY) {
            helper.fail("Unproven repair recipe family did not fail with an explicit compatibility reason");
            return;
        }
        helper.succeed();
    }

    /**
     * legacyProcessingBlueprint writes only an id, an output and per-item ingredient counts, with
     * no layout and no IntentSchema. Sugar from one cane needs one cell, so migration can rebuild
     * the layout: the result is UPGRADED, the returned blueprint is schema 3 and resolves VALID,
     * and the input stack still reports schema 1. The chest recipe needs eight planks around an
     * empty centre, which counts alone do not place, so migration must return LEGACY_UNVERIFIED
     * and keep schema 1.
     */
    private static void processingLegacyMigrationUpgradesOnlyUnambiguousRecords(GameTestHelper helper) {
        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugar = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                sugarInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        ItemStack legacySugar = legacyProcessingBlueprint(
                sugar.id().identifier().toString(),
                sugar.value().assemble(sugarInput),
                List.of(new ItemStack(Items.SUGAR_CANE))
        );
        ProcessingBlueprintIntentResolver.MigrationResult migrated = ProcessingBlueprintIntentResolver.migrateLegacy(
                helper.getLevel(),
                legacySugar
        );
        // schema(legacySugar) is checked again after migration, to confirm migrateLegacy returned
        // a new blueprint instead of writing into the one passed in.
        if (migrated.status() != ProcessingBlueprintIntentResolver.MigrationStatus.UPGRADED
                || ProcessingBlueprintItem.schema(legacySugar) != 1
                || ProcessingBlueprintItem.schema(migrated.blueprint()) != 3
                || ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), migrated.blueprint()).status()
                != ProcessingBlueprintIntentResolver.Status.VALID) {
            helper.fail("Unambiguous legacy sugar blueprint did not upgrade without mutating the original");
            return;
        }

        // Nine cells in row order, with the centre (index 4) empty. The legacy tag built from
        // these records only "8 oak planks".
        List<ItemStack> chestInputs = List.of(
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                ItemStack.EMPTY, new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS)
        );
        CraftingInput chestInput = CraftingInput.of(3, 3, chestInputs);
        RecipeHolder<CraftingRecipe> chest = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                chestInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Chest recipe was unavailable"));
        ItemStack legacyChest = legacyProcessingBlueprint(
                chest.id().identifier().toString(),
                chest.value().assemble(chestInput),
                chestInputs
        );
        ProcessingBlueprintIntentResolver.MigrationResult ambiguous = ProcessingBlueprintIntentResolver.migrateLegacy(
                helper.getLevel(),
                legacyChest
        );
        // The returned blueprint is still schema 1, so no layout was guessed.
        if (ambiguous.status() != ProcessingBlueprintIntentResolver.MigrationStatus.LEGACY_UNVERIFIED
                || ProcessingBlueprintItem.schema(ambiguous.blueprint()) != 1) {
            helper.fail("Legacy shaped blueprint migration invented a missing layout");
            return;
        }
        helper.succeed();
    }

    /**
     * A safe legacy sugar blueprint named "legacy-sugar" goes in slot 27, and an ambiguous legacy
     * chest blueprint in slot 28. Queuing from slot 27 must upgrade that stack in place to schema
     * 3, keep its name and add a row of count 2. Queuing from slot 28 must report
     * LEGACY_UNVERIFIED, leave the stack unchanged as judged by ItemStack.matches, and add
     * nothing.
     */
    private static void processingStationUseUpgradesOnlySafeLegacyBlueprint(GameTestHelper helper) {
        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugar = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                sugarInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        ItemStack safeLegacy = legacyProcessingBlueprint(
                sugar.id().identifier().toString(),
                sugar.value().assemble(sugarInput),
                List.of(new ItemStack(Items.SUGAR_CANE))
        );
        // The custom name checks that the upgrade keeps the stack's other components.
        safeLegacy.set(DataComponents.CUSTOM_NAME, Component.literal("legacy-sugar"));

        List<ItemStack> chestInputs = List.of(
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                ItemStack.EMPTY, new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS), new ItemStack(Blocks.OAK_PLANKS),
                new ItemStack(Blocks.OAK_PLANKS)
        );
        CraftingInput chestInput = CraftingInput.of(3, 3, chestInputs);
        RecipeHolder<CraftingRecipe> chest = helper.getLevel().recipeAccess().getRecipeFor(
                RecipeType.CRAFTING,
                chestInput,
                helper.getLevel()
        ).orElseThrow(() -> helper.assertionException("Chest recipe was unavailable"));
        ItemStack ambiguousLegacy = legacyProcessingBlueprint(
                chest.id().identifier().toString(),
                chest.value().assemble(chestInput),
                chestInputs
        );
        BlockPos corePos = new BlockPos(8, 2, 8);
        placeCompleteComprehensiveStation(helper, corePos, Direction.NORTH);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                corePos,
                ComprehensiveStationBlockEntity.class
        );
        int filterSlot = 27;
        int ambiguousFilterSlot = filterSlot + 1;
        station.setItem(filterSlot, safeLegacy.copy());
        station.setItem(ambiguousFilterSlot, ambiguousLegacy.copy());
        // The library is locked before queuing, as in the other tests that queue from a library
        // slot.
        station.toggleBlueprintLock();

        // After the slot come the order count, 2 here, and then the number of rows to add, as
        // stationQueueRuntimeCapacityMatchesPersistence shows by filling rows with it.
        ComprehensiveStationBlockEntity.BlueprintQueueResult addedAndUpgraded =
                station.addQueueFromBlueprintSlotWithResult(filterSlot, 2, 1);
        ComprehensiveStationBlockEntity.BlueprintQueueResult preservedAmbiguous =
                station.addQueueFromBlueprintSlotWithResult(ambiguousFilterSlot, 1, 1);
        // queueCount(0) and queueCount(1) read the counts of queue rows 0 and 1. Row 1 must stay 0
        // because the ambiguous blueprint added no row. The messageKey suffixes tie each result to
        // its player-facing message.
        if (addedAndUpgraded != ComprehensiveStationBlockEntity.BlueprintQueueResult.UPGRADED_AND_ADDED
                || !addedAndUpgraded.messageKey().endsWith(".upgraded")
                || ProcessingBlueprintItem.schema(station.getItem(filterSlot))
                != 3
                || !net.minecraft.network.chat.Component.literal("legacy-sugar").equals(station.getItem(filterSlot).getHoverName())
                || station.queueCount(0) != 2
                || preservedAmbiguous != ComprehensiveStationBlockEntity.BlueprintQueueResult.LEGACY_UNVERIFIED
                || !preservedAmbiguous.messageKey().endsWith(".legacy_unverified")
                || !net.minecraft.world.item.ItemStack.matches(ambiguousLegacy, station.getItem(ambiguousFilterSlot))
                || station.queueCount(1) != 0) {
            helper.fail("Station use did not diagnose and upgrade only the safe legacy blueprint: "
                    + "safeResult=" + addedAndUpgraded
                    + ", safeSchema=" + ProcessingBlueprintItem.schema(station.getItem(filterSlot))
                    + ", safeQueue=" + station.queueCount(0)
                    + ", ambiguousResult=" + preservedAmbiguous
                    + ", ambiguousSchema=" + ProcessingBlueprintItem.schema(station.getItem(ambiguousFilterSlot))
                    + ", ambiguousQueue=" + station.queueCount(1));
            return;
        }
        helper.succeed();
    }

    /**
     * A current-schema tag whose recipe field is a plain string must resolve MALFORMED. A legacy
     * tag marked IntentSchema 99 must resolve UNSUPPORTED_SCHEMA while keeping schema 99 and its
     * readable output. The station must report UNSUPPORTED_SCHEMA when asked to queue that tag.
     */
    private static void processingBlueprintRejectsMalformedAndFutureSchemaSafely(GameTestHelper helper) {
        CompoundTag malformedTag = new CompoundTag();
        // Schema 3 is the current schema, so the resolver reads the tag as current and finds the
        // recipe payload unusable.
        malformedTag.putInt("IntentSchema", 3);
        malformedTag.putString("ComprehensiveStationRecipe", "minecraft:missing_pattern");
        ItemStack malformed = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        malformed.set(DataComponents.CUSTOM_DATA, CustomData.of(malformedTag));
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), malformed).status()
                != ProcessingBlueprintIntentResolver.Status.MALFORMED) {
            helper.fail("Malformed current processing schema did not fail closed");
            return;
        }

        // The legacy helper supplies OutputItem and OutputCount, which
        // ProcessingBlueprintItem.output reads for display. IntentSchema 99 is then added on top.
        ItemStack future = legacyProcessingBlueprint(
                "minecraft:future_display_recipe", new ItemStack(Items.DIAMOND), List.of(new ItemStack(Items.STONE)));
        CustomData.update(DataComponents.CUSTOM_DATA, future, tag -> tag.putInt("IntentSchema", 99));
        // Read before resolve, so the check below can show that resolve did not change the display
        // data.
        ItemStack displayBefore = ProcessingBlueprintItem.output(future);
        if (ProcessingBlueprintIntentResolver.resolve(helper.getLevel(), future).status()
                != ProcessingBlueprintIntentResolver.Status.UNSUPPORTED_SCHEMA
                || ProcessingBlueprintItem.schema(future) != 99
                || !ItemStack.matches(displayBefore, ProcessingBlueprintItem.output(future))) {
            helper.fail("Future processing schema was mutated or lost its readable display summary");
            return;
        }

        BlockPos stationPos = new BlockPos(1, 1, 1);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos, ComprehensiveStationBlockEntity.class);
        int librarySlot = 27;
        station.setItem(librarySlot, future.copy());
        station.toggleBlueprintLock();
        ComprehensiveStationBlockEntity.BlueprintQueueResult futureResult =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, 1);
        // Both the enum value and the message key suffix are checked.
        if (futureResult != ComprehensiveStationBlockEntity.BlueprintQueueResult.UNSUPPORTED_SCHEMA
                || !futureResult.messageKey().endsWith(".unsupported_schema")) {
            helper.fail("Station did not diagnose an unsupported future processing blueprint: " + futureResult);
            return;
        }
        helper.succeed();
    }

    /**
     * Slot 25 must refuse blank, recorded and projection blueprints. Automation must neither
     * insert into nor take from pattern slot 0 or slot 25. Library slot 27 must accept only a
     * recorded processing blueprint, refusing both a blank one and a projection blueprint.
     */
    private static void processingBlueprintSlotsSeparateEditingFromSavedRecipes(GameTestHelper helper) {
        BlockPos stationPos = new BlockPos(1, 1, 1);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos, ComprehensiveStationBlockEntity.class);
        ItemStack blank = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        // A copy of the blank, so recording a recipe into it leaves blank without a recipe.
        ItemStack recorded = blank.copy();
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_PLANKS));
        ProcessingBlueprintItem.writeRecipe(recorded, ComprehensiveStationRecipe.snapshot(
                "minecraft:stick", pattern, new ItemStack(Items.STICK, 4)));
        ItemStack projection = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());

        int librarySlot = 27;
        int patternSlot = 0;
        Container destination = new SimpleContainer(1);
        // All nine conditions sit in one check: any slot rule that is too open or too strict fails
        // the test.
        if (station.canPlaceItem(25, blank)
                || station.canPlaceItem(25, recorded)
                || station.canPlaceItem(25, projection)
                || station.canPlaceItem(patternSlot, new ItemStack(Items.OAK_PLANKS))
                || station.canTakeItem(destination, 25, blank)
                || station.canTakeItem(destination, patternSlot, new ItemStack(Items.OAK_PLANKS))
                || station.canPlaceItem(librarySlot, blank)
                || !station.canPlaceItem(librarySlot, recorded)
                || station.canPlaceItem(librarySlot, projection)) {
            helper.fail("Processing blueprint editing and saved-library slot rules overlapped");
            return;
        }
        helper.succeed();
    }

    /**
     * One entry, index 2 and count 17, is written with a recipe whose pattern cell 6 and output
     * both carry custom names and whose remainder is a glass bottle. Reading it back must keep the
     * index, the count, both named stacks and the semantic fingerprint. A second list holding a
     * malformed current-schema row and a future-schema row must read as empty.
     */
    private static void processingQueuePersistencePreservesComponentsAndRejectsUnknownSchema(GameTestHelper helper) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        ItemStack namedInput = new ItemStack(Items.OAK_PLANKS);
        namedInput.set(DataComponents.CUSTOM_NAME, Component.literal("queue-input"));
        pattern.set(6, namedInput);
        ItemStack namedOutput = new ItemStack(Items.CHEST, 2);
        namedOutput.set(DataComponents.CUSTOM_NAME, Component.literal("queue-output"));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                "minecraft:test_queue_recipe", pattern, namedOutput, List.of(new ItemStack(Items.GLASS_BOTTLE)));
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ComprehensiveStationQueueCodec.write(output, "Queue", List.of(
                new ComprehensiveStationQueueCodec.Entry(2, 17, recipe)));
        // The reader limit of 8 is well above the single row written.
        List<ComprehensiveStationQueueCodec.Entry> loaded = ComprehensiveStationQueueCodec.read(
                TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, output.buildResult()),
                "Queue",
                8);
        // semanticFingerprint is compared in addition to the fields checked one by one.
        if (loaded.size() != 1
                || loaded.getFirst().index() != 2
                || loaded.getFirst().count() != 17
                || !ItemStack.matches(namedInput, loaded.getFirst().recipe().pattern().get(6))
                || !ItemStack.matches(namedOutput, loaded.getFirst().recipe().output())
                || !recipe.semanticFingerprint().equals(loaded.getFirst().recipe().semanticFingerprint())) {
            helper.fail("Processing queue persistence lost the component-aware recipe intent");
            return;
        }

        TagValueOutput malformedOutput = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        // Rows are written by hand through childrenList so their fields can be chosen freely.
        ValueOutput.ValueOutputList queue = malformedOutput.childrenList("Queue");
        ValueOutput malformed = queue.addChild();
        malformed.putInt("Index", 0);
        malformed.putInt("Count", 1);
        // QueueSchema 3 with a plain string where the recipe payload belongs.
        malformed.putInt("QueueSchema", 3);
        malformed.putString("ComprehensiveStationRecipe", "minecraft:missing_pattern");
        ValueOutput future = queue.addChild();
        future.putInt("Index", 1);
        future.putInt("Count", 1);
        // QueueSchema 4, newer than what the reader accepts.
        future.putInt("QueueSchema", 4);
        future.putString("ComprehensiveStationRecipe", "minecraft:future_queue_recipe");
        // Both rows are rejected, so the reader returns an empty list rather than a partial one.
        if (!ComprehensiveStationQueueCodec.read(
                TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, malformedOutput.buildResult()),
                "Queue",
                8).isEmpty()) {
            helper.fail("Malformed or future processing queue records were accepted");
            return;
        }
        helper.succeed();
    }

    /**
     * A plank recipe with a destination capped at 1: four planks cannot fit, so plan must return
     * OUTPUT_BLOCKED and leave the log and the empty destination as they were. With an uncapped
     * destination, plan is READY, and commit consumes the log and writes 4 planks.
     */
    private static void processingStationTransactionIsAtomic(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(input));

        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        TrackingContainer blockedDestination = new TrackingContainer(1, 1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved blockedEndpoint = new AutomationInventoryEndpoint.Resolved(
                blockedDestination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        // plan receives the destination container as well as the endpoint lists; here the same
        // capped container appears in both.
        ComprehensiveStationProductionTransaction.Plan blocked = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, blockedDestination, List.of(sourceEndpoint), List.of(blockedEndpoint));
        // OUTPUT_BLOCKED is decided when planning; no commit is attempted for the blocked plan.
        if (blocked.status() != ComprehensiveStationProductionTransaction.Status.OUTPUT_BLOCKED
                || source.getItem(0).getCount() != 1
                || !blockedDestination.getItem(0).isEmpty()) {
            helper.fail("Blocked station production plan consumed inputs or wrote output");
            return;
        }

        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan ready = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, destination, List.of(sourceEndpoint), List.of(destinationEndpoint));
        // commit takes the endpoint lists again, as in the transaction tests above.
        AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction.commit(
                ready, List.of(sourceEndpoint), List.of(destinationEndpoint));
        // READY from plan and COMMITTED from commit are both required, and then the log must be
        // gone and 4 planks present.
        if (ready.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(0).isEmpty()
                || !destination.getItem(0).is(Items.OAK_PLANKS.asItem())
                || destination.getItem(0).getCount() != 4) {
            helper.fail("Ready station production did not atomically consume and output the recipe");
            return;
        }
        helper.succeed();
    }

    /**
     * Honey block from four bottles leaves four glass bottles as remainders. A one-slot
     * destination can hold either the bottles or the block, but not both, so plan must return
     * OUTPUT_BLOCKED with nothing consumed. A three-slot destination takes both: 1 honey block in
     * one slot and 4 bottles stacked in another.
     */
    private static void processingStationRemainderBlockageIsAtomic(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(2, 2, List.of(
                new ItemStack(Items.HONEY_BOTTLE), new ItemStack(Items.HONEY_BOTTLE),
                new ItemStack(Items.HONEY_BOTTLE), new ItemStack(Items.HONEY_BOTTLE)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Honey block recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.HONEY_BOTTLE));
        pattern.set(1, new ItemStack(Items.HONEY_BOTTLE));
        pattern.set(5, new ItemStack(Items.HONEY_BOTTLE));
        pattern.set(6, new ItemStack(Items.HONEY_BOTTLE));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(input));

        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Items.HONEY_BOTTLE, 4));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        TrackingContainer blockedDestination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved blockedEndpoint = new AutomationInventoryEndpoint.Resolved(
                blockedDestination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan blocked = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, blockedDestination, List.of(sourceEndpoint), List.of(blockedEndpoint));
        if (blocked.status() != ComprehensiveStationProductionTransaction.Status.OUTPUT_BLOCKED
                || source.getItem(0).getCount() != 4
                || !blockedDestination.getItem(0).isEmpty()) {
            helper.fail("Blocked station remainder ownership mutated a source or destination");
            return;
        }

        TrackingContainer destination = new TrackingContainer(3);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan ready = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, destination, List.of(sourceEndpoint), List.of(destinationEndpoint));
        AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction.commit(
                ready, List.of(sourceEndpoint), List.of(destinationEndpoint));
        // Summed over all slots because the slot each item lands in is not fixed.
        int glassBottles = 0;
        int honeyBlocks = 0;
        for (int slot = 0; slot < destination.getContainerSize(); slot++) {
            ItemStack stack = destination.getItem(slot);
            if (stack.is(Items.GLASS_BOTTLE)) {
                glassBottles += stack.getCount();
            } else if (stack.is(Items.HONEY_BLOCK)) {
                honeyBlocks += stack.getCount();
            }
        }
        // Both the 4 glass bottles and the 1 honey block must arrive; the bottles may not be
        // dropped.
        if (ready.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(0).isEmpty()
                || glassBottles != 4
                || honeyBlocks != 1) {
            helper.fail("Station production lost honey-bottle remainders during the atomic commit");
            return;
        }
        helper.succeed();
    }

    /**
     * The plan is READY against an oak log, and the source is then changed to a birch log. Commit
     * must return STALE, keep the birch log and write no planks.
     */
    private static void processingStationStaleInputIsAtomic(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(input));
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction.plan(
                helper.getLevel(), recipe, destination, List.of(sourceEndpoint), List.of(destinationEndpoint));
        // Replaced after planning and before commit.
        source.setItem(0, new ItemStack(Blocks.BIRCH_LOG));
        AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction.commit(
                plan, List.of(sourceEndpoint), List.of(destinationEndpoint));
        // The plan was READY, so STALE from the commit can only come from the changed source.
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.STALE
                || !source.getItem(0).is(Blocks.BIRCH_LOG.asItem())
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Stale station input was substituted or produced output");
            return;
        }
        helper.succeed();
    }

    /**
     * Sticks need two planks, in cells 0 and 5: one column, two rows. The source holds only 1
     * plank and no log, so neither direct supply nor the plank sub-recipe can provide the second.
     * planRecursive must return MISSING_INPUT, with the plank still present and the destination
     * empty.
     */
    private static void processingRecursiveShortageIsAtomic(GameTestHelper helper) {
        CraftingInput plankInput = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> plankHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, plankInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> plankPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        plankPattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ComprehensiveStationRecipe planks = ComprehensiveStationRecipe.snapshot(
                plankHolder.id().identifier().toString(), plankPattern, plankHolder.value().assemble(plankInput));

        CraftingInput stickInput = CraftingInput.of(1, 2,
                List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)));
        RecipeHolder<CraftingRecipe> stickHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, stickInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        NonNullList<ItemStack> stickPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        stickPattern.set(0, new ItemStack(Items.OAK_PLANKS));
        stickPattern.set(5, new ItemStack(Items.OAK_PLANKS));
        ComprehensiveStationRecipe sticks = ComprehensiveStationRecipe.snapshot(
                stickHolder.id().identifier().toString(), stickPattern, stickHolder.value().assemble(stickInput));

        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Items.OAK_PLANKS));
        TrackingContainer destination = new TrackingContainer(2);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        // Arguments: the level, the target recipe, the recipes available for sub-crafting, the
        // destination container, the source and destination endpoints, a snapshot of both, and two
        // 16s used unchanged by every recursive test here.
        ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction.planRecursive(
                helper.getLevel(), sticks, List.of(planks, sticks), destination,
                List.of(sourceEndpoint), List.of(destinationEndpoint),
                AutomationInventorySnapshot.capture(List.of(sourceEndpoint), List.of(destinationEndpoint)),
                16, 16);
        // MISSING_INPUT is reported when planning. The plank must still be there and the
        // destination empty.
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.MISSING_INPUT
                || source.getItem(0).getCount() != 1
                || !destination.isEmpty()) {
            helper.fail("Recursive shortage consumed partial intermediates or emitted output");
            return;
        }
        helper.succeed();
    }

    /**
     * The source holds one log and is capped at 1 per stack. Crafting planks gives 4, sticks use
     * 2, and the 2 surplus planks must go back to the source, whose slot can take only 1 once the
     * log is consumed. planRecursive must therefore return OUTPUT_BLOCKED, with the log still in
     * place and the destination empty.
     */
    private static void processingRecursiveReturnBlockageIsAtomic(final GameTestHelper helper) {
        final CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        final RecipeHolder<CraftingRecipe> planksHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        final NonNullList<ItemStack> planksRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        planksRawGrid.set(0, new ItemStack(Blocks.OAK_LOG));
        final ComprehensiveStationRecipe planksRecipe = ComprehensiveStationRecipe.snapshot(
                planksHolder.id().identifier().toString(), planksRawGrid,
                planksHolder.value().assemble(logInput));

        final CraftingInput stickInput = CraftingInput.of(1, 2,
                List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)));
        final RecipeHolder<CraftingRecipe> stickHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, stickInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        final NonNullList<ItemStack> stickRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        stickRawGrid.set(0, new ItemStack(Items.OAK_PLANKS));
        stickRawGrid.set(5, new ItemStack(Items.OAK_PLANKS));
        final ComprehensiveStationRecipe stickRecipe = ComprehensiveStationRecipe.snapshot(
                stickHolder.id().identifier().toString(), stickRawGrid, stickHolder.value().assemble(stickInput));

        // The cap of 1 is what blocks the return of the surplus planks.
        final TrackingContainer source = new TrackingContainer(1, 1);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        final TrackingContainer destination = new TrackingContainer(1);
        final AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        final AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);

        final ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction
                .planRecursive(helper.getLevel(), stickRecipe, List.of(planksRecipe, stickRecipe), destination,
                        List.of(sourceEndpoint), List.of(destinationEndpoint),
                        AutomationInventorySnapshot.capture(List.of(sourceEndpoint),
                                List.of(destinationEndpoint)),
                        16, 16);
        // The log must still be there with count 1, and the destination must be empty.
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.OUTPUT_BLOCKED
                || !source.getItem(0).is(Blocks.OAK_LOG.asItem()) || source.getItem(0).getCount() != 1
                || !destination.isEmpty()) {
            helper.fail("Blocked recursive return consumed its source or exposed a final output");
            return;
        }
        helper.succeed();
    }

    /**
     * The contributing source (mode BOTH) holds one log, and an unrelated empty INPUT source is
     * listed first. One log gives 4 planks; sticks use 2 and give 4 sticks. The 2 surplus planks
     * must return to the contributing source's slot, not to the unrelated one. The snapshot passed
     * to commit must end up counting those 2 planks.
     */
    private static void processingRecursiveSurplusReturnsToContributingSource(final GameTestHelper helper) {
        final CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        final RecipeHolder<CraftingRecipe> planksHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        final NonNullList<ItemStack> planksRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        planksRawGrid.set(0, new ItemStack(Blocks.OAK_LOG));
        final ComprehensiveStationRecipe planksRecipe = ComprehensiveStationRecipe.snapshot(
                planksHolder.id().identifier().toString(), planksRawGrid,
                planksHolder.value().assemble(logInput));

        final CraftingInput stickInput = CraftingInput.of(1, 2,
                List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)));
        final RecipeHolder<CraftingRecipe> stickHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, stickInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        final NonNullList<ItemStack> stickRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        stickRawGrid.set(0, new ItemStack(Items.OAK_PLANKS));
        stickRawGrid.set(5, new ItemStack(Items.OAK_PLANKS));
        final ComprehensiveStationRecipe stickRecipe = ComprehensiveStationRecipe.snapshot(
                stickHolder.id().identifier().toString(), stickRawGrid, stickHolder.value().assemble(stickInput));

        final TrackingContainer unrelated = new TrackingContainer(1);
        final TrackingContainer contributingSource = new TrackingContainer(1);
        contributingSource.setItem(0, new ItemStack(Blocks.OAK_LOG));
        final TrackingContainer destination = new TrackingContainer(1);
        // The unrelated source is listed ahead of the contributing one and must still stay empty.
        final List<AutomationInventoryEndpoint.Resolved> sources = List.of(
                new AutomationInventoryEndpoint.Resolved(unrelated, null,
                        AutomationInventoryEndpoint.Mode.INPUT),
                new AutomationInventoryEndpoint.Resolved(contributingSource, null,
                        AutomationInventoryEndpoint.Mode.BOTH));
        final List<AutomationInventoryEndpoint.Resolved> destinations = List.of(
                new AutomationInventoryEndpoint.Resolved(destination, null,
                        AutomationInventoryEndpoint.Mode.OUTPUT));
        final AutomationInventorySnapshot snapshot = AutomationInventorySnapshot.capture(sources, destinations);
        final ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction
                .planRecursive(helper.getLevel(), stickRecipe, List.of(planksRecipe, stickRecipe), destination,
                        sources, destinations, snapshot,
                        16, 16);
        // The four-argument commit also takes the snapshot, which must reflect the returned planks
        // afterwards, as countMatching checks.
        final AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction
                .commit(plan, sources, destinations, snapshot);
        // unrelated must stay empty, the contributing slot must hold exactly 2 planks, the
        // destination 4 sticks, and the snapshot must count 2 planks across the sources.
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !unrelated.isEmpty()
                || !contributingSource.getItem(0).is(Items.OAK_PLANKS)
                || contributingSource.getItem(0).getCount() != 2
                || !destination.getItem(0).is(Items.STICK)
                || destination.getItem(0).getCount() != 4
                || snapshot.countMatching(sources, new ItemStack(Items.OAK_PLANKS)) != 2) {
            helper.fail("Recursive surplus escaped its contributing source or desynchronized the snapshot");
            return;
        }
        helper.succeed();
    }

    /**
     * Iron ingot from nine nuggets and nuggets from one ingot form a cycle. With both recipes
     * available and an empty source, planning an ingot must return RECURSION_CYCLE rather than
     * expand forever, and neither container may change.
     */
    private static void processingRecursiveCycleIsRejected(final GameTestHelper helper) {
        final List<ItemStack> nineNuggets = Collections.nCopies(9, new ItemStack(Items.IRON_NUGGET));
        final CraftingInput ingotInput = CraftingInput.of(3, 3, nineNuggets);
        final RecipeHolder<CraftingRecipe> ingotHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, ingotInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Iron ingot recipe was unavailable"));
        final NonNullList<ItemStack> ingotRaw = NonNullList.withSize(25, ItemStack.EMPTY);
        // The station pattern is a 5-wide grid; fill its top-left 3x3 corner.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                ingotRaw.set(x + y * 5, new ItemStack(Items.IRON_NUGGET));
            }
        }
        final ComprehensiveStationRecipe ingotRecipe = ComprehensiveStationRecipe.snapshot(
                ingotHolder.id().identifier().toString(), ingotRaw, ingotHolder.value().assemble(ingotInput));

        final CraftingInput nuggetInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.IRON_INGOT)));
        final RecipeHolder<CraftingRecipe> nuggetHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, nuggetInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Iron nugget recipe was unavailable"));
        final NonNullList<ItemStack> nuggetRaw = NonNullList.withSize(25, ItemStack.EMPTY);
        nuggetRaw.set(0, new ItemStack(Items.IRON_INGOT));
        final ComprehensiveStationRecipe nuggetRecipe = ComprehensiveStationRecipe.snapshot(
                nuggetHolder.id().identifier().toString(), nuggetRaw, nuggetHolder.value().assemble(nuggetInput));

        final TrackingContainer source = new TrackingContainer(1);
        final TrackingContainer destination = new TrackingContainer(1);
        final AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        final AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        final ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction
                .planRecursive(helper.getLevel(), ingotRecipe, List.of(ingotRecipe, nuggetRecipe), destination,
                        List.of(sourceEndpoint), List.of(destinationEndpoint),
                        AutomationInventorySnapshot.capture(List.of(sourceEndpoint), List.of(destinationEndpoint)),
                        16, 16);
        // Both containers start empty and must stay empty.
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.RECURSION_CYCLE
                || !source.isEmpty() || !destination.isEmpty()) {
            helper.fail("Recursive recipe cycle was accepted or mutated an inventory");
            return;
        }
        helper.succeed();
    }

    /**
     * Builds the 26 cells around a centre. Cells offset on one axis (face centres) get refractive
     * glass, on two axes (edges) phase plates, and on three axes (corners) high dimensional
     * bricks. The centre is plain stone instead of a Matter Updater core, so isComplete must be
     * false.
     */
    private static void matterUpdaterRequiresControllerIdentity(final GameTestHelper helper) {
        final BlockPos center = new BlockPos(5, 3, 5);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    // Counts non-zero offsets: 1 for a face centre, 2 for an edge, 3 for a corner.
                    final int nonZeroAxes = (x == 0 ? 0 : 1) + (y == 0 ? 0 : 1) + (z == 0 ? 0 : 1);
                    final BlockPos position = center.offset(x, y, z);
                    final Block shellBlock = switch (nonZeroAxes) {
                        case 1 -> ModBlocks.REFRACTIVE_GLASS.get();
                        case 2 -> ModBlocks.PHASE_PLATE_BLOCK.get();
                        case 3 -> ModBlocks.HIGH_DIMENSIONAL_BRICK.get();
                        // Unreachable, since the all-zero offset is skipped above.
                        default -> throw new IllegalStateException("Matter Updater shell offset was empty");
                    };
                    helper.setBlock(position, shellBlock);
                }
            }
        }
        helper.setBlock(center, Blocks.STONE);
        // isComplete is checked from the centre position, where a controller would be.
        if (MatterUpdaterStructure.isComplete(helper.getLevel(),
                helper.absolutePos(center))) {
            helper.fail("Matter Updater shell formed without a Matter Updater controller");
            return;
        }
        helper.succeed();
    }

    /**
     * Each ring covers three by three cells on x and z from its core. The first spans x and z 2 to
     * 4, the second 5 to 7, so they meet only where corners (4, 2, 4) and (5, 2, 5) touch
     * diagonally. Each must still resolve alone, with 8 boundary blocks and 1 interior cell.
     */
    private static void dimensionUpdaterKeepsCornerTouchingBoundariesIndependent(final GameTestHelper helper) {
        final BlockPos firstCore = new BlockPos(2, 2, 2);
        final BlockPos secondCore = new BlockPos(5, 2, 5);
        placeDimensionUpdaterRing(helper, firstCore);
        placeDimensionUpdaterRing(helper, secondCore);
        final DimensionUpdaterStructure.Result first =
                DimensionUpdaterStructure
                        .find(helper.getLevel(), helper.absolutePos(firstCore)).orElse(null);
        final DimensionUpdaterStructure.Result second =
                DimensionUpdaterStructure
                        .find(helper.getLevel(), helper.absolutePos(secondCore)).orElse(null);
        // Eight boundary blocks and one interior cell for each ring mean no cell of one ring was
        // counted in the other.
        if (first == null || second == null || first.boundaryBlocks() != 8 || second.boundaryBlocks() != 8
                || first.interior().size() != 1 || second.interior().size() != 1) {
            helper.fail("Corner-touching Dimension Updater boundaries were merged or invalidated");
            return;
        }
        helper.succeed();
    }

    private static void dimensionUpdaterRejectsMultipleControllersInOneBoundary(final GameTestHelper helper) {
        final BlockPos firstCore = new BlockPos(4, 2, 4);
        // Offset (2, 0, 0) is a corner of the first ring, so the second core replaces a frame of
        // that ring and the ring holds two cores.
        final BlockPos secondCore = firstCore.offset(2, 0, 0);
        placeDimensionUpdaterRing(helper, firstCore);
        helper.setBlock(secondCore, ModBlocks.DIMENSION_UPDATER_CORE.get());

        // (1, 0, 2) is the ring's middle cell on the side opposite the first core. A lookup from
        // there must also find no owner.
        final BlockPos ambiguousBoundary = firstCore.offset(1, 0, 2);
        final boolean firstResolved = DimensionUpdaterStructure
                .find(helper.getLevel(), helper.absolutePos(firstCore)).isPresent();
        final boolean secondResolved = DimensionUpdaterStructure
                .find(helper.getLevel(), helper.absolutePos(secondCore)).isPresent();
        final boolean connectedResolved = DimensionUpdaterStructure
                .findConnectedTo(helper.getLevel(), helper.absolutePos(ambiguousBoundary)).isPresent();
        // None of the three lookups may find a structure.
        if (firstResolved || secondResolved || connectedResolved) {
            helper.fail("A Dimension Updater boundary with multiple controllers acquired an owner");
            return;
        }
        helper.succeed();
    }

    /**
     * A frame at (1, 0, -1) touches the ring's edge cell (1, 0, 0) from outside, giving the loop a
     * spur. Neither the core nor the spur may resolve a structure.
     */
    private static void dimensionUpdaterRejectsBranchedBoundary(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(4, 2, 4);
        placeDimensionUpdaterRing(helper, corePos);
        final BlockPos branchedPos = corePos.offset(1, 0, -1);
        helper.setBlock(branchedPos, ModBlocks.DIMENSION_FRAME.get());

        final boolean coreResolved = DimensionUpdaterStructure
                .find(helper.getLevel(), helper.absolutePos(corePos)).isPresent();
        final boolean branchedResolved = DimensionUpdaterStructure
                .findConnectedTo(helper.getLevel(), helper.absolutePos(branchedPos)).isPresent();
        if (coreResolved || branchedResolved) {
            helper.fail("A branched Dimension Updater boundary was accepted as one closed loop");
            return;
        }
        helper.succeed();
    }

    /**
     * A module replaces ring cell (2, 0, 1). Using each of the 8 ring cells, including the core
     * and the module, must open a DimensionUpdaterMenu. The container is closed after each use so
     * the next check does not see the previous menu. The finally block removes the player even
     * when fail returns early.
     */
    private static void dimensionUpdaterOpensControllerMenuFromEveryBoundaryBlock(
            final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(4, 2, 4);
        final BlockPos modulePos = corePos.offset(2, 0, 1);
        placeDimensionUpdaterRing(helper, corePos);
        helper.setBlock(modulePos, ModBlocks.DIMENSION_AGRICULTURE_MODULE.get());
        final ServerPlayer player =
                GameTestPlayers.createSurvival(helper);
        try {
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    // True only for (1, 1), the interior cell.
                    if (x != 0 && x != 2 && z != 0 && z != 2) {
                        continue;
                    }
                    final BlockPos relativePosition = corePos.offset(x, 0, z);
                    final BlockPos absolutePosition = helper.absolutePos(relativePosition);
                    helper.useBlock(relativePosition, player, new BlockHitResult(
                            Vec3.atCenterOf(absolutePosition),
                            Direction.UP, absolutePosition, false));
                    // containerMenu is the player's open menu after the use; any other type fails
                    // the test.
                    if (!(player.containerMenu instanceof DimensionUpdaterMenu)) {
                        helper.fail("A complete Dimension Updater boundary block did not open its controller menu");
                        return;
                    }
                    player.closeContainer();
                }
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Checks the shell built by placeHollowComprehensiveStation. find must report complete, with
     * one boundary block per shell position, and the cell two blocks behind the core and one up
     * must be air.
     */
    private static void comprehensiveStationAcceptsHollowShell(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(8, 2, 8);
        final Direction front = Direction.NORTH;
        placeHollowComprehensiveStation(helper, corePos, front);
        final ComprehensiveStationStructure.Result result = ComprehensiveStationStructure
                .find(helper.getLevel(), helper.absolutePos(corePos)).orElse(null);
        // result.boundaryBlocks is compared with the shell list size, so the structure count and
        // the placement helper must agree.
        if (result == null || !result.complete()
                || result.boundaryBlocks() != ComprehensiveStationStructure.shellPositions(corePos, front).size()
                || !helper.getBlockState(corePos.relative(front.getOpposite(), 2).above()).isAir()) {
            helper.fail("Comprehensive Station did not accept its documented hollow 5x5x4 shell");
            return;
        }
        helper.succeed();
    }

    /**
     * Bounds (3, 1, 3) to (9, 5, 8) are inclusive, so the sizes are 7, 5 and 6. The shell is the
     * whole volume minus the interior: 7 * 5 * 6 = 210, minus 5 * 3 * 4 = 60, gives 150 boundary
     * blocks.
     */
    private static void comprehensiveStationAcceptsArbitraryRectangularCuboid(final GameTestHelper helper) {
        final ComprehensiveStationStructure.Bounds bounds = ComprehensiveStationStructure.bounds(
                new BlockPos(3, 1, 3), new BlockPos(9, 5, 8));
        final BlockPos corePos = new BlockPos(6, 2, 5);
        placeRectangularComprehensiveStation(helper, bounds, corePos, Direction.EAST);
        final ComprehensiveStationStructure.Result result = ComprehensiveStationStructure
                .find(helper.getLevel(), helper.absolutePos(corePos)).orElse(null);
        // Sizes 7, 5 and 6, and 150 boundary blocks, as derived above.
        if (result == null || !result.complete() || result.bounds().xSize() != 7
                || result.bounds().ySize() != 5 || result.bounds().zSize() != 6
                || result.boundaryBlocks() != 150) {
            helper.fail("Comprehensive Station rejected a complete arbitrary rectangular cuboid");
            return;
        }
        helper.succeed();
    }

    /**
     * Shell index 0 is the I/O port, so index 1 is a frame. A processing matrix there must make
     * find return empty.
     */
    private static void comprehensiveStationRejectsInternalComponentOnOuterWall(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(8, 2, 8);
        final Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        final BlockPos invalidOuterComponent = ComprehensiveStationStructure.shellPositions(corePos, front).get(1);
        helper.setBlock(invalidOuterComponent, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());
        // isPresent must be false: one wrong block on the wall rejects the whole structure.
        if (ComprehensiveStationStructure.find(helper.getLevel(), helper.absolutePos(corePos)).isPresent()) {
            helper.fail("Comprehensive Station accepted a processing matrix on its outer wall");
            return;
        }
        helper.succeed();
    }

    /**
     * Samples one cell on each of the six faces of the same cuboid; each must resolve to the
     * core's world position.
     */
    private static void comprehensiveStationResolvesControllerFromEveryOuterWall(final GameTestHelper helper) {
        final ComprehensiveStationStructure.Bounds bounds = ComprehensiveStationStructure.bounds(
                new BlockPos(3, 1, 3), new BlockPos(9, 5, 8));
        final BlockPos corePos = new BlockPos(6, 2, 5);
        placeRectangularComprehensiveStation(helper, bounds, corePos, Direction.SOUTH);
        // x min and max at y 3, z 5; y min and max at x 6, z 5; z min and max at x 6, y 3.
        final List<BlockPos> wallSamples = List.of(
                new BlockPos(bounds.min().getX(), 3, 5),
                new BlockPos(bounds.max().getX(), 3, 5),
                new BlockPos(6, bounds.min().getY(), 5),
                new BlockPos(6, bounds.max().getY(), 5),
                new BlockPos(6, 3, bounds.min().getZ()),
                new BlockPos(6, 3, bounds.max().getZ()));
        final BlockPos worldCorePos = helper.absolutePos(corePos);
        for (final BlockPos wallSample : wallSamples) {
            final BlockPos resolvedCore = ComprehensiveStationStructure
                    .completeCoreForShellBlock(helper.getLevel(), helper.absolutePos(wallSample));
            // resolvedCore is a world position, so comparing it with the core's world position
            // catches any mix-up with relative positions.
            if (!worldCorePos.equals(resolvedCore)) {
                helper.fail("Comprehensive Station wall did not resolve its controller at " + wallSample);
                return;
            }
        }
        helper.succeed();
    }

    /**
     * Removes the last shell cell and ticks once. The station must report incomplete with 81
     * boundary blocks, one less than the 82 shell cells. 82 matches a 5x5x4 box: 100 cells minus a
     * 3x3x2 interior of 18. The count must not drop to 0 just because the shell is incomplete.
     */
    private static void comprehensiveStationReportsPartialShellProgress(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(8, 2, 8);
        final Direction front = Direction.NORTH;
        placeHollowComprehensiveStation(helper, corePos, front);
        final List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        helper.setBlock(shell.getLast(), Blocks.AIR);
        final ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                corePos, ComprehensiveStationBlockEntity.class);
        tickComprehensiveStationOnce(helper, station, corePos);
        // boundaryBlocks is read from the block entity after a tick, not from a fresh structure
        // search.
        if (station.structureComplete() || station.boundaryBlocks() != 81) {
            helper.fail("Incomplete Comprehensive Station discarded its exact shell progress: "
                    + station.boundaryBlocks() + "/82");
            return;
        }
        helper.succeed();
    }

    /**
     * The input chest is two blocks in front of the core, the output chest four blocks behind it,
     * and the ETG source three blocks to the clockwise side. The output starts full of dirt, so
     * the order must stay queued with the log untouched. Once the output is cleared, the order
     * must complete on the 20th tick after running starts: 11 warm-up ticks, 8 more, then 1. A
     * reload must then not revive the finished order.
     */
    private static void comprehensiveStationCommitsCurrentRecipeAtomically(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        BlockPos inputPosition = stationFrontOutside(core, facing);
        BlockPos outputPosition = stationBackOutside(core, facing);
        BlockPos etgPosition = core.relative(facing.getClockWise(), 3);
        helper.setBlock(inputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(outputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(etgPosition, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPosition)) instanceof Container container ? container : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPosition)) instanceof Container container ? container : null;
        CrystalCoreBlockEntity etg = helper.getBlockEntity(etgPosition, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etg == null) {
            helper.fail("Comprehensive station production fixture containers or ETG source were missing");
            return;
        }

        input.setItem(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        // Every slot of the output chest is filled, leaving no room for planks.
        for (int slot = 0; slot < output.getContainerSize(); slot++) {
            output.setItem(slot, new ItemStack(net.minecraft.world.level.block.Blocks.DIRT, 64));
        }
        // Charges the crystal core's ETG store so energy cannot hold back the craft.
        etg.etg().receive(1_000, false);
        CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> planks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> ingredients = NonNullList.withSize(25, ItemStack.EMPTY);
        ingredients.set(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                planks.id().identifier().toString(), ingredients, planks.value().assemble(logInput)));
        int blueprintSlot = 27;
        station.setItem(blueprintSlot, blueprint);
        // Mode 1 makes the input chest a source and mode 2 makes the output chest a destination.
        // Newly found endpoints start at 0, as
        // comprehensiveStationNewEndpointRequiresExplicitEnable checks.
        station.setContainerModeForPosition(helper.absolutePos(inputPosition), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPosition), 2);
        station.toggleBlueprintLock();
        // Running starts here, before the order is added; the 20-tick count below begins with the
        // ticks after this.
        station.toggleRunning();
        // This boolean overload returns whether the order was added. The arguments are slot, count
        // and rows.
        if (!station.addQueueFromBlueprintSlot(blueprintSlot, 1, 1)) {
            helper.fail("Comprehensive station did not accept the production queue recipe");
            return;
        }

        // Eleven ticks with a full output: the craft must not consume the log or advance the
        // queue.
        tickComprehensiveStation(helper, station, core);
        // lastCrafted 0, queue 1 and input count 1 together show nothing happened while the output
        // was full.
        if (station.lastCrafted() != 0 || station.craftQueue() != 1 || input.getItem(0).getCount() != 1) {
            helper.fail("Blocked station output consumed input or advanced the queue: crafted=" + station.lastCrafted()
                    + ", queue=" + station.craftQueue() + ", input=" + input.getItem(0)
                    + ", status=" + station.workStatus() + ", structure=" + station.structureComplete()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers());
            return;
        }

        // With room in the output, the next ticks can commit.
        output.clearContent();
        // Stay just short of the station's clock; the next tick should commit the order.
        for (int tick = 0; tick < 8; tick++) {
            tickComprehensiveStationOnce(helper, station, core);
        }
        // After 19 ticks the order is still queued and the log still present.
        if (station.craftQueue() != 1 || !input.getItem(0).is(net.minecraft.world.level.block.Blocks.OAK_LOG.asItem())) {
            helper.fail("Base Comprehensive Station completed an ordinary order before its one-second clock");
            return;
        }
        // 11 + 8 + 1 = 20 ticks since running began. This tick must commit 1 log into 4 planks.
        tickComprehensiveStationOnce(helper, station, core);
        if (station.lastCrafted() != 1 || station.craftQueue() != 0 || !input.getItem(0).isEmpty()
                || !output.getItem(0).is(net.minecraft.world.item.Items.OAK_PLANKS.asItem()) || output.getItem(0).getCount() != 4) {
            helper.fail("Comprehensive station did not commit the current recipe atomically: crafted="
                    + station.lastCrafted() + ", queue=" + station.craftQueue() + ", input=" + input.getItem(0)
                    + ", output=" + output.getItem(0) + ", status=" + station.workStatus()
                    + ", structure=" + station.structureComplete()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers()
                    + ", etg=" + station.etgTenths());
            return;
        }
        // ETG is read before saving so the reload can be compared with the live value.
        int revivedEtgTenths = station.etgTenths();
        // saveCustomOnly and loadCustomOnly write and read the station's own data. The reloaded
        // entity is built at the same position and state but is not placed in the level.
        net.minecraft.nbt.CompoundTag savedState = station.saveCustomOnly(helper.getLevel().registryAccess());
        ComprehensiveStationBlockEntity revived = new ComprehensiveStationBlockEntity(
                helper.absolutePos(core), helper.getLevel().getBlockState(helper.absolutePos(core)));
        revived.loadCustomOnly(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), savedState));
        // craftQueue 0 after the reload shows the finished order is not saved as pending.
        if (revived.craftQueue() != 0 || revived.etgTenths() != revivedEtgTenths
                || !net.minecraft.world.item.ItemStack.matches(blueprint, revived.getItem(blueprintSlot))) {
            helper.fail("Reload revived a committed station queue or lost its ETG/blueprint state");
            return;
        }
        helper.succeed();
    }

    /**
     * A double chest sits behind the station: the left half at stationBackOutside and the right
     * half one block east. Only the left half gets a mode. After one tick the station must list
     * exactly one endpoint, at the left half's position, rather than one per half or none.
     */
    private static void comprehensiveStationResolvesDirectDoubleChestOnce(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        BlockPos west = stationBackOutside(core, facing);
        BlockPos east = west.east();
        helper.setBlock(west, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChestBlock.FACING, Direction.NORTH)
                .setValue(net.minecraft.world.level.block.ChestBlock.TYPE, ChestType.LEFT));
        helper.setBlock(east, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChestBlock.FACING, Direction.NORTH)
                .setValue(net.minecraft.world.level.block.ChestBlock.TYPE, ChestType.RIGHT));
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        station.setContainerModeForPosition(helper.absolutePos(west), 2);
        tickComprehensiveStationOnce(helper, station, core);
        // endpointCount must be 1, row 0 present, and row 0 at the left half's world position.
        if (station.endpointCount() != 1 || !station.containerPresent(0)
                || !station.containerPos(0).equals(helper.absolutePos(west))) {
            helper.fail("Direct station discovery split a large chest into duplicate or missing endpoints");
            return;
        }
        helper.succeed();
    }

    /**
     * Sticks are queued while the input chest holds only a log. The station must first craft 4
     * planks, use 2 of them for 4 sticks, send the sticks to the output and return the 2 surplus
     * planks to the input chest. lastCrafted and lastCraftAttempts must both be 2, and ETG must
     * drop by 2 tenths.
     */
    private static void comprehensiveStationRecursivelyCraftsStoredDependencies(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        BlockPos inputPosition = stationFrontOutside(core, facing);
        BlockPos outputPosition = stationBackOutside(core, facing);
        BlockPos etgPosition = core.relative(facing.getClockWise(), 3);
        helper.setBlock(inputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(outputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(etgPosition, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPosition)) instanceof Container container ? container : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPosition)) instanceof Container container ? container : null;
        CrystalCoreBlockEntity etg = helper.getBlockEntity(etgPosition, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etg == null) {
            helper.fail("Recursive station fixture containers or ETG source were missing");
            return;
        }

        input.setItem(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        etg.etg().receive(1_000, false);
        CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> logsToPlanks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> logIngredients = NonNullList.withSize(25, ItemStack.EMPTY);
        logIngredients.set(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        ItemStack logRecipe = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(logRecipe, ComprehensiveStationRecipe.snapshot(
                logsToPlanks.id().identifier().toString(), logIngredients, logsToPlanks.value().assemble(logInput)));

        CraftingInput planksInput = CraftingInput.of(1, 2, List.of(
                new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS),
                new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS)));
        RecipeHolder<CraftingRecipe> planksToSticks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, planksInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        NonNullList<ItemStack> stickIngredients = NonNullList.withSize(25, ItemStack.EMPTY);
        stickIngredients.set(0, new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS));
        stickIngredients.set(5, new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS));
        ItemStack stickRecipe = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(stickRecipe, ComprehensiveStationRecipe.snapshot(
                planksToSticks.id().identifier().toString(), stickIngredients, planksToSticks.value().assemble(planksInput)));
        int logSlot = 27;
        int stickSlot = logSlot + 1;
        station.setItem(logSlot, logRecipe);
        station.setItem(stickSlot, stickRecipe);
        // Mode 3 makes the input chest both a source and a destination, which the returned planks
        // need.
        station.setContainerModeForPosition(helper.absolutePos(inputPosition), 3);
        station.setContainerModeForPosition(helper.absolutePos(outputPosition), 2);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(stickSlot, 1, 1)) {
            helper.fail("Recursive station did not accept the root blueprint");
            return;
        }

        // The loop stops on the first tick after which the queue is empty, up to 40 ticks.
        boolean committed = false;
        int etgBeforeCraft = -1;
        // Up to 40 ticks leaves room for both crafts within the loop.
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, core);
            // ETG is sampled at tick 10, before the 20-tick mark, so the later drop covers only
            // the crafts.
            if (tick == 10) {
                etgBeforeCraft = station.etgTenths();
            }
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        int returnedPlanks = countItem(input, net.minecraft.world.item.Items.OAK_PLANKS);
        int outputPlanks = countItem(output, net.minecraft.world.item.Items.OAK_PLANKS);
        int sticks = countItem(output, net.minecraft.world.item.Items.STICK);
        // returnedPlanks 2 and outputPlanks 0 check that the surplus went back to the contributing
        // input, not to the output chest.
        if (!committed || returnedPlanks != 2 || outputPlanks != 0 || sticks != 4 || station.lastCrafted() != 2
                || station.lastCraftAttempts() != 2 || etgBeforeCraft < 0
                || station.etgTenths() != etgBeforeCraft - 2) {
            helper.fail("Recursive station did not atomically produce its dependency chain: committed="
                    + committed + ", input=" + input.getItem(0) + ", returnedPlanks=" + returnedPlanks
                    + ", outputPlanks=" + outputPlanks + ", sticks=" + sticks
                    + ", crafted=" + station.lastCrafted() + ", attempts=" + station.lastCraftAttempts()
                    + ", etg=" + etgBeforeCraft + "->" + station.etgTenths()
                    + ", status=" + station.workStatus());
            return;
        }
        helper.succeed();
    }

    /**
     * The station's I/O port gets a logistics output interface on its outside face, and a separate
     * chest at (2, 2, 2) gets a logistics input interface on its west side. Once both join one
     * network, the station must take the log from that remote chest through the network and put 4
     * planks in its own output chest.
     */
    private static void comprehensiveStationConsumesNetworkInputThroughAttachedOutputInterface(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(core, facing);
        // placeHollowComprehensiveStation turns the first shell position into the I/O port; this
        // search finds the port by block instead of by list index.
        BlockPos ioPort = shell.stream()
                .filter(position -> helper.getBlockState(position).is(ModBlocks.COMPREHENSIVE_IO_PORT.get()))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no I/O port"));
        ComprehensiveStationStructure.Result structure = ComprehensiveStationStructure.find(
                        helper.getLevel(), helper.absolutePos(core))
                .orElseThrow(() -> helper.assertionException("Comprehensive station fixture was incomplete"));
        // The first face of the port whose neighbour lies outside the station bounds. The
        // interface goes there.
        Direction outside = java.util.Arrays.stream(Direction.values())
                .filter(direction -> !structure.bounds().contains(helper.absolutePos(ioPort.relative(direction))))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Comprehensive station port had no outside face"));
        BlockPos stationOutputInterface = ioPort.relative(outside);
        // FACING points back at the port, so the interface faces the station.
        helper.setBlock(stationOutputInterface, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(com.weldatra.engineering.block.LogisticsInterfaceBlock.FACING, outside.getOpposite()));

        BlockPos sourceChest = new BlockPos(2, 2, 2);
        BlockPos sourceInterface = sourceChest.west();
        helper.setBlock(sourceChest, net.minecraft.world.level.block.Blocks.CHEST);
        // EAST faces the chest at (2, 2, 2) from its west neighbour.
        helper.setBlock(sourceInterface, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(com.weldatra.engineering.block.LogisticsInterfaceBlock.FACING, Direction.EAST));
        BlockPos outputPosition = stationBackOutside(core, facing);
        BlockPos etgPosition = core.relative(facing.getClockWise(), 3);
        helper.setBlock(outputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(etgPosition, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container source = helper.getLevel().getBlockEntity(helper.absolutePos(sourceChest)) instanceof Container container ? container : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPosition)) instanceof Container container ? container : null;
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(sourceInterface, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity deliver = helper.getBlockEntity(stationOutputInterface, LogisticsInterfaceBlockEntity.class);
        CrystalCoreBlockEntity etg = helper.getBlockEntity(etgPosition, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        if (source == null || output == null || input == null || deliver == null || etg == null) {
            helper.fail("Network-backed station fixture was missing a required block entity");
            return;
        }

        // A fixed network id, different from the ones used by the other network tests here, so
        // those tests do not share a network.
        java.util.UUID networkId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000417");
        com.weldatra.engineering.logistics.LogisticsNetworkSavedData saved =
                com.weldatra.engineering.logistics.LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        // ensureNetwork sets up the network under this id before the interfaces join it.
        saved.ensureNetwork(networkId, "station-input");
        // Both interfaces join the "default" group. The input interface takes from its chest and
        // the output interface delivers into the station.
        if (!input.joinStorageNetwork(networkId, "default", com.weldatra.engineering.storage.StorageAccessMode.INPUT)
                || !deliver.joinStorageNetwork(networkId, "default", com.weldatra.engineering.storage.StorageAccessMode.OUTPUT)) {
            helper.fail("Network-backed station fixture could not join both interfaces to one group");
            return;
        }
        source.setItem(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        etg.etg().receive(1_000, false);
        CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> planks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> ingredients = NonNullList.withSize(25, ItemStack.EMPTY);
        ingredients.set(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                planks.id().identifier().toString(), ingredients, planks.value().assemble(logInput)));
        int blueprintSlot = 27;
        station.setItem(blueprintSlot, blueprint);
        // Only the output chest is configured, so the log must arrive through the network, not
        // from a direct neighbour.
        station.setContainerModeForPosition(helper.absolutePos(outputPosition), 2);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(blueprintSlot, 1, 1)) {
            helper.fail("Network-backed station did not accept the order");
            return;
        }

        boolean committed = false;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, core);
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        // The network chest's log must be gone, 4 planks must be in the output chest, and one
        // craft recorded.
        if (!committed || !source.getItem(0).isEmpty() || countItem(output, net.minecraft.world.item.Items.OAK_PLANKS) != 4
                || station.lastCrafted() != 1) {
            helper.fail("Station did not consume the network chest through its attached output interface: committed="
                    + committed + ", source=" + source.getItem(0) + ", planks="
                    + countItem(output, net.minecraft.world.item.Items.OAK_PLANKS)
                    + ", crafted=" + station.lastCrafted() + ", status=" + station.workStatus()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers());
            return;
        }
        helper.succeed();
    }

    /**
     * Mirrors the previous setup in the other direction. The station's port gets a logistics input
     * interface, and the network's output interface sits west of the left half of a double chest.
     * The left half is full of dirt and the right half empty, so the 4 planks must land in the
     * right half: the network treats the double chest as one inventory.
     */
    private static void comprehensiveStationOutputsToEmptyHalfOfAttachedDoubleChest(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        BlockPos portPos = shell.stream()
                .filter(pos -> helper.getBlockState(pos).is(ModBlocks.COMPREHENSIVE_IO_PORT.get()))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no I/O port"));
        ComprehensiveStationStructure.Result structure = ComprehensiveStationStructure.find(
                helper.getLevel(), helper.absolutePos(corePos)).orElseThrow(
                () -> helper.assertionException("Comprehensive station fixture was incomplete"));
        Direction portOutside = Arrays.stream(Direction.values())
                .filter(direction -> !structure.bounds().contains(helper.absolutePos(portPos.relative(direction))))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station port had no outside face"));
        BlockPos stationInputInterfacePos = portPos.relative(portOutside);
        helper.setBlock(stationInputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get()
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, portOutside.getOpposite()));

        BlockPos contactedChestPos = new BlockPos(2, 2, 2);
        BlockPos partnerChestPos = contactedChestPos.east();
        BlockPos networkOutputInterfacePos = contactedChestPos.west();
        // LEFT and RIGHT chest types with the same facing join the two blocks into one double
        // chest.
        helper.setBlock(contactedChestPos, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.LEFT));
        helper.setBlock(partnerChestPos, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.RIGHT));
        helper.setBlock(networkOutputInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get()
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));

        BlockPos inputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container c ? c : null;
        Container contactedChest = helper.getLevel().getBlockEntity(helper.absolutePos(contactedChestPos)) instanceof Container c ? c : null;
        Container partnerChest = helper.getLevel().getBlockEntity(helper.absolutePos(partnerChestPos)) instanceof Container c ? c : null;
        LogisticsInterfaceBlockEntity stationInput = helper.getBlockEntity(stationInputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity networkOutput = helper.getBlockEntity(
                networkOutputInterfacePos, LogisticsInterfaceBlockEntity.class);
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || contactedChest == null || partnerChest == null || stationInput == null
                || networkOutput == null || etgCore == null) {
            helper.fail("Double-chest station output fixture was missing a required block entity");
            return;
        }

        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000418");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "station-output");
        if (!stationInput.joinStorageNetwork(networkId, "default",
                StorageAccessMode.INPUT) || !networkOutput.joinStorageNetwork(networkId,
                "default", StorageAccessMode.OUTPUT)) {
            helper.fail("Double-chest station output fixture could not join both interfaces to one group");
            return;
        }

        // getContainerSize of this half's block entity covers only that half, so filling it leaves
        // the partner empty.
        for (int slot = 0; slot < contactedChest.getContainerSize(); slot++) {
            contactedChest.setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        input.setItem(0, new ItemStack(Items.OAK_LOG));
        etgCore.etg().receive(1000, false);
        CraftingInput craftingInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Double-chest station output fixture did not accept the order");
            return;
        }
        boolean committed = false;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        // Planks are counted in the partner half only, since the filled half had no room.
        int outputPlanks = countItem(partnerChest, Items.OAK_PLANKS);
        // The station's input chest must be empty, and the partner half must hold 4 planks.
        if (!committed || !input.getItem(0).isEmpty() || outputPlanks != 4 || station.lastCrafted() != 1) {
            helper.fail("Station treated the full contacted half of a large chest as the whole destination: committed="
                    + committed + ", input=" + input.getItem(0) + ", partnerPlanks=" + outputPlanks
                    + ", crafted=" + station.lastCrafted() + ", status=" + station.workStatus()
                    + ", destinations=" + station.outputContainers());
            return;
        }
        helper.succeed();
    }

    /**
     * Builds a 3x3x3 warehouse from (2, 1, 18) to (4, 3, 20): the core at the min corner, casing
     * elsewhere on the shell, and a storage matrix at the centre (3, 2, 19). A logistics output
     * interface at (5, 2, 19) faces west onto the warehouse. After both interfaces join a network,
     * the 4 planks must be stored in the warehouse's own item record, not in a chest.
     */
    private static void comprehensiveStationOutputsToNativeWarehouseThroughNetwork(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        BlockPos portPos = shell.stream()
                .filter(pos -> helper.getBlockState(pos).is(ModBlocks.COMPREHENSIVE_IO_PORT.get()))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no I/O port"));
        ComprehensiveStationStructure.Result stationStructure = ComprehensiveStationStructure.find(
                helper.getLevel(), helper.absolutePos(corePos)).orElseThrow(
                () -> helper.assertionException("Comprehensive station fixture was incomplete"));
        Direction portOutside = Arrays.stream(Direction.values())
                .filter(direction -> !stationStructure.bounds().contains(helper.absolutePos(portPos.relative(direction))))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station port had no outside face"));
        BlockPos stationInputInterfacePos = portPos.relative(portOutside);
        helper.setBlock(stationInputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get()
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, portOutside.getOpposite()));

        BlockPos warehouseMin = new BlockPos(2, 1, 18);
        BlockPos warehouseMax = new BlockPos(4, 3, 20);
        // Shell positions of the warehouse box, with the min corner chosen as the core.
        for (BlockPos pos : LogisticsStorageStructure.shellPositions(warehouseMin, warehouseMax)) {
            helper.setBlock(pos, pos.equals(warehouseMin)
                    ? ModBlocks.LOGISTICS_STORAGE_CORE.get() : ModBlocks.LOGISTICS_STORAGE_CASING.get());
        }
        helper.setBlock(new BlockPos(3, 2, 19), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        BlockPos warehouseInterfacePos = new BlockPos(5, 2, 19);
        helper.setBlock(warehouseInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get()
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));

        BlockPos inputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container c ? c : null;
        LogisticsInterfaceBlockEntity stationInput = helper.getBlockEntity(stationInputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity warehouseOutput = helper.getBlockEntity(warehouseInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsStorageCoreBlockEntity warehouse = helper.getBlockEntity(warehouseMin, LogisticsStorageCoreBlockEntity.class);
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || stationInput == null || warehouseOutput == null || warehouse == null || etgCore == null) {
            helper.fail("Warehouse-backed station fixture was missing a required block entity");
            return;
        }

        // rescanStructure is called so that structureComplete reflects the blocks just placed.
        warehouse.rescanStructure();
        if (!warehouse.structureComplete()) {
            helper.fail("Warehouse-backed station fixture did not form a complete warehouse");
            return;
        }
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000419");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "station-warehouse-output");
        if (!stationInput.joinStorageNetwork(networkId, "default",
                StorageAccessMode.INPUT) || !warehouseOutput.joinStorageNetwork(networkId,
                "default", StorageAccessMode.OUTPUT)) {
            helper.fail("Warehouse-backed station fixture could not join both interfaces to one group");
            return;
        }

        input.setItem(0, new ItemStack(Items.OAK_LOG));
        etgCore.etg().receive(1000, false);
        CraftingInput craftingInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Warehouse-backed station did not accept the order");
            return;
        }
        boolean committed = false;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        // Reads the stored amount for the plank key from the warehouse authority, returned as a
        // long.
        long planks = warehouse.authority().amount(StorageKey.of(new ItemStack(Items.OAK_PLANKS)));
        // outputContainers must be 1: the network route is the station's single destination.
        if (!committed || !input.getItem(0).isEmpty() || planks != 4L
                || station.outputContainers() != 1 || station.lastCrafted() != 1) {
            helper.fail("Station did not publish output into the network warehouse: committed=" + committed
                    + ", input=" + input.getItem(0) + ", planks=" + planks
                    + ", crafted=" + station.lastCrafted() + ", status=" + station.workStatus()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers());
            return;
        }
        helper.succeed();
    }

    /**
     * placeComprehensiveStationMembers puts 8 processing matrices inside, and this test adds a 9th
     * on the first free interior cell. After 11 warm-up ticks the station must report 9. Once
     * running, the order must not complete after 9 ticks but must on the 10th, half the 20 ticks
     * used by the base station.
     */
    private static void comprehensiveStationExtraProcessingMatrixDoublesSpeed(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        // The first interior cell other than the core that is still air. Member placement leaves
        // every cell past the first 12 as air.
        BlockPos extraMatrixPos = ComprehensiveStationStructure.interiorPositions(corePos, front).stream()
                .filter(pos -> !pos.equals(corePos) && helper.getBlockState(pos).isAir())
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no replaceable frame"));
        helper.setBlock(extraMatrixPos, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());

        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container c ? c : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container c ? c : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Processing-matrix speed fixture containers or ETG source were missing");
            return;
        }
        input.setItem(0, new ItemStack(Items.OAK_LOG));
        etgCore.etg().receive(1000, false);

        CraftingInput craftingInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(
                helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(
                helper.absolutePos(outputPos), 2);
        station.toggleBlueprintLock();

        // Warm-up ticks before queuing and running, so the processing matrix count is read from a
        // settled topology.
        tickComprehensiveStation(helper, station, corePos);
        // processingMatrices must be 9: the added matrix plus the 8 from placement.
        if (!station.structureComplete() || station.processingMatrices() != 9) {
            helper.fail("Ninth processing matrix did not form the expected operating profile");
            return;
        }
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Nine-matrix station did not accept its test order");
            return;
        }
        station.toggleRunning();
        // The clock starts with toggleRunning above, and nine ticks must not be enough.
        for (int tick = 0; tick < 9; tick++) tickComprehensiveStationOnce(helper, station, corePos);
        if (station.craftQueue() != 1 || !output.getItem(0).isEmpty()) {
            helper.fail("Ninth processing matrix completed an order before ten ticks");
            return;
        }
        tickComprehensiveStationOnce(helper, station, corePos);
        // The 10th tick commits: queue empty, log used, and 4 planks in the output chest.
        if (station.craftQueue() != 0 || !input.getItem(0).isEmpty()
                || !output.getItem(0).is(Items.OAK_PLANKS.asItem()) || output.getItem(0).getCount() != 4) {
            helper.fail("Ninth processing matrix did not double ordinary production speed");
            return;
        }
        helper.succeed();
    }

    /**
     * The output chest's slot 0 already holds 64 rockets with a custom name. Maintain-stock for
     * the plain rocket recipe must not count them. It must craft a plain rocket with FIREWORKS
     * data and no name, which lands in slot 1 because slot 0 holds a different variant. Both
     * inputs must be used up.
     */
    private static void comprehensiveStationMaintainStockUsesComponentIdentity(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Maintain-stock fixture containers or ETG source were missing");
            return;
        }
        input.setItem(0, new ItemStack(Items.PAPER));
        input.setItem(1, new ItemStack(Items.GUNPOWDER));
        ItemStack otherVariant = new ItemStack(Items.FIREWORK_ROCKET, 64);
        otherVariant.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("other-rocket-variant"));
        output.setItem(0, otherVariant);
        etgCore.etg().receive(1_000, false);
        var craftingInput = net.minecraft.world.item.crafting.CraftingInput.of(
                2,
                1,
                List.of(new ItemStack(Items.PAPER), new ItemStack(Items.GUNPOWDER)));
        var holder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Firework rocket recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.PAPER));
        pattern.set(1, new ItemStack(Items.GUNPOWDER));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                blueprint,
                ComprehensiveStationRecipe.snapshot(
                        holder.id().identifier().toString(),
                        pattern,
                        holder.value().assemble(craftingInput)));
        // The blueprint sits in slot 27 but no order is queued, so maintain-stock works from the
        // library.
        station.setItem(27, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
        station.toggleMaintainStock();
        station.toggleRunning();
        // 11 ticks here plus the 9 below make 20 since running began.
        tickComprehensiveStation(helper, station, corePos);
        for (int i = 0; i < 9; i++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
        // Slot 1 is the first slot free for a new stack, since slot 0 holds the named rockets.
        ItemStack produced = output.getItem(1);
        // The produced stack must be a plain rocket: no custom name, but firework data.
        if (!input.getItem(0).isEmpty()
                || !input.getItem(1).isEmpty()
                || !produced.is(Items.FIREWORK_ROCKET)
                || produced.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)
                || !produced.has(net.minecraft.core.component.DataComponents.FIREWORKS)) {
            helper.fail("Maintain-stock counted a component-distinct output variant as satisfying the target");
            return;
        }
        helper.succeed();
    }

    /**
     * One visible plank order is queued, and maintain-stock is on with a sugar blueprint in the
     * next library slot; the output starts with 64 planks. After 19 ticks neither channel may
     * finish. On the 20th both must: one plank craft and one sugar craft (lastCrafted 2), an empty
     * queue, 64 + 4 = 68 planks and 1 sugar. So maintain-stock neither delays the visible order
     * nor adds to its queue.
     */
    private static void comprehensiveStationMaintainStockHasIndependentHiddenClock(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Independent production-channel fixture was incomplete");
            return;
        }
        input.setItem(0, new ItemStack(Blocks.OAK_LOG));
        input.setItem(1, new ItemStack(Items.SUGAR_CANE));
        output.setItem(0, new ItemStack(Items.OAK_PLANKS, 64));
        etgCore.etg().receive(1_000, false);
        var logInput = net.minecraft.world.item.crafting.CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        var logHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> logPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        logPattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ItemStack logBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                logBlueprint,
                ComprehensiveStationRecipe.snapshot(
                        logHolder.id().identifier().toString(),
                        logPattern,
                        logHolder.value().assemble(logInput)));
        var caneInput = net.minecraft.world.item.crafting.CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        var caneHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, caneInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Sugar cane recipe was unavailable"));
        NonNullList<ItemStack> canePattern = NonNullList.withSize(25, ItemStack.EMPTY);
        canePattern.set(0, new ItemStack(Items.SUGAR_CANE));
        ItemStack caneBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                caneBlueprint,
                ComprehensiveStationRecipe.snapshot(
                        caneHolder.id().identifier().toString(),
                        canePattern,
                        caneHolder.value().assemble(caneInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, logBlueprint);
        // The cane blueprint goes in slot 28, next to the queued plank blueprint.
        station.setItem(librarySlot + 1, caneBlueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
        station.toggleBlueprintLock();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Independent production-channel fixture could not queue its visible order");
            return;
        }
        station.toggleMaintainStock();
        station.toggleRunning();
        // There is no warm-up here, so these 19 ticks plus the next one are the first 20 ticks
        // since running began.
        for (int tick = 0; tick < 19; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
        // The queued order and both inputs are unchanged after 19 ticks.
        if (station.craftQueue() != 1
                || input.getItem(0).getCount() != 1
                || input.getItem(1).getCount() != 1) {
            helper.fail("A station production channel completed before its independent one-second clock");
            return;
        }
        tickComprehensiveStationOnce(helper, station, corePos);
        int planks = 0;
        int sugar = 0;
        for (int slot = 0; slot < output.getContainerSize(); slot++) {
            ItemStack stack = output.getItem(slot);
            if (stack.is(Items.OAK_PLANKS)) {
                planks += stack.getCount();
            } else if (stack.is(Items.SUGAR)) {
                sugar += stack.getCount();
            }
        }
        // lastCrafted 2 counts one craft from each channel on the same tick.
        if (station.lastCrafted() != 2
                || station.craftQueue() != 0
                || planks != 68
                || sugar != 1
                || !input.getItem(0).isEmpty()
                || !input.getItem(1).isEmpty()) {
            helper.fail("Hidden maintain-stock work consumed the visible order clock or entered its queue: crafted="
                    + station.lastCrafted()
                    + ", queue=" + station.craftQueue()
                    + ", planks=" + planks
                    + ", sugar=" + sugar
                    + ", ordinaryWork=" + station.ordinaryProductionWork()
                    + ", maintainWork=" + station.maintainProductionWork());
            return;
        }
        helper.succeed();
    }

    /**
     * Builds a topology snapshot by hand with generation 7 and two endpoints. validate must accept
     * it against the live world, then reject it once the output chest has been replaced, even
     * though a chest is again at the same spot.
     */
    private static void comprehensiveStationTopologySnapshotIsGenerationBound(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        ComprehensiveStationStructure.Result structure = ComprehensiveStationStructure.find(helper.getLevel(), helper.absolutePos(corePos)).orElse(null);
        if (input == null || output == null || structure == null) {
            helper.fail("Topology snapshot fixture did not produce a complete station or endpoints");
            return;
        }
        // Endpoint faces are the chest faces touching the station: the front chest touches with
        // front.getOpposite(), the back chest with front. Modes 1 and 2 make one an input and the
        // other an output.
        ComprehensiveStationTopologySnapshot snapshot = ComprehensiveStationTopologySnapshot.capture(
                7L,
                structure,
                List.of(
                        new ComprehensiveStationTopologySnapshot.Endpoint(helper.absolutePos(inputPos), input, front.getOpposite(), 1),
                        new ComprehensiveStationTopologySnapshot.Endpoint(helper.absolutePos(outputPos), output, front, 2)));
        // generation is returned as captured, and the two endpoints are split by mode into one
        // input and one output.
        if (snapshot.generation() != 7L
                || snapshot.inputEndpoints().size() != 1
                || snapshot.outputEndpoints().size() != 1
                || !snapshot.validate(helper.getLevel(), helper.absolutePos(corePos))) {
            helper.fail("Generation-owned topology snapshot did not expose its captured endpoints");
            return;
        }
        // Iron block then chest: the position holds a chest again, but with a new block entity.
        helper.setBlock(outputPos, Blocks.IRON_BLOCK);
        helper.setBlock(outputPos, Blocks.CHEST);
        // validate must now be false because the output chest's block entity is not the captured
        // one.
        if (snapshot.validate(helper.getLevel(), helper.absolutePos(corePos))) {
            helper.fail("Topology snapshot remained valid after a captured endpoint was replaced");
            return;
        }
        helper.succeed();
    }

    /**
     * After the first 11 ticks the generation must be positive, lastTopologyRefreshes 1, 100
     * structure cells scanned (the whole 5x5x4 volume), and some endpoint probes made. A second 11
     * ticks with nothing changed must keep the same generation and dirty-mark count, so an
     * identical refresh does not mark the station changed.
     */
    private static void comprehensiveStationIdenticalRefreshKeepsGeneration(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        helper.setBlock(stationFrontOutside(corePos, front), Blocks.CHEST);
        helper.setBlock(stationBackOutside(corePos, front), Blocks.CHEST);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        tickComprehensiveStation(helper, station, corePos);
        long firstGeneration = station.topologyGeneration();
        int firstDirtyMarkCount = station.dirtyMarkCount();
        // Checks that the first warm-up produced deterministic counts.
        if (firstGeneration <= 0L
                || station.lastTopologyRefreshes() != 1
                || station.lastStructureCellsScanned() != 100
                || station.lastEndpointProbes() <= 0) {
            helper.fail("Initial station topology counters were not deterministic: generation="
                    + firstGeneration
                    + ", refreshes=" + station.lastTopologyRefreshes()
                    + ", cells=" + station.lastStructureCellsScanned()
                    + ", endpointProbes=" + station.lastEndpointProbes());
            return;
        }
        tickComprehensiveStation(helper, station, corePos);
        // Generation and dirty marks after a second warm-up with no world change must equal those
        // after the first.
        if (station.topologyGeneration() != firstGeneration
                || station.dirtyMarkCount() != firstDirtyMarkCount) {
            helper.fail("Unchanged station refresh mutated persistent state: generation "
                    + firstGeneration + " -> " + station.topologyGeneration()
                    + ", dirty marks " + firstDirtyMarkCount + " -> " + station.dirtyMarkCount());
            return;
        }
        helper.succeed();
    }

    /**
     * Sixteen logs are queued as one row of count 16. After 20 ticks exactly one craft must
     * happen: 1 log in and 4 planks out make 5 item units moved. The inventory slots captured must
     * equal both chests' sizes, the queue drops to 15, the input to 15 logs, and workStatus is 7.
     */
    private static void comprehensiveStationEnforcesItemUnitsPerTick(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Item-budget fixture containers or ETG source were missing");
            return;
        }
        input.setItem(0, new ItemStack(Blocks.OAK_LOG, 16));
        etgCore.etg().receive(1_000, false);
        var craftingInput = net.minecraft.world.item.crafting.CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        var holder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                blueprint,
                ComprehensiveStationRecipe.snapshot(
                        holder.id().identifier().toString(),
                        pattern,
                        holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
        station.toggleBlueprintLock();
        // Warm-up before running and queuing, so these ticks do not count toward the clock.
        tickComprehensiveStation(helper, station, corePos);
        station.toggleRunning();
        // Count 16 in one row, so craftQueue starts at 16.
        if (!station.addQueueFromBlueprintSlot(librarySlot, 16, 1)) {
            helper.fail("Item-budget fixture could not queue its production recipe");
            return;
        }
        for (int tick = 0; tick < 19; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
        // After 19 ticks nothing is crafted and all 16 orders are still queued.
        if (station.lastCrafted() != 0 || station.craftQueue() != 16) {
            helper.fail("Base production clock completed a budgeted order before one second");
            return;
        }
        tickComprehensiveStationOnce(helper, station, corePos);
        // The captured slot count must equal the sum of both chest sizes, so each configured
        // inventory was captured whole.
        if (station.lastItemUnitsMoved() > 16
                || station.lastItemUnitsMoved() != 5
                || station.lastInventorySlotsCaptured() != input.getContainerSize() + output.getContainerSize()
                || station.lastCraftAttempts() != 1
                || station.lastCrafted() != 1
                || station.craftQueue() != 15
                || input.getItem(0).getCount() != 15
                || !output.getItem(0).is(Items.OAK_PLANKS)
                || output.getItem(0).getCount() != 4
                || station.workStatus() != 7) {
            helper.fail("Station production clock crossed its atomic per-tick item budget: moved="
                    + station.lastItemUnitsMoved()
                    + ", capturedSlots=" + station.lastInventorySlotsCaptured()
                    + ", attempts=" + station.lastCraftAttempts()
                    + ", crafted=" + station.lastCrafted()
                    + ", queue=" + station.craftQueue()
                    + ", input=" + input.getItem(0)
                    + ", output=" + output.getItem(0)
                    + ", status=" + station.workStatus());
            return;
        }
        helper.succeed();
    }

   /**
    * The rocket blueprint is in slot 47 and maintain-stock is on. The first running tick must
    * inspect 12 slots, craft nothing and report status 8. The second inspects 9 and starts the
    * maintain clock (work 1); 12 + 9 = 21, the number of slots from 27 to 47. After 18 more ticks
    * (work 19) nothing is crafted; the next tick crafts 3 rockets from the paper and gunpowder.
    * Pausing must then bring slot inspections to 0.
    */
   private static void comprehensiveStationMaintainScanBudgetResumesCursor(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      BlockPos inputPos = stationFrontOutside(corePos, front);
      BlockPos outputPos = stationBackOutside(corePos, front);
      BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
      helper.setBlock(inputPos, Blocks.CHEST);
      helper.setBlock(outputPos, Blocks.CHEST);
      helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
      Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container container ? container : null;
      Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container container1 ? container1 : null;
      CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
      // Each stage below is nested inside the previous one, so a failure message names the first
      // stage that went wrong.
      if (input != null && output != null && etgCore != null) {
         input.setItem(0, new ItemStack(Items.PAPER));
         input.setItem(1, new ItemStack(Items.GUNPOWDER));
         etgCore.etg().receive(1000, false);
         CraftingInput craftingInput = CraftingInput.of(2, 1, List.of(new ItemStack(Items.PAPER), new ItemStack(Items.GUNPOWDER)));
         RecipeHolder<CraftingRecipe> holder = helper.getLevel()
            .recipeAccess()
            .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
            .orElseThrow(() -> helper.assertionException("Firework rocket recipe was unavailable"));
         NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
         pattern.set(0, new ItemStack(Items.PAPER));
         pattern.set(1, new ItemStack(Items.GUNPOWDER));
         ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
         ProcessingBlueprintItem.writeRecipe(
            blueprint, ComprehensiveStationRecipe.snapshot(holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput))
         );
         // Slot 47 is the only library slot holding a blueprint here.
         int validSlot = 47;
         station.setItem(validSlot, blueprint);
         station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
         station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
         // Warm-up ticks before maintain-stock and running are turned on.
         tickComprehensiveStation(helper, station, corePos);
         station.toggleMaintainStock();
         station.toggleRunning();
         tickComprehensiveStationOnce(helper, station, corePos);
         // First running tick: the scan stops at its per-tick budget of 12, before reaching slot
         // 47.
         if (station.lastSlotInspections() == 12 && station.lastCrafted() == 0 && station.workStatus() == 8) {
            tickComprehensiveStationOnce(helper, station, corePos);
            // Second tick: the scan resumes where it stopped and reaches slot 47 after 9 more
            // inspections.
            if (station.lastSlotInspections() == 9 && station.lastCrafted() == 0 && station.maintainProductionWork() == 1) {
               for (int tick = 0; tick < 18; tick++) {
                  tickComprehensiveStationOnce(helper, station, corePos);
               }

               // Work is 19 after the second tick's 1 plus 18 more, so the craft is due on the
               // next tick.
               if (station.lastCrafted() == 0 && station.maintainProductionWork() == 19) {
                  tickComprehensiveStationOnce(helper, station, corePos);
                  // The cached target needs only 1 inspection on the craft tick, and one paper
                  // with one gunpowder yields 3 rockets.
                  if (station.lastSlotInspections() != 1 || station.lastCrafted() != 1 || !input.getItem(0).isEmpty() || !input.getItem(1).isEmpty()
                     || !output.getItem(0).is(Items.FIREWORK_ROCKET) || output.getItem(0).getCount() != 3) {
                     helper.fail(
                        "Maintain-stock clock failed to complete its cached target: inspections="
                           + station.lastSlotInspections()
                           + ", crafted="
                           + station.lastCrafted()
                           + ", input0="
                           + input.getItem(0)
                           + ", input1="
                           + input.getItem(1)
                           + ", output="
                           + output.getItem(0)
                     );
                  } else {
                     // Pausing and ticking once more must leave no inspection work reported, in
                     // both lastSlotInspections and lastWorkCounters.
                     station.toggleRunning();
                     tickComprehensiveStationOnce(helper, station, corePos);
                     if (station.lastSlotInspections() == 0 && station.lastWorkCounters().slotInspections() == 0) {
                        helper.succeed();
                     } else {
                        helper.fail("Paused station retained stale blueprint-inspection work from the previous tick: " + station.lastWorkCounters());
                     }
                  }
               } else {
                  helper.fail("Maintain-stock completed before its independent one-second clock");
               }
            } else {
               helper.fail(
                  "Maintain-stock scan did not resume its cursor into an independent clock: inspections="
                     + station.lastSlotInspections()
                     + ", crafted="
                     + station.lastCrafted()
                     + ", work="
                     + station.maintainProductionWork()
               );
            }
         } else {
            helper.fail(
               "Maintain-stock scan exceeded its first-pass budget: inspections="
                  + station.lastSlotInspections()
                  + ", crafted="
                  + station.lastCrafted()
                  + ", status="
                  + station.workStatus()
            );
         }
      } else {
         helper.fail("Maintain scan budget fixture containers or ETG source were missing");
      }
   }

   /**
    * Removing shell index 0, the I/O port, must on the next single tick raise the topology
    * generation, mark the structure incomplete and set workStatus 2, without waiting for a
    * periodic rescan.
    */
   private static void comprehensiveStationShellChangeInvalidatesImmediately(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      long initialGeneration = station.topologyGeneration();
      BlockPos shellPos = ComprehensiveStationStructure.shellPositions(corePos, front).get(0);
      helper.setBlock(shellPos, Blocks.AIR);
      tickComprehensiveStationOnce(helper, station, corePos);
      // All three conditions come from a single tick after the removal.
      if (station.topologyGeneration() > initialGeneration && !station.structureComplete() && station.workStatus() == 2) {
         helper.succeed();
      } else {
         helper.fail(
            "Shell removal did not invalidate the cached station topology immediately: generation "
               + initialGeneration
               + " -> "
               + station.topologyGeneration()
               + ", complete="
               + station.structureComplete()
               + ", status="
               + station.workStatus()
         );
      }
   }

   /**
    * Thirteen chests touching the shell must all appear as endpoints, across 2 pages, with none
    * excluded. Two pages for 13 rows fits a page size from 7 to 12. After invalidating and one
    * tick, the rows must keep the same order of positions.
    */
   private static void comprehensiveStationPresentsEveryBoundedEndpointInStablePages(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> containerPositions = externalStationPositions(corePos, front, 13);
      // externalStationPositions returns positions from a HashSet, so placement order is
      // arbitrary; the station's own row order is what gets compared.
      containerPositions.forEach(pos -> helper.setBlock(pos, Blocks.CHEST));
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      // containerPresent(12) checks that the 13th row exists, which lies on the second page.
      if (station.endpointCount() != 13 || station.endpointPageCount() != 2 || station.endpointExcludedCount() != 0 || !station.containerPresent(12)) {
         helper.fail(
            "Station hid a bounded endpoint after the first page: endpoints="
               + station.endpointCount()
               + ", pages="
               + station.endpointPageCount()
               + ", excluded="
               + station.endpointExcludedCount()
               + ", row13="
               + station.containerPresent(12)
         );
      } else {
         // Row order before the refresh, recorded as positions.
         List<BlockPos> firstOrder = IntStream.range(0, station.endpointCount()).mapToObj(station::containerPos).toList();
         station.invalidateTopology();
         tickComprehensiveStationOnce(helper, station, corePos);
         List<BlockPos> refreshedOrder = IntStream.range(0, station.endpointCount()).mapToObj(station::containerPos).toList();
         // List equality compares positions in order, so any reordering fails.
         if (!firstOrder.equals(refreshedOrder)) {
            helper.fail("Station endpoint row identity changed across an unchanged refresh");
         } else {
            helper.succeed();
         }
      }
   }

   /**
    * A direct chest and a local station logistics interface sit outside the shell. A remote
    * interface 12 blocks east of the core has a chest to its north and is bound to the local one.
    * After warm-up the direct chest must have provenance 0 and the remote chest provenance 1, both
    * accessible, and endpoint probes must be 130 plus the fixed cost of resolving one remote
    * endpoint.
    */
   private static void comprehensiveStationEndpointRowsExposeProvenanceAndAccessibility(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> external = externalStationPositions(corePos, front, 2);
      BlockPos directPos = external.get(0);
      BlockPos localInterfacePos = external.get(1);
      BlockPos remoteInterfacePos = corePos.offset(12, 0, 0);
      BlockPos remoteContainerPos = remoteInterfacePos.relative(Direction.NORTH);
      helper.setBlock(directPos, Blocks.CHEST);
      helper.setBlock(localInterfacePos, ModBlocks.STATION_LOGISTICS_INTERFACE.get());
      helper.setBlock(remoteInterfacePos, ModBlocks.STATION_LOGISTICS_INTERFACE.get());
      helper.setBlock(remoteContainerPos, Blocks.CHEST);
      LogisticsInterfaceBlockEntity local = helper.getBlockEntity(
         localInterfacePos, LogisticsInterfaceBlockEntity.class
      );
      LogisticsInterfaceBlockEntity remote = helper.getBlockEntity(
         remoteInterfacePos, LogisticsInterfaceBlockEntity.class
      );
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      // bindReciprocal links the pair with roles 1 and 2, and returns false if it cannot.
      if (!LogisticsInterfaceBlockEntity.bindReciprocal(local, 1, remote, 2)) {
         helper.fail("Station endpoint provenance fixture could not bind its Logistics pair");
      } else {
         tickComprehensiveStation(helper, station, corePos);
         BlockPos worldDirectPos = helper.absolutePos(directPos);
         BlockPos worldRemoteContainerPos = helper.absolutePos(remoteContainerPos);
         int directIndex = -1;
         int remoteIndex = -1;

         // Finds the rows of the two chests by world position; an index stays -1 if its chest is
         // absent.
         for (int index = 0; index < station.endpointCount(); index++) {
            if (station.containerPos(index).equals(worldDirectPos)) {
               directIndex = index;
            }

            if (station.containerPos(index).equals(worldRemoteContainerPos)) {
               remoteIndex = index;
            }
         }

         // Both rows must be found before their provenance and accessibility are read.
         if (directIndex >= 0
            && remoteIndex >= 0
            && station.containerProvenance(directIndex) == 0
            && station.containerProvenance(remoteIndex) == 1
            && station.containerAccessible(directIndex)
            && station.containerAccessible(remoteIndex)
            && station.lastEndpointProbes() == 130 + ComprehensiveStationWorkCounters.REMOTE_ENDPOINT_RESOLUTION_PROBES) {
            helper.succeed();
         } else {
            helper.fail(
               "Station endpoint rows did not expose direct/remote provenance and accessibility: direct="
                  + directIndex
                  + ", remote="
                  + remoteIndex
                  + ", endpointProbes="
                  + station.lastEndpointProbes()
            );
         }
      }
   }

   /**
    * A chest found during discovery starts in mode 0: listed, but neither source nor destination,
    * and not saved. cycleContainerMode(0) moves row 0 to mode 1. After one tick it must count as
    * one input, no output, with one saved mode.
    */
   private static void comprehensiveStationNewEndpointRequiresExplicitEnable(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      helper.setBlock(stationFrontOutside(corePos, front), Blocks.CHEST);
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      // Expects mode 0, no input or output counts, and nothing saved for projection.
      if (station.endpointCount() != 1
         || station.containerMode(0) != 0
         || station.inputContainers() != 0
         || station.outputContainers() != 0
         || !station.configuredContainerModesForProjection().isEmpty()) {
         helper.fail(
            "New station endpoint received automation authority during discovery: mode="
               + station.containerMode(0)
               + ", input="
               + station.inputContainers()
               + ", output="
               + station.outputContainers()
               + ", saved="
               + station.configuredContainerModesForProjection().size()
         );
      } else {
         station.cycleContainerMode(0);
         tickComprehensiveStationOnce(helper, station, corePos);
         // Exactly input authority: mode 1, one input, no output, one saved mode.
         if (station.containerMode(0) == 1
            && station.inputContainers() == 1
            && station.outputContainers() == 0
            && station.configuredContainerModesForProjection().size() == 1) {
            helper.succeed();
         } else {
            helper.fail("Explicit endpoint enable did not grant exactly input authority");
         }
      }
   }

   /**
    * Ninety-seven barrels around the shell, each set to mode 3 before discovery. With a cap of 96,
    * exactly 96 must become active, linked, input and output endpoints, 1 must be counted as
    * excluded, and row index 96 must be absent.
    */
   private static void comprehensiveStationExcludesEndpointsBeyondGlobalCap(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> containerPositions = externalStationPositions(corePos, front, 97);
      containerPositions.forEach(pos -> helper.setBlock(pos, Blocks.BARREL));
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      // Modes are set by world position before the first tick, so every barrel would be enabled if
      // it were admitted.
      containerPositions.forEach(pos -> station.setContainerModeForPosition(helper.absolutePos(pos), 3));
      tickComprehensiveStation(helper, station, corePos);
      // Row indices run 0 to 95, so index 96 is the first past the cap.
      int cap = 96;
      // All five counters must equal the cap, or the one excluded endpoint.
      if (station.endpointCount() == cap && station.endpointExcludedCount() == 1 && station.linkedContainers() == cap && station.inputContainers() == cap
         && station.outputContainers() == cap && !station.containerPresent(cap)) {
         helper.succeed();
      } else {
         helper.fail(
            "Station global endpoint cap did not bound operational access: active="
               + station.endpointCount()
               + ", excluded="
               + station.endpointExcludedCount()
               + ", linked="
               + station.linkedContainers()
               + ", input="
               + station.inputContainers()
               + ", output="
               + station.outputContainers()
         );
      }
   }

   /**
    * With 97 barrels and no modes, one refresh must stay within the configured work limits, with 1
    * topology refresh, 100 structure cells and 130 endpoint probes. The limit scaled to 1, 16 and
    * 64 stations must multiply endpoint probes by MAX_ENDPOINT_PROBES_PER_REFRESH and captured
    * slots by 256, with no other factor.
    */
   private static void comprehensiveStationSupportedScaleWorkCountersAreBounded(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> containerPositions = externalStationPositions(corePos, front, 97);
      containerPositions.forEach(pos -> helper.setBlock(pos, Blocks.BARREL));
      ComprehensiveStationBlockEntity station = helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      ComprehensiveStationWorkCounters observed = station.lastWorkCounters();
      // fitsWithin compares the observed counters against the configured limit.
      if (!observed.fitsWithin(ComprehensiveStationWorkCounters.configuredLimit())
         || observed.topologyRefreshes() != 1
         || observed.structureCellsScanned() != 100
         || observed.endpointProbes() != 130) {
         helper.fail("Maximum-endpoint station refresh exceeded or escaped its deterministic work bounds: " + observed);
      } else {
         // Three fleet sizes check that the bound scales linearly.
         for (int activeStations : List.of(1, 16, 64)) {
            ComprehensiveStationWorkCounters.Aggregate bound = ComprehensiveStationWorkCounters.configuredLimit().scale(activeStations);
            if (bound.activeStations() != activeStations
               || bound.endpointProbes() != (long)ComprehensiveStationWorkCounters.MAX_ENDPOINT_PROBES_PER_REFRESH * activeStations
               || bound.inventorySlotsCaptured() != 256L * activeStations) {
               helper.fail(
                  "Station fleet work bound did not scale deterministically for " + activeStations + " active stations: " + bound
               );
               return;
            }
         }

         helper.succeed();
      }
   }

   /**
    * Saving two modes must give ContainerModesSchema 1 with 2 rows. A hand-built tag then mixes
    * one valid row at (8, -10, 3), a duplicate of it with mode 2, a row missing Y, a row with mode
    * 99 at x 100, and 97 valid extras: 101 rows in all. Loading must keep 96: the first copy of
    * the duplicate, no invalid row, and valid rows up to the cap.
    */
   private static void comprehensiveStationContainerModesPersistAsBoundedVersionedRecords(GameTestHelper helper) {
      ComprehensiveStationBlockEntity station = new ComprehensiveStationBlockEntity(
         BlockPos.ZERO, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
      );
      station.setContainerModeForPosition(new BlockPos(8, 2, 3), 1);
      station.setContainerModeForPosition(new BlockPos(4, 1, 9), 2);
      CompoundTag saved = station.saveCustomOnly(helper.getLevel().registryAccess());
      // getIntOr and getListOrEmpty give -1 and an empty list when keys are missing, so a missing
      // key fails the check.
      if (saved.getIntOr("ContainerModesSchema", -1) != 1 || saved.getListOrEmpty("ContainerModes").size() != 2) {
         helper.fail("Station container modes were not written as the bounded versioned format");
      } else {
         CompoundTag encoded = new CompoundTag();
         encoded.putInt("ContainerModesSchema", 1);
         ListTag rows = new ListTag();
         CompoundTag valid = new CompoundTag();
         valid.putInt("X", 8);
         // A negative Y must be accepted as a valid coordinate.
         valid.putInt("Y", -10);
         valid.putInt("Z", 3);
         valid.putInt("Mode", 1);
         rows.add(valid);
         CompoundTag duplicate = valid.copy();
         duplicate.putInt("Mode", 2);
         rows.add(duplicate);
         // No Y key, so the row lacks a coordinate.
         CompoundTag missingCoordinate = new CompoundTag();
         missingCoordinate.putInt("X", 99);
         missingCoordinate.putInt("Z", 99);
         missingCoordinate.putInt("Mode", 2);
         rows.add(missingCoordinate);
         CompoundTag invalidMode = valid.copy();
         invalidMode.putInt("X", 100);
         invalidMode.putInt("Mode", 99);
         rows.add(invalidMode);

         // 97 extra valid rows at distinct x from 200, which together with the first valid row
         // exceed the cap of 96.
         for (int index = 0; index < 97; index++) {
            CompoundTag extra = new CompoundTag();
            extra.putInt("X", 200 + index);
            extra.putInt("Y", 1);
            extra.putInt("Z", 0);
            extra.putInt("Mode", 1);
            rows.add(extra);
         }

         encoded.put("ContainerModes", rows);
         ComprehensiveStationBlockEntity loaded = new ComprehensiveStationBlockEntity(
            BlockPos.ZERO, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
         );
         loaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), encoded));
         List<ComprehensiveStationBlockEntity.ContainerModeConfig> modes = loaded.configuredContainerModesForProjection();
         // firstWins is true only if (8, -10, 3) kept mode 1 from the first row, not mode 2 from
         // the duplicate.
         boolean firstWins = modes.stream().anyMatch(mode -> mode.pos().equals(new BlockPos(8, -10, 3)) && mode.mode() == 1);
         boolean invalidDropped = modes.stream().noneMatch(mode -> mode.pos().equals(new BlockPos(100, -10, 3)));
         // 96 rows kept, the first duplicate winning, and the invalid-mode row gone.
         if (modes.size() != 96 || !firstWins || !invalidDropped) {
            helper.fail(
               "Station mode persistence did not bound or sanitize records: size="
                  + modes.size()
                  + ", firstWins="
                  + firstWins
                  + ", invalidDropped="
                  + invalidDropped
            );
         } else {
            helper.succeed();
         }
      }
   }

   /**
    * Sets mode 3 for 4096 distinct positions (x is the index, y runs from -15 to 15, z is index *
    * 17), then saves. The saved list must hold 96 rows and the uncompressed NBT must be at most
    * 16384 bytes, so repeated configuration cannot grow the save without bound.
    */
   private static void comprehensiveStationModeSaveSizeStaysBoundedAfterChurn(GameTestHelper helper) {
      ComprehensiveStationBlockEntity station = new ComprehensiveStationBlockEntity(
         BlockPos.ZERO, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
      );

      for (int index = 0; index < 4096; index++) {
         station.setContainerModeForPosition(new BlockPos(index, index % 31 - 15, index * 17), 3);
      }

      CompoundTag saved = station.saveCustomOnly(helper.getLevel().registryAccess());

      int encodedBytes;
      try {
         // encodedNbtBytes can throw IOException from the stream; that fails the test rather than
         // skipping the size check.
         encodedBytes = encodedNbtBytes(saved);
      } catch (IOException exception) {
         helper.fail("Station mode-size tracer could not encode NBT: " + exception.getMessage());
         return;
      }

      // Row count read from the saved list, 0 if the key is missing.
      int rows = saved.getListOrEmpty("ContainerModes").size();
      // Both the row cap and the byte ceiling must hold.
      if (rows == 96 && encodedBytes <= 16384) {
         helper.succeed();
      } else {
         helper.fail("Station mode persistence grew beyond its bound after churn: rows=" + rows + ", bytes=" + encodedBytes);
      }
   }

	/**
	 * A configured container mode survives a 19-refresh absence of its endpoint,
	 * is kept when the endpoint returns, and is pruned after a further 20-refresh
	 * absence.
	 */
	private static void comprehensiveStationPrunesModeOnlyAfterLoadedMissingGrace(GameTestHelper helper) {
		// Only the front chest is used, and its mode is set by world position before discovery.
		BlockPos coreRelative = new BlockPos(8, 2, 8);
		Direction front = Direction.NORTH;
		BlockPos endpointRelative = stationFrontOutside(coreRelative, front);
		placeCompleteComprehensiveStation(helper, coreRelative, front);
		helper.setBlock(endpointRelative, Blocks.CHEST);
		ComprehensiveStationBlockEntity core = helper.getBlockEntity(
				coreRelative, ComprehensiveStationBlockEntity.class);
		core.setContainerModeForPosition(helper.absolutePos(endpointRelative), 1);
		// Establish an occupied topology before the endpoint disappears.
		tickComprehensiveStation(helper, core, coreRelative);
		helper.setBlock(endpointRelative, Blocks.AIR);
		// invalidateTopology before each tick forces a refresh on that tick, so 19 iterations are
		// 19 refreshes with the chest absent.
		for (int refresh = 0; refresh < 19; refresh++) {
			core.invalidateTopology();
			tickComprehensiveStationOnce(helper, core, coreRelative);
		}
		// After 19 missing refreshes the saved mode must still be there.
		if (core.configuredContainerModesForProjection().size() != 1) {
			helper.fail("Station pruned a temporarily absent endpoint before its grace expired");
			return;
		}

		// Returning before the grace expires keeps the mode; a later absence
		// must then last a full 20 refreshes before the mode is pruned.
		helper.setBlock(endpointRelative, Blocks.CHEST);
		// One refresh with the chest back, which must find it as row 0, still in mode 1.
		core.invalidateTopology();
		tickComprehensiveStationOnce(helper, core, coreRelative);
		// The returning chest is row 0 and keeps mode 1.
		if (core.endpointCount() != 1 || core.containerMode(0) != 1) {
			helper.fail("A returning endpoint did not retain and reset its configured mode grace");
			return;
		}

		helper.setBlock(endpointRelative, Blocks.AIR);
		// Twenty forced refreshes with the chest absent again, counted from the reset above.
		for (int refresh = 0; refresh < 20; refresh++) {
			core.invalidateTopology();
			tickComprehensiveStationOnce(helper, core, coreRelative);
		}
		// After 20 missing refreshes the saved mode must be gone.
		if (!core.configuredContainerModesForProjection().isEmpty()) {
			helper.fail("Station retained an endpoint after the complete loaded-missing grace");
			return;
		}
		helper.succeed();
	}

	/**
	 * Transfer requires both ends to prove identity and reciprocal binding with
	 * versioned NBT. A loaded stale binding is cleared; an unloaded counterpart
	 * waits and is never force-loaded or replaced by a coincident coordinate.
	 */
	private static void logisticsLinkRequiresIdentityReciprocityAndLoadedCounterpart(GameTestHelper helper) {
		// Two station logistics interfaces six blocks apart, each with a chest to its north. The
		// test binds them, checks that the link persists and that three bad saved forms are
		// rejected, and moves one stone. It then checks that a replaced sink breaks the link and
		// that a far, unloaded counterpart leaves the link waiting.
		BlockPos sourceRelative = new BlockPos(4, 2, 4);
		BlockPos sinkRelative = new BlockPos(10, 2, 4);
		BlockPos sourceContainerRelative = sourceRelative.relative(Direction.NORTH);
		BlockPos sinkContainerRelative = sinkRelative.relative(Direction.NORTH);
		helper.setBlock(sourceRelative, ModBlocks.STATION_LOGISTICS_INTERFACE.get());
		helper.setBlock(sinkRelative, ModBlocks.STATION_LOGISTICS_INTERFACE.get());
		helper.setBlock(sourceContainerRelative, Blocks.CHEST);
		helper.setBlock(sinkContainerRelative, Blocks.CHEST);
		LogisticsInterfaceBlockEntity sourceInterface = helper.getBlockEntity(
				sourceRelative, LogisticsInterfaceBlockEntity.class);
		LogisticsInterfaceBlockEntity sinkInterface = helper.getBlockEntity(
				sinkRelative, LogisticsInterfaceBlockEntity.class);
		Container sourceContainer = helper.getLevel().getBlockEntity(
				helper.absolutePos(sourceContainerRelative)) instanceof Container container ? container : null;
		Container sinkContainer = helper.getLevel().getBlockEntity(
				helper.absolutePos(sinkContainerRelative)) instanceof Container container ? container : null;
		if (sourceInterface == null || sinkInterface == null
				|| sourceContainer == null || sinkContainer == null) {
			helper.fail("Logistics identity fixture did not create both interfaces and adjacent containers");
			return;
		}
		sourceContainer.setItem(0, new ItemStack(Items.STONE));
		// Roles 1 and 2 go to source and sink; the reloaded source below must report role 1.
		if (!LogisticsInterfaceBlockEntity.bindReciprocal(
				sourceInterface, 1, sinkInterface, 2)) {
			helper.fail("Logistics identity fixture did not accept a valid reciprocal pair");
			return;
		}

		// A saved link must round-trip, while a future link schema, a malformed
		// role and a coordinate-only legacy link must all load without a link.
		var registries = helper.getLevel().registryAccess();
		// The saved source data is the base for the round trip and for each bad variant, each
		// loaded into a new interface at the same position.
		CompoundTag persistedSource = sourceInterface.saveCustomOnly(registries);
		LogisticsInterfaceBlockEntity reloadedSource = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				ModBlocks.STATION_LOGISTICS_INTERFACE.get().defaultBlockState());
		reloadedSource.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, persistedSource));
		CompoundTag futureSource = persistedSource.copy();
		// LinkSchema 2 is newer than the reader accepts.
		futureSource.putInt("LinkSchema", 2);
		LogisticsInterfaceBlockEntity rejectedFuture = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				ModBlocks.STATION_LOGISTICS_INTERFACE.get().defaultBlockState());
		rejectedFuture.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, futureSource));
		CompoundTag malformedRoleSource = persistedSource.copy();
		// The rejected loads must report role 0, and a saved role of 0 is treated as malformed.
		malformedRoleSource.putInt("Role", 0);
		LogisticsInterfaceBlockEntity rejectedMalformedRole = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				ModBlocks.STATION_LOGISTICS_INTERFACE.get().defaultBlockState());
		rejectedMalformedRole.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, malformedRoleSource));
		// Removing LinkSchema, EndpointId and LinkedEndpointId leaves only the coordinates of the
		// link.
		CompoundTag coordinateOnlyLegacy = persistedSource.copy();
		coordinateOnlyLegacy.remove("LinkSchema");
		coordinateOnlyLegacy.remove("EndpointId");
		coordinateOnlyLegacy.remove("LinkedEndpointId");
		LogisticsInterfaceBlockEntity rejectedCoordinateOnlyLegacy = new LogisticsInterfaceBlockEntity(
				sourceInterface.getBlockPos(),
				ModBlocks.STATION_LOGISTICS_INTERFACE.get().defaultBlockState());
		rejectedCoordinateOnlyLegacy.loadCustomOnly(TagValueInput.create(
				ProblemReporter.DISCARDING, registries, coordinateOnlyLegacy));
		// The round trip must keep the endpoint id, the linked endpoint id and role 1. Each
		// rejected load must have no linked position and role 0.
		if (!reloadedSource.endpointId().equals(sourceInterface.endpointId()) || !Objects.equals(
				reloadedSource.linkedEndpointId(), sinkInterface.endpointId())
				|| reloadedSource.role() != 1 || rejectedFuture.hasLinkedPos()
				|| rejectedFuture.role() != 0 || rejectedMalformedRole.hasLinkedPos()
				|| rejectedMalformedRole.role() != 0 || rejectedCoordinateOnlyLegacy.hasLinkedPos()
				|| rejectedCoordinateOnlyLegacy.role() != 0) {
			helper.fail("Logistics link identity schema did not round-trip or reject a future binding");
			return;
		}

		// Validation must be VALID, and a one-item transfer between the interface positions must
		// move the stone from the source chest into the sink chest.
		if (sourceInterface.linkValidation(helper.getLevel()) != LogisticsLinkIdentity.Status.VALID
				|| LogisticsNetworkAccess.transferBetweenInterfaces(helper.getLevel(),
						helper.absolutePos(sourceRelative), helper.absolutePos(sinkRelative), 1) != 1
				|| !sourceContainer.getItem(0).isEmpty() || !sinkContainer.getItem(0).is(Items.STONE)) {
			helper.fail("Valid identity-safe source/sink link did not transfer one item");
			return;
		}

		// Same source and same coordinate still cannot revive the old logical
		// link after the sink is replaced; the stale link is cleared from the source.
		UUID originalSink = sinkInterface.endpointId();
		// Air then the interface block creates a new sink, with a new endpoint id, at the same
		// position.
		helper.setBlock(sinkRelative, Blocks.AIR);
		helper.setBlock(sinkRelative, ModBlocks.STATION_LOGISTICS_INTERFACE.get());
		LogisticsInterfaceBlockEntity replacement = helper.getBlockEntity(
				sinkRelative, LogisticsInterfaceBlockEntity.class);
		// The source is pointed at the same position with the earlier sink's id and role 1.
		sourceInterface.setLink(helper.absolutePos(sinkRelative), originalSink, 1);
		// reconcileLink must report BROKEN and clear the link, since the new sink's id differs
		// from the stored one.
		if (replacement == null || sourceInterface.reconcileLink(helper.getLevel())
				!= LogisticsLinkIdentity.Status.BROKEN || sourceInterface.hasLinkedPos()) {
			helper.fail("A same-coordinate replacement inherited a stale Logistics link");
			return;
		}

		// A relative position far from the test structure; the test expects the chunk there to be
		// unloaded.
		BlockPos farUnloadedCounterpart = new BlockPos(1024, 2, 1024);
		// A random id, since the counterpart's identity cannot be read while it is unloaded.
		sourceInterface.setLink(helper.absolutePos(farUnloadedCounterpart), UUID.randomUUID(), 1);
		// Both validation and reconcile must report WAITING_UNLOADED, and the link must remain
		// set.
		if (sourceInterface.linkValidation(helper.getLevel()) != LogisticsLinkIdentity.Status.WAITING_UNLOADED
				|| sourceInterface.reconcileLink(helper.getLevel()) != LogisticsLinkIdentity.Status.WAITING_UNLOADED
				|| !sourceInterface.hasLinkedPos()) {
			helper.fail("An unloaded Logistics counterpart was force-loaded or cleared prematurely");
			return;
		}
		helper.succeed();
	}

	/** The Collector Prism generates nothing for 19 ticks and exactly one ETG on the 20th. */
	private static void collectorPrismGeneratesExactlyOneEtgPerSecond(GameTestHelper helper) {
		// Ticks are driven directly with the prism's world position and current state, so the
		// count is exact.
		BlockPos relative = new BlockPos(8, 3, 8);
		helper.setBlock(relative, ModBlocks.COLLECTOR_PRISM.get());
		CollectorPrismBlockEntity collector = helper.getBlockEntity(relative,
				CollectorPrismBlockEntity.class);
		BlockPos absolute = helper.absolutePos(relative);
		for (int tick = 0; tick < 19; tick++) {
			CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
					helper.getLevel().getBlockState(absolute), collector);
		}
		// After 19 ticks nothing has been generated.
		if (collector.etg().stored() != 0) {
			helper.fail("Collector Prism generated ETG before one second elapsed");
			return;
		}
		CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
				helper.getLevel().getBlockState(absolute), collector);
		if (collector.etg().stored() != 1) {
			helper.fail("Collector Prism did not generate exactly one ETG after one second");
			return;
		}
		helper.succeed();
	}

	/** Transfer uses only the bound Core, and exactly eight ETG moves in one transfer. */
	private static void collectorPrismTransfersOnlyToBoundCore(GameTestHelper helper) {
		// The collector starts with 12 ETG and is bound to a core five blocks east, with a second,
		// unbound core directly above it. One tick must move 8 to the bound core and none to the
		// adjacent unbound one, leaving 12 - 8 = 4.
		BlockPos collectorRelative = new BlockPos(8, 3, 8);
		BlockPos boundRelative = collectorRelative.offset(5, 0, 0);
		// The unbound core is the closer one, so adjacency alone must not cause a transfer.
		BlockPos unboundRelative = collectorRelative.above();
		helper.setBlock(collectorRelative, ModBlocks.COLLECTOR_PRISM.get());
		helper.setBlock(boundRelative, ModBlocks.ETG_CRYSTAL_CORE.get());
		helper.setBlock(unboundRelative, ModBlocks.ETG_CRYSTAL_CORE.get());
		CollectorPrismBlockEntity collector = helper.getBlockEntity(
				collectorRelative, CollectorPrismBlockEntity.class);
		CrystalCoreBlockEntity bound = helper.getBlockEntity(
				boundRelative, CrystalCoreBlockEntity.class);
		CrystalCoreBlockEntity unbound = helper.getBlockEntity(
				unboundRelative, CrystalCoreBlockEntity.class);
		collector.etg().receive(12, false);
		// bindCore takes the core's world position from its block entity.
		collector.bindCore(bound.getBlockPos());
		BlockPos absolute = helper.absolutePos(collectorRelative);
		CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
				helper.getLevel().getBlockState(absolute), collector);
		// Exactly 8 must reach the bound core, with 4 left behind.
		if (bound.etg().stored() != 8 || unbound.etg().stored() != 0
				|| collector.etg().stored() != 4) {
			helper.fail("Collector Prism transferred outside its explicit Pointer link");
			return;
		}
		helper.succeed();
	}

	/** A temporary obstruction preserves ETG and binding, and clearing it resumes the same link. */
	private static void collectorPrismPausesBlockedLinkAndResumesWhenClear(GameTestHelper helper) {
		// A 13 by 13 stone wall two blocks east of the collector blocks the path to a core four
		// blocks east. The collector is filled to capacity and bound. For 20 ticks nothing may
		// move and the binding must stay. Then one stone on the direct line is removed, and within
		// 20 ticks the link must become operational and move 8.
		BlockPos collectorRelative = new BlockPos(8, 8, 8);
		BlockPos boundRelative = collectorRelative.offset(4, 0, 0);
		BlockPos obstruction = collectorRelative.offset(2, 0, 0);
		helper.setBlock(collectorRelative, ModBlocks.COLLECTOR_PRISM.get());
		helper.setBlock(boundRelative, ModBlocks.ETG_CRYSTAL_CORE.get());
		// Wall off the path between the Collector and the bound Core.
		for (int localY = -6; localY <= 6; localY++) {
			// The wall spans y and z from -6 to 6 around the obstruction cell.
			for (int localZ = -6; localZ <= 6; localZ++) {
				helper.setBlock(obstruction.offset(0, localY, localZ), Blocks.STONE);
			}
		}

		CollectorPrismBlockEntity collector = helper.getBlockEntity(
				collectorRelative, CollectorPrismBlockEntity.class);
		CrystalCoreBlockEntity bound = helper.getBlockEntity(
				boundRelative, CrystalCoreBlockEntity.class);
		// Starting at capacity keeps the stored amount fixed while blocked, even though 20 ticks
		// would otherwise generate 1 ETG, so any drop can only come from a transfer.
		int preservedEtg = collector.etg().capacity();
		collector.etg().receive(preservedEtg, false);
		collector.bindCore(bound.getBlockPos());
		BlockPos absolute = helper.absolutePos(collectorRelative);
		for (int tick = 0; tick < 20; tick++) {
			CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
					helper.getLevel().getBlockState(absolute), collector);
		}
		// Nothing moved, nothing lost, binding kept.
		if (bound.etg().stored() != 0 || collector.etg().stored() != preservedEtg
				|| !collector.isBoundTo(bound.getBlockPos())) {
			helper.fail("Blocked Collector Prism link transferred or lost its retained binding");
			return;
		}
		// Open a single gap on the direct line between the Collector and the Core.
		helper.setBlock(obstruction, Blocks.AIR);
		// Recorded for the failure message only; it does not affect the outcome.
		boolean clearedPathValidates = CollectorCoreLinkRules.canLink(
				helper.getLevel(), absolute, bound.getBlockPos());
		// The loop stops at the first tick after which the link reports operational, so the test
		// expects that tick to have moved one batch of 8.
		for (int tick = 0; tick < 20
				&& !collector.isLinkOperational(); tick++) {
			CollectorPrismBlockEntity.tick(helper.getLevel(), absolute,
					helper.getLevel().getBlockState(absolute), collector);
		}
		// Eight is the same batch size seen in collectorPrismTransfersOnlyToBoundCore.
		int transferred = 8;
		// Bound core 8, collector capacity minus 8, and the link operational.
		if (bound.etg().stored() != transferred
				|| collector.etg().stored() != preservedEtg - transferred
				|| !collector.isLinkOperational()) {
			helper.fail("Collector Prism link did not resume after its path was cleared (path="
					+ clearedPathValidates + ", coreEtg=" + bound.etg().stored()
					+ ", prismEtg=" + collector.etg().stored()
					+ ", operational=" + collector.isLinkOperational()
					+ ", openingAir=" + helper.getBlockState(obstruction).isAir() + ")");
			return;
		}
		helper.succeed();
	}

	/** Pointer clicks on a Collector Prism and a Crystal Core select and bind instead of showing block status. */
	private static void pointerRightClickRoutesPastBlockStatusAndBindsCore(GameTestHelper helper) {
		// A mock survival player holding a Pointer clicks the prism and then a core four blocks
		// east. The first click must leave a selection on the Pointer. The second must bind the
		// prism to the core and clear the selection.
		BlockPos collectorRelative = new BlockPos(8, 3, 8);
		BlockPos coreRelative = collectorRelative.offset(4, 0, 0);
		helper.setBlock(collectorRelative, ModBlocks.COLLECTOR_PRISM.get());
		helper.setBlock(coreRelative, ModBlocks.ETG_CRYSTAL_CORE.get());
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER.get()));

		BlockPos absoluteCollector = helper.absolutePos(collectorRelative);
		BlockPos absoluteCore = helper.absolutePos(coreRelative);
		helper.useBlock(collectorRelative, player, new BlockHitResult(
				Vec3.atCenterOf(absoluteCollector), Direction.UP, absoluteCollector, false));
		// A missing selection means the prism's own click handling ran instead of the Pointer's.
		if (PointerItem.selection(player.getMainHandItem()).isEmpty()) {
			helper.fail("Collector Prism status handling intercepted the Pointer selection click");
			return;
		}
		helper.useBlock(coreRelative, player, new BlockHitResult(
				Vec3.atCenterOf(absoluteCore), Direction.UP, absoluteCore, false));
		CollectorPrismBlockEntity collector = helper.getBlockEntity(
				collectorRelative, CollectorPrismBlockEntity.class);
		// The binding is checked on the prism, and the selection on the Pointer stack in the main
		// hand.
		if (!collector.isBoundTo(absoluteCore)
				|| PointerItem.selection(player.getMainHandItem()).isPresent()) {
			helper.fail("Crystal Core status handling intercepted the Pointer binding click");
			return;
		}
		helper.succeed();
	}

	/**
	 * Malformed queue and container-mode rows are skipped on load without
	 * damaging the inventory or the valid rows stored beside them.
	 */
	private static void malformedStationRowsDoNotCorruptInventoryOrValidRecords(GameTestHelper helper) {
		// A station with a named blueprint in the library and one saved mode is saved. Bad queue
		// and mode rows are then added to that tag before it is loaded into a new station.
		ComprehensiveStationBlockEntity source = new ComprehensiveStationBlockEntity(BlockPos.ZERO,
				ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState());
		// A library slot holds a named Processing Blueprint that corrupt rows
		// must not alter.
		final int librarySlot = 27;
		// The name makes the stack distinct, so ItemStack.matches below detects any change to it.
		ItemStack protectedBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
		protectedBlueprint.set(DataComponents.CUSTOM_NAME, Component.literal("protected-blueprint"));
		source.setItem(librarySlot, protectedBlueprint.copy());
		BlockPos modeContainer = new BlockPos(17, -4, 9);
		// A mode at a position far from the station, set to mode 2.
		source.setContainerModeForPosition(modeContainer, 2);
		// The tag supplies the inventory and the valid mode row that the bad rows are appended to.
		CompoundTag tag = source.saveCustomOnly(helper.getLevel().registryAccess());

		// Queue: one canonical row written through the codec, followed by a row
		// whose recipe is a plain string instead of a recipe payload.
		NonNullList<ItemStack> oakPattern = NonNullList.withSize(25, ItemStack.EMPTY);
		oakPattern.set(0, new ItemStack(Items.OAK_LOG));
		// Written with count 3 below; the target must report queueCount(0) 3 and craftQueue 3.
		ComprehensiveStationRecipe validOakRecipe = ComprehensiveStationRecipe.snapshot(
				"minecraft:oak_planks", oakPattern, new ItemStack(Items.OAK_PLANKS, 4));
		// Written through the codec, so the valid row has exactly the current saved form.
		TagValueOutput queueOutput = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		ComprehensiveStationQueueCodec.write(queueOutput, "Queue",
				List.of(new ComprehensiveStationQueueCodec.Entry(0, 3, validOakRecipe)));
		ListTag queueRows = new ListTag();
		// Codec rows are copied into a plain ListTag so a raw CompoundTag can be appended after
		// them.
		queueRows.addAll(queueOutput.buildResult().getListOrEmpty("Queue"));
		// QueueSchema 3 with a plain string where the recipe payload belongs.
		CompoundTag unknownRecipeKind = new CompoundTag();
		unknownRecipeKind.putInt("Index", 1);
		unknownRecipeKind.putInt("Count", 1);
		unknownRecipeKind.putInt("QueueSchema", 3);
		unknownRecipeKind.putString("ComprehensiveStationRecipe", "minecraft:missing_payload");
		queueRows.add(unknownRecipeKind);
		tag.put("Queue", queueRows);

		// Mode: the saved valid row, followed by a row missing its Y coordinate.
		ListTag modeRows = new ListTag();
		// The valid row comes from the saved tag, so its form matches what the station writes.
		modeRows.addAll(tag.getListOrEmpty("ContainerModes"));
		CompoundTag invalidPayload = new CompoundTag();
		invalidPayload.putInt("X", 99);
		invalidPayload.putInt("Z", 99);
		invalidPayload.putInt("Mode", 1);
		modeRows.add(invalidPayload);
		tag.put("ContainerModes", modeRows);

		// A new station loads the altered tag; the saved station is not reused.
		ComprehensiveStationBlockEntity target = new ComprehensiveStationBlockEntity(BlockPos.ZERO,
				ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState());
		target.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING,
				helper.getLevel().registryAccess(), tag));

		boolean validModeSurvived = target.configuredContainerModesForProjection().stream()
				.anyMatch(mode -> mode.pos().equals(modeContainer) && mode.mode() == 2);
		// The blueprint must be unchanged, row 0 must keep count 3 with oak planks as its output,
		// craftQueue must count only that row, and exactly one mode, the valid one, must remain.
		if (!ItemStack.matches(protectedBlueprint, target.getItem(librarySlot))
				|| target.queueCount(0) != 3
				|| target.queueOutputItemId(0) != BuiltInRegistries.ITEM.getId(Items.OAK_PLANKS)
				|| target.craftQueue() != 3
				|| target.configuredContainerModesForProjection().size() != 1 || !validModeSurvived) {
			helper.fail("Malformed station rows damaged inventory or unrelated valid records");
			return;
		}
		helper.succeed();
	}

    // Exposes duplicate and out-of-range slot indices on its top face.
    private static final class MalformedFaceContainer extends SimpleContainer implements WorldlyContainer {
        /**
         * Three slots, so valid indices are 0 to 2.
         */
        private MalformedFaceContainer() {
            super(3);
        }

        @Override
        public int[] getSlotsForFace(Direction direction) {
            // A duplicate 1, a negative -1 and an out-of-range 99 surround the valid 1 and 2.
            // malformedSidedSlotListIsSanitized expects {1, 2}.
            return direction == Direction.UP ? new int[]{1, 1, -1, 2, 99} : new int[0];
        }

        @Override
        public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
            return true;
        }

        @Override
        public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
            return true;
        }
    }

    /**
     * Builds a save in the legacy form: the modes schema key is removed, and the queue gets a row
     * in the old layout with no QueueSchema. The data is loaded, saved and loaded again. The
     * blueprint must survive both loads, row 0 must keep count 4 with sugar as output, and the
     * mode must survive. The resave must write ContainerModesSchema 1 and save the queue row with
     * QueueSchema 1.
     */
    private static void legacyStationRoundTripPreservesInventoryAndUnverifiedQueue(GameTestHelper helper) {
        int librarySlot = 27;
        ItemStack protectedBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        protectedBlueprint.set(DataComponents.CUSTOM_NAME, Component.literal("old-world-blueprint"));
        BlockPos legacyModePos = new BlockPos(31, 5, -12);

        ComprehensiveStationBlockEntity seed = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        seed.setItem(librarySlot, protectedBlueprint.copy());
        seed.setContainerModeForPosition(legacyModePos, 1);
        CompoundTag legacy = seed.saveCustomOnly(helper.getLevel().registryAccess());
        // Without this key the mode list is read in its legacy form.
        legacy.remove("ContainerModesSchema");

        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugarHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, sugarInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        ListTag queue = new ListTag();
        // Old-layout fields: recipe id, output item key and count, and an ingredient list of item
        // key and count, with no pattern and no QueueSchema.
        CompoundTag legacyRow = new CompoundTag();
        legacyRow.putInt("Index", 0);
        legacyRow.putInt("Count", 4);
        legacyRow.putString("ComprehensiveStationRecipe", sugarHolder.id().identifier().toString());
        legacyRow.putString("OutputItem", BuiltInRegistries.ITEM.getKey(Items.SUGAR).toString());
        legacyRow.putInt("OutputCount", 1);
        ListTag ingredients = new ListTag();
        CompoundTag ingredient = new CompoundTag();
        ingredient.putString("Item", BuiltInRegistries.ITEM.getKey(Items.SUGAR_CANE).toString());
        ingredient.putInt("Count", 1);
        ingredients.add(ingredient);
        legacyRow.put("Ingredients", ingredients);
        queue.add(legacyRow);
        legacy.put("Queue", queue);

        ComprehensiveStationBlockEntity firstLoad = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        firstLoad.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                legacy
        ));

        // The resave shows the migrated form that later loads will see.
        CompoundTag migratedSave = firstLoad.saveCustomOnly(helper.getLevel().registryAccess());
        ComprehensiveStationBlockEntity secondLoad = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        secondLoad.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                migratedSave
        ));

        // The mode must survive at its position with mode 1 after the migration cycle.
        boolean modeSurvived = secondLoad.configuredContainerModesForProjection().stream()
                .anyMatch(mode -> mode.pos().equals(legacyModePos) && mode.mode() == 1);
        // -1 when the saved queue is empty or its first row lacks QueueSchema.
        int savedQueueSchema = migratedSave.getListOrEmpty("Queue").isEmpty()
                ? -1
                : migratedSave.getListOrEmpty("Queue").getCompoundOrEmpty(0).getIntOr("QueueSchema", -1);
        // QueueSchema 1 in the resave means the legacy row is kept as an unverified record instead
        // of being rewritten as a current recipe.
        if (ItemStack.matches(protectedBlueprint, firstLoad.getItem(librarySlot))
                && ItemStack.matches(protectedBlueprint, secondLoad.getItem(librarySlot))
                && secondLoad.queueCount(0) == 4
                && secondLoad.queueOutputItemId(0) == BuiltInRegistries.ITEM.getId(Items.SUGAR)
                && modeSurvived
                && migratedSave.getIntOr("ContainerModesSchema", -1) == 1
                && savedQueueSchema == 1) {
            helper.succeed();
        } else {
            helper.fail("Legacy station did not survive a migration save cycle: firstItem="
                    + firstLoad.getItem(librarySlot)
                    + ", secondItem=" + secondLoad.getItem(librarySlot)
                    + ", queue=" + secondLoad.queueCount(0)
                    + ", queueSchema=" + savedQueueSchema
                    + ", mode=" + modeSurvived);
        }
    }

    /**
     * Writing 288 entries must store 256 rows. Reading 544 rows with a limit of 256 must inspect
     * 512, report truncated and return no entries, so reading stops at twice the limit even when
     * every row is rejected.
     */
    private static void processingQueuePersistenceIsBoundedOnReadAndWrite(GameTestHelper helper) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                "minecraft:oak_planks",
                pattern,
                new ItemStack(Items.OAK_PLANKS, 4)
        );

        List<ComprehensiveStationQueueCodec.Entry> oversizedEntries = new ArrayList<>();
        // 288 exceeds the 256 write cap by 32.
        for (int index = 0; index < 288; index++) {
            oversizedEntries.add(new ComprehensiveStationQueueCodec.Entry(index, 1, recipe));
        }

        TagValueOutput written = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ComprehensiveStationQueueCodec.write(written, "Queue", oversizedEntries);
        int writtenRows = written.buildResult().getListOrEmpty("Queue").size();

        TagValueOutput malformed = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ValueOutput.ValueOutputList rows = malformed.childrenList("Queue");
        // 544 rows, more than the 512 the reader is expected to inspect.
        for (int index = 0; index < 544; index++) {
            ValueOutput row = rows.addChild();
            // Index -1 and no recipe, so each row is rejected and none counts toward the entry
            // limit.
            row.putInt("Index", -1);
            row.putInt("Count", 1);
        }
        ComprehensiveStationQueueCodec.ReadResult read = ComprehensiveStationQueueCodec.readWithStats(
                TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, malformed.buildResult()),
                "Queue",
                256
        );

        // Expects 256 written, 512 inspected, truncated, and no entries.
        if (writtenRows == 256
                && read.inspectedRows() == 512
                && read.truncated()
                && read.entries().isEmpty()) {
            helper.succeed();
        } else {
            helper.fail("Queue persistence limits were not symmetric and bounded: written=" + writtenRows
                    + ", inspected=" + read.inspectedRows()
                    + ", truncated=" + read.truncated());
        }
    }

    /**
     * With the 4 storage matrices from member placement, queueCapacity is 32. Filling 32 rows of
     * count 1 gives ADDED, and one more gives QUEUE_FULL. After a storage matrix is replaced by a
     * frame and the topology invalidated, adding must return INSUFFICIENT_STORAGE even before a
     * tick, and capacity must then read 0. The 32 queued rows must stay and survive a save and
     * load.
     */
    private static void stationQueueRuntimeCapacityMatchesPersistence(GameTestHelper helper) {
        BlockPos stationPos = new BlockPos(8, 2, 8);
        placeCompleteComprehensiveStation(helper, stationPos, Direction.NORTH);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos,
                ComprehensiveStationBlockEntity.class
        );
        // Warm-up so queueCapacity reflects the placed storage matrices.
        tickComprehensiveStation(helper, station, stationPos);

        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugarHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, sugarInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.SUGAR_CANE));
        ItemStack blueprint = new ItemStack(
                ModItems.PROCESSING_BLUEPRINT.get()
        );
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                sugarHolder.id().identifier().toString(),
                pattern,
                sugarHolder.value().assemble(sugarInput)
        ));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.toggleBlueprintLock();

        int runtimeCapacity = station.queueCapacity();
        // (slot, 1, runtimeCapacity) means count 1 per row and as many rows as the capacity, so
        // the queue ends exactly full.
        ComprehensiveStationBlockEntity.BlueprintQueueResult fill =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, runtimeCapacity);
        ComprehensiveStationBlockEntity.BlueprintQueueResult overflow =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, 1);
        BlockPos removedStorage = ComprehensiveStationStructure.interiorPositions(stationPos, Direction.NORTH).stream()
                .filter(pos -> helper.getBlockState(pos).is(ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get()))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Station capacity fixture had no storage matrix"));
        // A frame replaces the first storage matrix found inside.
        helper.setBlock(removedStorage, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        // Called before the add below, which must already refuse the order.
        station.invalidateTopology();
        ComprehensiveStationBlockEntity.BlueprintQueueResult immediateAdmissionAfterRemoval =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, 1);
        tickComprehensiveStationOnce(helper, station, stationPos);
        int reducedCapacity = station.queueCapacity();
        CompoundTag saved = station.saveCustomOnly(helper.getLevel().registryAccess());
        ComprehensiveStationBlockEntity loaded = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        loaded.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                saved
        ));
        int restoredRows = 0;
        // Counts rows of count 1 across 256 indices, the persisted maximum given in the failure
        // message.
        for (int index = 0; index < 256; index++) {
            // Only rows with count 1 are counted, matching the fill call above.
            if (loaded.queueCount(index) == 1) {
                restoredRows++;
            }
        }

        // All conditions must hold together; the failure message prints each value.
        if (runtimeCapacity == 32
                && fill == ComprehensiveStationBlockEntity.BlueprintQueueResult.ADDED
                && overflow == ComprehensiveStationBlockEntity.BlueprintQueueResult.QUEUE_FULL
                && overflow.messageKey().endsWith(".queue_full")
                && immediateAdmissionAfterRemoval
                        == ComprehensiveStationBlockEntity.BlueprintQueueResult.INSUFFICIENT_STORAGE
                && reducedCapacity == 0
                && station.queuedOrderRows() == runtimeCapacity
                && restoredRows == runtimeCapacity) {
            helper.succeed();
        } else {
            helper.fail("Storage-matrix queue capacity did not survive persistence: runtime="
                    + runtimeCapacity + ", hardMax=256"
                    + ", reducedCapacity=" + reducedCapacity
                    + ", persistent=256"
                    + ", fill=" + fill
                    + ", overflow=" + overflow
                    + ", immediateAfterRemoval=" + immediateAdmissionAfterRemoval
                    + ", restored=" + restoredRows);
        }
    }

    /**
     * Eleven consecutive ticks. Tests use this as a warm-up before queuing. Where running is
     * already on, these ticks count toward the 20-tick clock, as in the 11 + 8 + 1 of
     * comprehensiveStationCommitsCurrentRecipeAtomically.
     */
    private static void tickComprehensiveStation(GameTestHelper helper, ComprehensiveStationBlockEntity station, BlockPos corePos) {
        for (int tick = 0; tick < 11; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
    }

    /**
     * Sums the counts of every stack of the item in every slot, ignoring data components.
     */
    private static int countItem(Container container, Item item) {
        int count = 0;
        // Reads through getItem, so on a TrackingContainer this also raises the read counter.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Calls the station's static tick with the core's world position and current state, advancing
     * it exactly one step per call.
     */
    private static void tickComprehensiveStationOnce(GameTestHelper helper, ComprehensiveStationBlockEntity station, BlockPos corePos) {
        BlockPos worldCorePos = helper.absolutePos(corePos);
        ComprehensiveStationBlockEntity.tick(
                helper.getLevel(),
                worldCorePos,
                helper.getLevel().getBlockState(worldCorePos),
                station
        );
    }

    /**
     * The hollow placement already includes the core, an I/O port and the members; this name is
     * used where a test needs a working station.
     */
    private static void placeCompleteComprehensiveStation(GameTestHelper helper, BlockPos corePos, Direction front) {
        placeHollowComprehensiveStation(helper, corePos, front);
    }

    /**
     * Order matters. Frames go on every shell position first; the first shell position then
     * becomes the I/O port; then comes the core with its facing; then the interior members, which
     * skip the core cell.
     */
    private static void placeHollowComprehensiveStation(GameTestHelper helper, BlockPos corePos, Direction front) {
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        for (BlockPos pos : shell) {
            helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        }
        helper.setBlock(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get());
        // The core's FACING is set to the same front passed to shellPositions and
        // interiorPositions.
        helper.setBlock(corePos, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, front));
        placeComprehensiveStationMembers(
                helper,
                corePos,
                ComprehensiveStationStructure.interiorPositions(corePos, front)
        );
    }

    /**
     * Same as placeHollowComprehensiveStation, but driven by explicit bounds. The core position is
     * given separately and lies inside them.
     */
    private static void placeRectangularComprehensiveStation(
            GameTestHelper helper,
            ComprehensiveStationStructure.Bounds bounds,
            BlockPos corePos,
            Direction front
    ) {
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(bounds);
        for (BlockPos pos : shell) {
            helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        }
        helper.setBlock(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get());
        helper.setBlock(corePos, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, front));
        placeComprehensiveStationMembers(
                helper,
                corePos,
                ComprehensiveStationStructure.interiorPositions(bounds)
        );
    }

    /**
     * A 3x3 ring on x and z from corePos to corePos + 2, with the centre (1, 0, 1) left empty. The
     * core then replaces the frame at the ring's (0, 0, 0) corner, giving 8 boundary blocks and 1
     * interior cell.
     */
    private static void placeDimensionUpdaterRing(GameTestHelper helper, BlockPos corePos) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                // True for the 8 cells on the ring's edge, false only for the centre.
                if (x == 0 || x == 2 || z == 0 || z == 2) {
                    helper.setBlock(corePos.offset(x, 0, z), ModBlocks.DIMENSION_FRAME.get());
                }
            }
        }
        helper.setBlock(corePos, ModBlocks.DIMENSION_UPDATER_CORE.get());
    }

    /**
     * Fills positions in list order: the first 8 non-core cells get processing matrices, the next
     * 4 storage matrices, and the rest air. Tests rely on these counts: a 9th matrix doubles
     * speed, and 4 storage matrices give a queue capacity of 32.
     */
    private static void placeComprehensiveStationMembers(GameTestHelper helper, BlockPos corePos, List<BlockPos> positions) {
        int processing = 0;
        int storage = 0;
        for (BlockPos pos : positions) {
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
                // Clearing the rest leaves the air that
                // comprehensiveStationExtraProcessingMatrixDoublesSpeed uses for its extra matrix.
                helper.setBlock(pos, Blocks.AIR);
            }
        }
    }

    /**
     * Two blocks from the core toward the front. A chest here is found by the station as an
     * endpoint, as comprehensiveStationNewEndpointRequiresExplicitEnable checks.
     */
    private static BlockPos stationFrontOutside(BlockPos corePos, Direction front) {
        return corePos.relative(front, 2);
    }

    /**
     * Four blocks from the core toward the back, on the opposite side from stationFrontOutside.
     */
    private static BlockPos stationBackOutside(BlockPos corePos, Direction front) {
        return corePos.relative(front.getOpposite(), 4);
    }

    /**
     * Collects cells next to shell cells but outside the station volume until count is reached.
     * Edge and corner shell cells have several outside neighbours, and the set drops cells reached
     * twice. The result is a copy of a HashSet, so its order is unspecified. Too few cells throws
     * IllegalArgumentException.
     */
    private static List<BlockPos> externalStationPositions(
            BlockPos corePos,
            Direction front,
            int count
    ) {
        Set<BlockPos> volume = new HashSet<>(
                ComprehensiveStationStructure.volumePositions(corePos, front)
        );
        Set<BlockPos> selected = new HashSet<>();
        for (BlockPos shellPos : ComprehensiveStationStructure.shellPositions(corePos, front)) {
            for (Direction direction : Direction.values()) {
                BlockPos candidate = shellPos.relative(direction).immutable();
                if (volume.contains(candidate)) continue;
                selected.add(candidate);
                if (selected.size() == count) return List.copyOf(selected);
            }
        }
        throw new IllegalArgumentException(
                "Station structure exposes fewer external positions than requested"
        );
    }

    private static ItemStack legacyProcessingBlueprint(String recipeId, ItemStack output, List<ItemStack> inputs) {
        CompoundTag tag = new CompoundTag();
        tag.putString("ComprehensiveStationRecipe", recipeId);
        tag.putString(
                "OutputItem",
                BuiltInRegistries.ITEM.getKey(output.getItem()).toString()
        );
        tag.putInt("OutputCount", output.getCount());
        LinkedHashMap<Item, Integer> counts = new LinkedHashMap<>();
        for (ItemStack input : inputs) {
            if (!input.isEmpty()) counts.merge(input.getItem(), 1, Integer::sum);
        }
        ListTag ingredients = new ListTag();
        counts.forEach((item, count) -> {
            CompoundTag ingredient = new CompoundTag();
            ingredient.putString("Item", BuiltInRegistries.ITEM.getKey(item).toString());
            ingredient.putInt("Count", count);
            ingredients.add(ingredient);
        });
        tag.put("Ingredients", ingredients);
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        blueprint.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return blueprint;
    }

    private static int encodedNbtBytes(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.write(tag, output);
        }
        return bytes.size();
    }

    private static void malformedSidedSlotListIsSanitized(GameTestHelper helper) {
        int[] visibleSlots = AutomationInventoryAccess.visibleSlots(new MalformedFaceContainer(), Direction.UP);
        if (!Arrays.equals(visibleSlots, new int[]{1, 2})) {
            helper.fail("Automation access did not sanitize duplicate or out-of-range sided slots");
            return;
        }
        helper.succeed();
    }

    private static void sidedDestinationUsesOnlySlotsExposedForFace(GameTestHelper helper) {
        FaceRestrictedContainer destination = new FaceRestrictedContainer();
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(destination, Direction.UP, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.InsertionPlan plan = AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE));
        AutomationInventoryTransaction.CommitResult result = AutomationInventoryTransaction.commitInsertion(plan, List.of(endpoint));
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED || !plan.remainder().isEmpty()) {
            helper.fail("Sided destination rejected an item despite having one exposed empty slot");
            return;
        }
        if (!destination.getItem(0).isEmpty() || !destination.getItem(1).is(Blocks.STONE.asItem()) || destination.getItem(1).getCount() != 1) {
            helper.fail("Sided destination used a slot that was not exposed for the contacted face");
            return;
        }
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData(environment, Identifier.withDefaultNamespace("empty"), 100, 0, true, Rotation.NONE, false, 1, 1, false, 1);
    }

    private static final class FaceRestrictedContainer extends SimpleContainer implements WorldlyContainer {
        private FaceRestrictedContainer() {
            super(2);
        }

        public int[] getSlotsForFace(Direction side) {
            return side == Direction.UP ? new int[]{1} : new int[0];
        }

        public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }

        public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }
    }

    private static final class PermissionRestrictedContainer extends SimpleContainer implements WorldlyContainer {
        private final boolean containerInsertAllowed;
        private final boolean faceInsertAllowed;
        private final boolean containerExtractAllowed;
        private final boolean faceExtractAllowed;

        private PermissionRestrictedContainer(boolean containerInsertAllowed, boolean faceInsertAllowed, boolean containerExtractAllowed, boolean faceExtractAllowed) {
            super(1);
            this.containerInsertAllowed = containerInsertAllowed;
            this.faceInsertAllowed = faceInsertAllowed;
            this.containerExtractAllowed = containerExtractAllowed;
            this.faceExtractAllowed = faceExtractAllowed;
        }

        public int[] getSlotsForFace(Direction side) {
            return new int[]{0};
        }

        public boolean canPlaceItem(int index, ItemStack stack) {
            return this.containerInsertAllowed;
        }

        public boolean canTakeItem(Container target, int index, ItemStack stack) {
            return this.containerExtractAllowed;
        }

        public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
            return this.faceInsertAllowed;
        }

        public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
            return this.faceExtractAllowed;
        }
    }

    private static class TrackingContainer extends SimpleContainer {
        private final int maxStackSize;
        private int getItemCount;
        private int setItemCount;
        private int changedCount;

        private TrackingContainer(int size) {
            this(size, 64);
        }

        private TrackingContainer(int size, int maxStackSize) {
            super(size);
            this.maxStackSize = maxStackSize;
        }

        public int getMaxStackSize(ItemStack stack) {
            return Math.min(this.maxStackSize, super.getMaxStackSize(stack));
        }

        public ItemStack getItem(int slotIndex) {
            ++this.getItemCount;
            return super.getItem(slotIndex);
        }

        public void setItem(int slotIndex, ItemStack stack) {
            ++this.setItemCount;
            super.setItem(slotIndex, stack);
        }

        public void setChanged() {
            ++this.changedCount;
            super.setChanged();
        }

        protected final void resetMutationCounts() {
            this.setItemCount = 0;
            this.changedCount = 0;
        }

        protected final void resetReadCount() {
            this.getItemCount = 0;
        }

        protected final int getItemCount() {
            return this.getItemCount;
        }

        protected final int setItemCount() {
            return this.setItemCount;
        }

        protected final int changedCount() {
            return this.changedCount;
        }
    }
}
