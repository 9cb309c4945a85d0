/*
 * Registers and runs game tests for the warehouse storage blocks and the logistics network:
 * multiblock scanning, long-count persistence, component-exact item keys, the standard item
 * capability, terminal paging and transfers, wireless terminal binding, interface filters and
 * network routing. register creates two environment holders and wraps each static test method in a
 * DirectGameTestInstance, whose run method hands the GameTestHelper straight to that method. Each
 * test places blocks through the helper, drives the mod's API directly and reports through
 * helper.fail followed by return, or through helper.succeed. The network registry and the wireless
 * binding table are fetched per server with get(server), so every test on the same server shares
 * them. buildStorageShell is the shared builder for warehouse shells.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.LogisticsInputInterfaceBlock;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.LogisticsOutputInterfaceBlock;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.item.WirelessStorageTerminalItem;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.logistics.LogisticsNetworkService;
import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.ContainerStorageAdapter;
import com.weldatra.engineering.storage.LogisticsStorageStructure;
import com.weldatra.engineering.storage.LogisticsStorageTerminalPage;
import com.weldatra.engineering.storage.LogisticsStorageTerminalTransfer;
import com.weldatra.engineering.storage.LogisticsWarehouseRuntimeIndex;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageAmounts;
import com.weldatra.engineering.storage.StorageAuthority;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageKeyFilter;
import com.weldatra.engineering.storage.StorageNetworkConfigurationState;
import com.weldatra.engineering.storage.WirelessTerminalBindings;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Holds only static members. The private constructor below keeps it from being instantiated, so
 * register is the only entry point.
 */
public final class StorageNetworkGameTests {
    /**
     * 10^12, far above Integer.MAX_VALUE (about 2.1 × 10^9). Tests use it to show that counts
     * survive insert, reload and routing as long values without being truncated to int.
     */
    private static final long TRILLION = 1_000_000_000_000L;

    private StorageNetworkGameTests() {
    }

    /**
     * Called with the game-test registration event. Each test id lives under "storage/" in the
     * etg_engineering namespace. The name given to DirectGameTestInstance must equal the part of
     * the id after "storage/", because the instance builds its test-function key from that same
     * prefix and name. If one side is renamed without the other, the test id and its function key
     * no longer match.
     */
    public static void register(RegisterGameTestsEvent event) {
        // Default environment for almost every test. It is an AllOf built from no definitions, so
        // it adds no setup of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("storage/default"), new TestEnvironmentDefinition.AllOf());
        // A second, equally empty environment under its own id. Only the casing-mounted interface
        // test uses it, which keeps that test in an environment separate from the others.
        Holder<TestEnvironmentDefinition<?>> warehouseCasingEnvironment = event.registerEnvironment(id("storage/warehouse_casing_adapter"), new TestEnvironmentDefinition.AllOf());
        // Every registration follows the same pattern: an id, an instance with the matching bare
        // name, the shared TestData for the chosen environment, and a method reference to the test
        // body.
        event.registerTest(id("storage/rectangular_cuboid_structure_is_complete"), new DirectGameTestInstance("rectangular_cuboid_structure_is_complete", testData(environment), StorageNetworkGameTests::rectangularCuboidStructureIsComplete));
        event.registerTest(id("storage/warehouse_without_matrix_has_zero_capacity_and_is_incomplete"), new DirectGameTestInstance("warehouse_without_matrix_has_zero_capacity_and_is_incomplete", testData(environment), StorageNetworkGameTests::warehouseWithoutMatrixHasZeroCapacityAndIsIncomplete));
        event.registerTest(id("storage/trillion_stock_survives_block_entity_reload"), new DirectGameTestInstance("trillion_stock_survives_block_entity_reload", testData(environment), StorageNetworkGameTests::trillionStockSurvivesBlockEntityReload));
        event.registerTest(id("storage/container_adapter_preserves_component_identity"), new DirectGameTestInstance("container_adapter_preserves_component_identity", testData(environment), StorageNetworkGameTests::containerAdapterPreservesComponentIdentity));
        event.registerTest(id("storage/warehouse_exposes_transactional_standard_item_capability"), new DirectGameTestInstance("warehouse_exposes_transactional_standard_item_capability", testData(environment), StorageNetworkGameTests::warehouseExposesTransactionalStandardItemCapability));
        event.registerTest(id("storage/warehouse_terminal_pages_and_searches_exact_component_keys"), new DirectGameTestInstance("warehouse_terminal_pages_and_searches_exact_component_keys", testData(environment), StorageNetworkGameTests::warehouseTerminalPagesAndSearchesExactComponentKeys));
        event.registerTest(id("storage/warehouse_terminal_transfer_conserves_stock_when_inventory_is_almost_full"), new DirectGameTestInstance("warehouse_terminal_transfer_conserves_stock_when_inventory_is_almost_full", testData(environment), StorageNetworkGameTests::warehouseTerminalTransferConservesStockWhenInventoryIsAlmostFull));
        event.registerTest(id("storage/warehouse_core_opens_a_bounded_dedicated_terminal"), new DirectGameTestInstance("warehouse_core_opens_a_bounded_dedicated_terminal", testData(environment), StorageNetworkGameTests::warehouseCoreOpensABoundedDedicatedTerminal));
        event.registerTest(id("storage/wireless_terminal_opens_bound_loaded_warehouse_beyond_local_reach"), new DirectGameTestInstance("wireless_terminal_opens_bound_loaded_warehouse_beyond_local_reach", testData(environment), StorageNetworkGameTests::wirelessTerminalOpensBoundLoadedWarehouseBeyondLocalReach));
        event.registerTest(id("storage/wireless_terminal_binding_is_server_owned_and_owner_scoped"), new DirectGameTestInstance("wireless_terminal_binding_is_server_owned_and_owner_scoped", testData(environment), StorageNetworkGameTests::wirelessTerminalBindingIsServerOwnedAndOwnerScoped));
        event.registerTest(id("storage/wireless_terminal_session_requires_anchored_credential"), new DirectGameTestInstance("wireless_terminal_session_requires_anchored_credential", testData(environment), StorageNetworkGameTests::wirelessTerminalSessionRequiresAnchoredCredential));
        event.registerTest(id("storage/wireless_terminal_fails_closed_for_duplicate_warehouse_identity"), new DirectGameTestInstance("wireless_terminal_fails_closed_for_duplicate_warehouse_identity", testData(environment), StorageNetworkGameTests::wirelessTerminalFailsClosedForDuplicateWarehouseIdentity));
        event.registerTest(id("storage/network_manager_opens_without_interface_or_warehouse"), new DirectGameTestInstance("network_manager_opens_without_interface_or_warehouse", testData(environment), StorageNetworkGameTests::networkManagerOpensWithoutInterfaceOrWarehouse));
        event.registerTest(id("storage/network_interface_routes_grouped_output_without_pair_binding"), new DirectGameTestInstance("network_interface_routes_grouped_output_without_pair_binding", testData(environment), StorageNetworkGameTests::networkInterfaceRoutesGroupedOutputWithoutPairBinding));
        event.registerTest(id("storage/input_interface_without_output_keeps_source_stock"), new DirectGameTestInstance("input_interface_without_output_keeps_source_stock", testData(environment), StorageNetworkGameTests::inputInterfaceWithoutOutputKeepsSourceStock));
        event.registerTest(id("storage/input_interface_whitelist_collects_only_matching_items"), new DirectGameTestInstance("input_interface_whitelist_collects_only_matching_items", testData(environment), StorageNetworkGameTests::inputInterfaceWhitelistCollectsOnlyMatchingItems));
        event.registerTest(id("storage/logistics_interface_filter_rules_survive_reload"), new DirectGameTestInstance("logistics_interface_filter_rules_survive_reload", testData(environment), StorageNetworkGameTests::logisticsInterfaceFilterRulesSurviveReload));
        event.registerTest(id("storage/output_interface_filter_keeps_rejected_stock_in_source"), new DirectGameTestInstance("output_interface_filter_keeps_rejected_stock_in_source", testData(environment), StorageNetworkGameTests::outputInterfaceFilterKeepsRejectedStockInSource));
        event.registerTest(id("storage/filter_rules_distinguish_components_items_mods_tags_durability_and_blacklists"), new DirectGameTestInstance("filter_rules_distinguish_components_items_mods_tags_durability_and_blacklists", testData(environment), StorageNetworkGameTests::filterRulesDistinguishComponentsItemsModsTagsDurabilityAndBlacklists));
        event.registerTest(id("storage/network_interface_configuration_survives_reload"), new DirectGameTestInstance("network_interface_configuration_survives_reload", testData(environment), StorageNetworkGameTests::networkInterfaceConfigurationSurvivesReload));
        event.registerTest(id("storage/fixed_direction_interfaces_reject_mode_switching_and_pair_binding"), new DirectGameTestInstance("fixed_direction_interfaces_reject_mode_switching_and_pair_binding", testData(environment), StorageNetworkGameTests::fixedDirectionInterfacesRejectModeSwitchingAndPairBinding));
        event.registerTest(id("storage/input_interface_imports_from_another_native_warehouse"), new DirectGameTestInstance("input_interface_imports_from_another_native_warehouse", testData(environment), StorageNetworkGameTests::inputInterfaceImportsFromAnotherNativeWarehouse));
        // This is the only test registered against the casing environment rather than the default
        // one.
        event.registerTest(id("storage/interfaces_on_warehouse_casing_route_complete_warehouse_stock"), new DirectGameTestInstance("interfaces_on_warehouse_casing_route_complete_warehouse_stock", testData(warehouseCasingEnvironment), StorageNetworkGameTests::interfacesOnWarehouseCasingRouteCompleteWarehouseStock));
        // The AE2 tests are registered only when a mod with id "ae2" is loaded. They receive the
        // default environment holder, so they share its settings.
        if (ModList.get().isLoaded("ae2")) {
            Ae2StorageGameTests.register(event, environment);
        }
    }

    /**
     * Checks the scan of a 3x3x4 cuboid. The box holds 3·3·4 = 36 cells and its interior holds
     * 1·1·2 = 2 cells, so the shell is 34 blocks. Those 34 blocks are the core at min plus 33
     * casings. One interior cell gets a matrix and the other stays as placed by the level.
     */
    private static void rectangularCuboidStructureIsComplete(GameTestHelper helper) {
        BlockPos min = new BlockPos(1, 1, 1);
        BlockPos max = new BlockPos(3, 3, 4);
        // The core sits at the min corner. The loop compares each shell position to this one, so
        // only one position receives the core block.
        BlockPos corePos = min;
        // The test expects shellPositions to yield exactly the 34 boundary cells, because the
        // result must later report 34 shell blocks.
        for (BlockPos pos : LogisticsStorageStructure.shellPositions(min, max)) {
            helper.setBlock(pos, pos.equals(corePos) ? ModBlocks.LOGISTICS_STORAGE_CORE.get() : ModBlocks.LOGISTICS_STORAGE_CASING.get());
        }
        // (2,2,2) is one of the two interior cells, (2,2,2) and (2,2,3). The expected matrix count
        // is therefore 1.
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(corePos, LogisticsStorageCoreBlockEntity.class);
        // The structure is rescanned explicitly so that structureResult reflects the blocks placed
        // earlier in this same call. The test never waits for ticks.
        core.rescanStructure();
        // An empty Optional becomes null, so the first condition below catches a scan that
        // produced no result before any size accessor is called.
        LogisticsStorageStructure.Result structure = core.structureResult().orElse(null);
        // Size checks use the min/max spans: x 1..3 is 3, y 1..3 is 3, z 1..4 is 4. The shell and
        // matrix counts must also match the figures traced above.
        if (structure == null
                || structure.xSize() != 3
                || structure.ySize() != 3
                || structure.zSize() != 4
                || structure.shellBlocks() != 34
                || structure.storageMatrices() != 1
        ) {
            helper.fail("Storage core rejected a complete 3x3x4 cuboid shell");
            return;
        }
        helper.succeed();
    }

    /**
     * A 3x3x3 shell has a single interior cell at (2,2,2), and here it is left without a matrix.
     * The warehouse must report itself incomplete with zero key capacity, and it must refuse
     * stock.
     */
    private static void warehouseWithoutMatrixHasZeroCapacityAndIsIncomplete(GameTestHelper helper) {
        BlockPos min = new BlockPos(1, 1, 1);
        buildStorageShell(helper, min, new BlockPos(3, 3, 3));
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(min, LogisticsStorageCoreBlockEntity.class);
        core.rescanStructure();
        // A plain stone key with no components is enough to probe whether the authority accepts
        // anything at all.
        StorageKey key = StorageKey.of(new ItemStack(Items.STONE));
        // The insert uses COMMIT, so any non-zero return would mean stock had really been stored.
        // The expected return is 0 accepted.
        if (core.structureComplete()
                || core.keyCapacity() != 0L
                || core.authority().insert(key, 1L, StorageInterface.Action.COMMIT) != 0L
        ) {
            helper.fail("Warehouse without a matrix became active or accepted stock");
            return;
        }
        helper.succeed();
    }

    /**
     * Stores 10^12 of a component-named stone, then reserves 400 and puts 150 into transit. It
     * saves and reloads into a fresh block entity and expects the exact three-part amounts back.
     */
    private static void trillionStockSurvivesBlockEntityReload(GameTestHelper helper) {
        BlockPos pos = new BlockPos(1, 1, 1);
        buildStorageShell(helper, pos, new BlockPos(3, 3, 3));
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageCoreBlockEntity original = helper.getBlockEntity(pos, LogisticsStorageCoreBlockEntity.class);
        original.rescanStructure();
        ItemStack namedStone = new ItemStack(Items.STONE);
        // The custom name makes this key differ from plain stone. A reload that kept only the item
        // type would fail the equality check below.
        namedStone.set(DataComponents.CUSTOM_NAME, Component.literal("Persistent trillion"));
        StorageKey key = StorageKey.of(namedStone);
        original.authority().insert(key, TRILLION, StorageInterface.Action.COMMIT);
        original.authority().reserve(key, 400L);
        original.authority().beginTransit(key, 150L);

        // Only the block entity's custom data is serialized. It is read into a brand-new entity
        // with the same position and state, so nothing carries over except what the tag holds.
        CompoundTag saved = original.saveCustomOnly(helper.getLevel().registryAccess());
        // The fresh entity has no level yet. The order is load the tag, then attach the level,
        // then onLoad.
        LogisticsStorageCoreBlockEntity reloaded = new LogisticsStorageCoreBlockEntity(original.getBlockPos(), original.getBlockState());
        reloaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), saved));
        // The level is attached before onLoad so that the structure revalidation has a world to
        // scan.
        reloaded.setLevel(helper.getLevel());
        // 重新加载后重新校验结构。
        reloaded.onLoad();
        StorageAmounts amounts = reloaded.authority().amounts(key);
        // Expected: TRILLION − 400 available, then 250, then 150. The last two add up to the 400
        // reserved, so the test expects beginTransit to draw its 150 out of the reservation,
        // leaving 250 reserved. Any other split, or a count cut to int, fails.
        if (!amounts.equals(new StorageAmounts(TRILLION - 400L, 250L, 150L))) {
            helper.fail("Storage reload lost exact key identity or long counts");
            return;
        }
        helper.succeed();
    }

    /**
     * The container starts with 8 named stone in slot 0 of 2 slots. Extracting 8 plain stone must
     * take 0. Extracting 3 named stone takes 3 and leaves 5. Inserting 4 named stone gives 5 + 4 =
     * 9, which must all count under the named key.
     */
    private static void containerAdapterPreservesComponentIdentity(GameTestHelper helper) {
        ItemStack namedStone = new ItemStack(Items.STONE, 8);
        namedStone.set(DataComponents.CUSTOM_NAME, Component.literal("Reserved variant"));
        StorageKey namedKey = StorageKey.of(namedStone);
        StorageKey plainKey = StorageKey.of(new ItemStack(Items.STONE));
        SimpleContainer container = new SimpleContainer(2);
        container.setItem(0, namedStone.copy());
        // The adapter wraps the container with null as its second argument and the BOTH access
        // mode, because this test extracts and inserts through one adapter.
        ContainerStorageAdapter adapter = new ContainerStorageAdapter(container, null, StorageAccessMode.BOTH);

        // The stack's only item is stone, but with a custom name. A plain-stone request must not
        // match it, so 0 is expected even though 8 stone exist.
        long plainExtracted = adapter.extract(plainKey, 8L, StorageInterface.Action.COMMIT);
        long namedExtracted = adapter.extract(namedKey, 3L, StorageInterface.Action.COMMIT);
        // The 4 inserted named stone must merge with or sit beside the remaining 5 under the same
        // key. With a 64-item stack limit, 9 fits in slot 0.
        long inserted = adapter.insert(namedKey, 4L, StorageInterface.Action.COMMIT);
        if (plainExtracted != 0L
                || namedExtracted != 3L
                || inserted != 4L
                || adapter.amount(namedKey) != 9L
        ) {
            helper.fail("Container Adapter merged or extracted a different data-component identity");
            return;
        }
        helper.succeed();
    }

    /**
     * Queries the NeoForge item capability on a complete warehouse core. One transaction is
     * committed and another is left open, then the authority is checked to see which change
     * survived.
     */
    private static void warehouseExposesTransactionalStandardItemCapability(GameTestHelper helper) {
        BlockPos min = new BlockPos(1, 1, 1);
        buildStorageShell(helper, min, new BlockPos(3, 3, 3));
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(min, LogisticsStorageCoreBlockEntity.class);
        core.rescanStructure();
        // The helper works in test-relative coordinates, so min is converted with absolutePos
        // before the world-level capability lookup. The side context is null.
        ResourceHandler<ItemResource> handler = Capabilities.Item.BLOCK.getCapability(
                helper.getLevel(),
                helper.absolutePos(min),
                core.getBlockState(),
                core,
                null
        );
        if (handler == null) {
            helper.fail("Complete warehouse did not expose the standard item capability");
            return;
        }

        // Declared outside the try block so the committed insert count can be checked after the
        // transaction has closed.
        int inserted;
        // Root transaction one inserts 64 stone and commits, so the stone must land in the
        // warehouse authority.
        try (Transaction transaction = Transaction.openRoot()) {
            inserted = handler.insert(ItemResource.of(Items.STONE), 64, transaction);
            transaction.commit();
        }
        // 未提交的事务应被回滚。
        try (Transaction transaction = Transaction.openRoot()) {
            handler.insert(ItemResource.of(Items.DIAMOND), 32, transaction);
        }

        // All three facts are checked together: 64 accepted, 64 stone stored, 0 diamonds stored.
        if (inserted != 64
                || core.authority().amount(StorageKey.of(new ItemStack(Items.STONE))) != 64L
                || core.authority().amount(StorageKey.of(new ItemStack(Items.DIAMOND))) != 0L
        ) {
            helper.fail("Warehouse capability did not commit and roll back transactionally");
            return;
        }
        helper.succeed();
    }

    /**
     * Builds terminal pages from a standalone authority holding 60 stone keys that differ only by
     * custom name. It checks paging, quantity sorting, exact-name search, and a query that
     * combines a mod token and a tag token.
     */
    private static void warehouseTerminalPagesAndSearchesExactComponentKeys(GameTestHelper helper) {
        StorageAuthority<StorageKey> authority = new StorageAuthority<>();
        for (int index = 0; index < 60; index++) {
            ItemStack variant = new ItemStack(Items.STONE);
            variant.set(DataComponents.CUSTOM_NAME, Component.literal("terminal-variant-" + index));
            // Indices 0..58 store amounts 1..59, and index 59 stores TRILLION. That makes variant
            // 59 the clear first row under QUANTITY_DESCENDING.
            authority.insert(StorageKey.of(variant), index == 59 ? TRILLION : index + 1L, StorageInterface.Action.COMMIT);
        }

        // An empty search string is expected to match every key, since the page must report all 60
        // total rows. Page index 0 is the first page.
        LogisticsStorageTerminalPage firstPage = LogisticsStorageTerminalPage.build(
                authority.snapshot(),
                "",
                LogisticsStorageTerminalPage.Sort.QUANTITY_DESCENDING,
                0
        );
        // "terminal-variant-17" is not the start of any other name here, because indices stop at
        // 59 and no "170"–"179" exists. Exactly one row should match.
        LogisticsStorageTerminalPage searched = LogisticsStorageTerminalPage.build(
                authority.snapshot(),
                "terminal-variant-17",
                LogisticsStorageTerminalPage.Sort.NAME_ASCENDING,
                0
        );
        // A separate authority holds only 64 oak planks, so the combined "@minecraft
        // #minecraft:planks" query can be checked to match exactly that one key.
        StorageAuthority<StorageKey> taggedAuthority = new StorageAuthority<>();
        taggedAuthority.insert(StorageKey.of(new ItemStack(Items.OAK_PLANKS)), 64L, StorageInterface.Action.COMMIT);
        LogisticsStorageTerminalPage tagged = LogisticsStorageTerminalPage.build(
                taggedAuthority.snapshot(),
                "@minecraft #minecraft:planks",
                LogisticsStorageTerminalPage.Sort.ITEM_ID_ASCENDING,
                0
        );

        // 60 rows with 54 on the first page means pages of 54 and 6, so pageCount is 2. The first
        // row must carry the TRILLION amount, and the searched row's display name must be the
        // exact custom name.
        if (firstPage.rows().size() != 54
                || firstPage.totalRows() != 60
                || firstPage.pageCount() != 2
                || firstPage.rows().getFirst().amounts().available() != TRILLION
                || searched.totalRows() != 1
                || !searched.rows().getFirst().stack().getHoverName().getString().equals("terminal-variant-17")
                || tagged.totalRows() != 1
        ) {
            helper.fail("Warehouse terminal did not page, sort, or search exact component keys");
            return;
        }
        helper.succeed();
    }

    /**
     * The authority holds 80 stone and a one-slot container holds 63 stone. Withdrawing 64 can
     * move only 1, because the slot caps at 64: the slot becomes 64 and the authority 79.
     * Depositing 10 from slot 0 then leaves 54 in the slot and 89 in the authority.
     */
    private static void warehouseTerminalTransferConservesStockWhenInventoryIsAlmostFull(GameTestHelper helper) {
        StorageAuthority<StorageKey> authority = new StorageAuthority<>();
        StorageKey stone = StorageKey.of(new ItemStack(Items.STONE));
        authority.insert(stone, 80L, StorageInterface.Action.COMMIT);
        // A one-slot SimpleContainer serves as the player inventory, so the almost-full case is
        // exactly one free item of room.
        SimpleContainer playerInventory = new SimpleContainer(1);
        playerInventory.setItem(0, new ItemStack(Items.STONE, 63));

        // The requested 64 exceeds the available room. The result must still report committed with
        // moved = 1, which shows that a partial withdrawal commits without losing the other 63.
        LogisticsStorageTerminalTransfer.Result withdrawn = LogisticsStorageTerminalTransfer.withdraw(
                authority,
                playerInventory,
                stone,
                64
        );
        // Deposits 10 items from container slot 0 back into the authority.
        LogisticsStorageTerminalTransfer.Result deposited = LogisticsStorageTerminalTransfer.depositSlot(
                authority,
                playerInventory,
                0,
                10
        );

        // Conservation check: 80 + 63 = 143 stone before, and 89 in the authority plus 54 in the
        // slot = 143 after.
        if (!withdrawn.committed()
                || withdrawn.moved() != 1
                || !deposited.committed()
                || deposited.moved() != 10
                || playerInventory.getItem(0).getCount() != 54
                || authority.amount(stone) != 89L
        ) {
            helper.fail("Warehouse terminal transfer lost, duplicated, or overfilled stock");
            return;
        }
        helper.succeed();
    }

    /**
     * A 3x3x4 shell gets matrices in both interior cells, (2,2,2) and (2,2,3), and 60 named
     * variants with amounts 1..60. The core's own menu must expose a bounded first page and the
     * warehouse statistics.
     */
    private static void warehouseCoreOpensABoundedDedicatedTerminal(GameTestHelper helper) {
        BlockPos min = new BlockPos(1, 1, 1);
        buildStorageShell(helper, min, new BlockPos(3, 3, 4));
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        helper.setBlock(new BlockPos(2, 2, 3), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(min, LogisticsStorageCoreBlockEntity.class);
        core.rescanStructure();
        for (int index = 0; index < 60; index++) {
            ItemStack variant = new ItemStack(Items.STONE);
            variant.set(DataComponents.CUSTOM_NAME, Component.literal("menu-variant-" + index));
            core.authority().insert(StorageKey.of(variant), index + 1L, StorageInterface.Action.COMMIT);
        }

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The core creates the menu for a mock survival player, with 7 as the container id.
        AbstractContainerMenu created = core.createMenu(7, player.getInventory(), player);
        // Expects the 54-row first page out of 60 rows and 2 matrices. It also expects keyCapacity
        // 108 = 2 × 54, which the test ties to 54 distinct keys per matrix, enough for the 60
        // inserted variants.
        if (!(created instanceof LogisticsStorageTerminalMenu terminal)
                || terminal.state().page().rows().size() != 54
                || terminal.state().page().totalRows() != 60
                || terminal.state().storageMatrices() != 2
                || terminal.state().keyCapacity() != 108L
        ) {
            helper.fail("Warehouse core did not expose its dedicated bounded terminal state");
            return;
        }
        helper.succeed();
    }

    /**
     * Binds a wireless terminal to a complete warehouse holding 64 stone. It then uses the session
     * from 64 blocks away in x and z and deposits dirt remotely.
     */
    private static void wirelessTerminalOpensBoundLoadedWarehouseBeyondLocalReach(GameTestHelper helper) {
        BlockPos min = new BlockPos(1, 1, 1);
        buildStorageShell(helper, min, new BlockPos(3, 3, 3));
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(min, LogisticsStorageCoreBlockEntity.class);
        core.rescanStructure();
        StorageKey stone = StorageKey.of(new ItemStack(Items.STONE));
        core.authority().insert(stone, 64L, StorageInterface.Action.COMMIT);

        // The player steps run one tick later through runAfterDelay. Success or failure is
        // reported from inside the callback, so the test method itself returns without a result.
        helper.runAfterDelay(1L, () -> {
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            ItemStack terminal = new ItemStack(ModItems.WIRELESS_STORAGE_TERMINAL.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, terminal);
            // 第一步：潜行右键核心，绑定终端。
            player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(core.getBlockPos()));
            player.setShiftKeyDown(true);
            // The sneaking use targets the core's top face. The returned result is kept and must
            // equal SUCCESS_SERVER in the final check.
            InteractionResult bound = terminal.useOn(new UseOnContext(
                    player,
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(
                            net.minecraft.world.phys.Vec3.atCenterOf(core.getBlockPos()),
                            Direction.UP,
                            core.getBlockPos(),
                            false
                    )
            ));
            player.setShiftKeyDown(false);
            // The grant is looked up in the server-side binding table by the terminal's id and the
            // player's UUID. orElseThrow throws if the binding or the terminal id is absent.
            WirelessTerminalBindings.Grant grant = WirelessTerminalBindings.get(helper.getLevel().getServer())
                    .grant(WirelessStorageTerminalItem.terminalId(terminal).orElseThrow(), player.getUUID())
                    .orElseThrow();
            // The terminal menu is constructed directly from the core and the grant, with
            // container id 8, rather than opened through item use.
            LogisticsStorageTerminalMenu menu = new LogisticsStorageTerminalMenu(
                    8,
                    player.getInventory(),
                    core,
                    grant,
                    InteractionHand.MAIN_HAND
            );
            // 第二步：把玩家移到 64 方块外，会话仍应有效。
            player.setPos(core.getBlockPos().getX() + 64.5D, core.getBlockPos().getY() + 0.5D, core.getBlockPos().getZ() + 64.5D);
            // 远程快速存入玩家背包第 9 格的物品。
            player.getInventory().setItem(9, new ItemStack(Items.DIRT, 32));
            // Quick-moving menu slot 0 must send the 32 dirt in inventory slot 9 into the
            // warehouse. The test therefore expects menu slot 0 to be backed by inventory slot 9.
            ItemStack remotelyDeposited = menu.quickMoveStack(player, 0);
            // The bound warehouse id must resolve for this player and match the core. The menu
            // must stay valid at range and show 2 rows, stone with 64 available and the new dirt.
            // Slot 9 must be empty and the authority must hold 32 dirt.
            if (bound != InteractionResult.SUCCESS_SERVER
                    || WirelessTerminalBindings.get(helper.getLevel().getServer())
                            .resolve(WirelessStorageTerminalItem.terminalId(terminal).orElseThrow(), player.getUUID())
                            .filter(core.warehouseId()::equals)
                            .isEmpty()
                    || !menu.stillValid(player)
                    || !menu.state().warehouseId().equals(core.warehouseId())
                    || menu.state().page().rows().size() != 2
                    || menu.state().page().rows().stream().filter(row -> row.stack().is(Items.STONE)).noneMatch(row -> row.amounts().available() == 64L)
                    || remotelyDeposited.getCount() != 32
                    || !player.getInventory().getItem(9).isEmpty()
                    || core.authority().amount(StorageKey.of(new ItemStack(Items.DIRT))) != 32L
            ) {
                helper.fail("A bound wireless terminal did not retain authenticated warehouse access beyond local reach");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Only a lone core block is placed, with no shell. The binding must then land in the server
     * table under the owner's UUID, resolve for the owner but not for a second player, and survive
     * a codec round trip.
     */
    private static void wirelessTerminalBindingIsServerOwnedAndOwnerScoped(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(1, 1, 1);
        helper.setBlock(corePos, ModBlocks.LOGISTICS_STORAGE_CORE.get());
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(corePos, LogisticsStorageCoreBlockEntity.class);
        helper.runAfterDelay(1L, () -> {
            // Two mock players are created: owner binds the terminal, and stranger exists only to
            // show that resolution is scoped to the owner's UUID.
            Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
            Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
            ItemStack terminal = new ItemStack(ModItems.WIRELESS_STORAGE_TERMINAL.get());
            owner.setItemInHand(InteractionHand.MAIN_HAND, terminal);
            owner.setPos(net.minecraft.world.phys.Vec3.atCenterOf(core.getBlockPos()));
            owner.setShiftKeyDown(true);
            terminal.useOn(new UseOnContext(
                    owner,
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(
                            net.minecraft.world.phys.Vec3.atCenterOf(core.getBlockPos()),
                            Direction.UP,
                            core.getBlockPos(),
                            false
                    )
            ));
            owner.setShiftKeyDown(false);

            // 绑定表须能经 CODEC 序列化往返。
            WirelessTerminalBindings bindings = WirelessTerminalBindings.get(helper.getLevel().getServer());
            // The live table is encoded to NBT and parsed back into a separate instance. The
            // restored copy must resolve the same binding, which shows that the binding lives in
            // what the codec writes.
            Tag encoded = WirelessTerminalBindings.CODEC.encodeStart(NbtOps.INSTANCE, bindings).getOrThrow();
            WirelessTerminalBindings restored = WirelessTerminalBindings.CODEC.parse(NbtOps.INSTANCE, encoded).getOrThrow();
            // 仓库 ID 不能写入物品的 CustomData。
            CompoundTag itemData = terminal.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
            UUID terminalId = WirelessStorageTerminalItem.terminalId(terminal).orElseThrow();
            // The owner resolves to the core's warehouse id, the stranger resolves to nothing, the
            // restored table resolves like the original, and the item tag has no warehouse id key.
            if (bindings.resolve(terminalId, owner.getUUID()).filter(core.warehouseId()::equals).isEmpty()
                    || bindings.resolve(terminalId, stranger.getUUID()).isPresent()
                    || restored.resolve(terminalId, owner.getUUID()).filter(core.warehouseId()::equals).isEmpty()
                    || itemData.contains("WirelessWarehouseId")
            ) {
                helper.fail("Wireless terminal binding was client-owned, not persistent, or not owner-scoped");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Binds and authenticates a terminal, then checks that the session is valid far from the core
     * and that it becomes invalid once the terminal leaves the player's main hand.
     */
    private static void wirelessTerminalSessionRequiresAnchoredCredential(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(1, 1, 1);
        helper.setBlock(corePos, ModBlocks.LOGISTICS_STORAGE_CORE.get());
        LogisticsStorageCoreBlockEntity core = helper.getBlockEntity(corePos, LogisticsStorageCoreBlockEntity.class);
        helper.runAfterDelay(1L, () -> {
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            ItemStack terminal = new ItemStack(ModItems.WIRELESS_STORAGE_TERMINAL.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, terminal);
            player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(core.getBlockPos()));
            player.setShiftKeyDown(true);
            terminal.useOn(new UseOnContext(
                    player,
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(
                            net.minecraft.world.phys.Vec3.atCenterOf(core.getBlockPos()),
                            Direction.UP,
                            core.getBlockPos(),
                            false
                    )
            ));
            player.setShiftKeyDown(false);
            WirelessTerminalBindings.Grant grant = WirelessTerminalBindings.get(helper.getLevel().getServer())
                    .grant(WirelessStorageTerminalItem.terminalId(terminal).orElseThrow(), player.getUUID())
                    .orElseThrow();
            // Built with container id 9 from the same core and grant pair as the remote-access
            // test.
            LogisticsStorageTerminalMenu menu = new LogisticsStorageTerminalMenu(
                    9,
                    player.getInventory(),
                    core,
                    grant,
                    InteractionHand.MAIN_HAND
            );
            // The position is 64 blocks from the core's center along both x and z, about 64·√2 ≈
            // 90.5 blocks horizontally. A normal reach check would reject this, so validity here
            // must come from the grant.
            player.setPos(core.getBlockPos().getX() + 64.5D, core.getBlockPos().getY() + 0.5D, core.getBlockPos().getZ() + 64.5D);
            if (!menu.stillValid(player)) {
                helper.fail("A newly authenticated wireless terminal session was not valid");
                return;
            }

            // 移除手持终端后，已打开的会话应失效。
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The same menu object is checked again after the hand is emptied. stillValid must now
            // return false.
            if (menu.stillValid(player)) {
                helper.fail("A wireless terminal session survived removal of its anchored credential");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Two lone cores are placed 3 blocks apart. The second is loaded from the first core's saved
     * tag, and the test expects that to give both the same warehouseId. Any session or
     * loaded-warehouse lookup for that id must then fail.
     */
    private static void wirelessTerminalFailsClosedForDuplicateWarehouseIdentity(GameTestHelper helper) {
        BlockPos firstPos = new BlockPos(1, 1, 1);
        BlockPos secondPos = new BlockPos(4, 1, 1);
        helper.setBlock(firstPos, ModBlocks.LOGISTICS_STORAGE_CORE.get());
        helper.setBlock(secondPos, ModBlocks.LOGISTICS_STORAGE_CORE.get());
        LogisticsStorageCoreBlockEntity first = helper.getBlockEntity(firstPos, LogisticsStorageCoreBlockEntity.class);
        LogisticsStorageCoreBlockEntity second = helper.getBlockEntity(secondPos, LogisticsStorageCoreBlockEntity.class);
        // 把第一个核心的数据复制到第二个核心，使两者共享同一仓库身份。
        CompoundTag copiedIdentity = first.saveCustomOnly(helper.getLevel().registryAccess());
        // The first core's full custom data is written into the second core, which is why the two
        // end up reporting one identity.
        second.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), copiedIdentity));

        helper.runAfterDelay(1L, () -> {
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            ItemStack terminal = new ItemStack(ModItems.WIRELESS_STORAGE_TERMINAL.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, terminal);

            // 直接写入绑定，模拟终端已被授权访问该仓库。
            WirelessTerminalBindings bindings = WirelessTerminalBindings.get(helper.getLevel().getServer());
            // No useOn runs in this test, so a fixed terminal id is assigned directly before the
            // binding is written.
            UUID terminalId = UUID.fromString("00000000-0000-0000-0000-000000000705");
            WirelessStorageTerminalItem.assignTerminalId(terminal, terminalId);
            // bind reports whether the binding was stored. A false result ends the test as a setup
            // failure rather than as the behaviour under test.
            if (!bindings.bind(terminalId, player.getUUID(), first.warehouseId())) {
                helper.fail("Could not prepare duplicate Warehouse identity tracer");
                return;
            }
            WirelessTerminalBindings.Grant grant = bindings.grant(terminalId, player.getUUID()).orElseThrow();
            LogisticsStorageTerminalMenu menu = new LogisticsStorageTerminalMenu(
                    10,
                    player.getInventory(),
                    first,
                    grant,
                    InteractionHand.MAIN_HAND
            );
            // 身份重复时，会话校验和已加载仓库查找都应失败。
            if (menu.stillValid(player)
                    || LogisticsWarehouseRuntimeIndex.findLoadedWarehouse(helper.getLevel().getServer(), first.warehouseId()).isPresent()
            ) {
                helper.fail("Wireless access did not fail closed for duplicate Warehouse identity");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Creates a named network in the server registry and opens the configuration menu from a held
     * manager item with only the network id. No interface or warehouse block exists.
     */
    private static void networkManagerOpensWithoutInterfaceOrWarehouse(GameTestHelper helper) {
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000414");
        LogisticsNetworkSavedData.get(helper.getLevel().getServer()).ensureNetwork(networkId, "factory-main");
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack manager = new ItemStack(ModItems.LOGISTICS_NETWORK_MANAGER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, manager);
        // The menu receives the player and network id, but no block entity as host, with container
        // id 11.
        StorageNetworkConfigurationMenu menu = new StorageNetworkConfigurationMenu(
                11,
                player.getInventory(),
                player,
                networkId,
                InteractionHand.MAIN_HAND
        );
        // The state must report the MANAGER host kind and carry the exact name stored by
        // ensureNetwork.
        if (menu.state().hostKind() != StorageNetworkConfigurationState.HostKind.MANAGER
                || !menu.state().networkName().equals("factory-main")
        ) {
            helper.fail("The logistics network manager exposed infrastructure identity or required a host");
            return;
        }
        helper.succeed();
    }

    /**
     * The layout is source chest, input interface facing west toward it, then a gap, then an
     * output interface at x=7 facing east toward a destination chest at x=8. Both interfaces join
     * the same network group, and one advance call must move all 12 stone. Neither interface may
     * hold a pair link.
     */
    private static void networkInterfaceRoutesGroupedOutputWithoutPairBinding(GameTestHelper helper) {
        BlockPos sourceChestPos = new BlockPos(1, 1, 1);
        BlockPos inputInterfacePos = sourceChestPos.east();
        // The output side sits five blocks from the input, so delivery cannot rely on the two
        // interfaces being adjacent.
        BlockPos outputInterfacePos = new BlockPos(7, 1, 1);
        BlockPos destinationChestPos = outputInterfacePos.east();
        helper.setBlock(sourceChestPos, Blocks.CHEST);
        helper.setBlock(inputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        helper.setBlock(outputInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));
        helper.setBlock(destinationChestPos, Blocks.CHEST);
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity output = helper.getBlockEntity(outputInterfacePos, LogisticsInterfaceBlockEntity.class);
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000401");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "building");
        // The group is registered before the interfaces join it.
        networks.addGroup(networkId, "building");
        // 输出接口不能被配置为输入端。
        if (output.joinStorageNetwork(networkId, "building", StorageAccessMode.INPUT)) {
            helper.fail("Output interface accepted an input-mode network configuration");
            return;
        }
        if (!input.joinStorageNetwork(networkId, "building", StorageAccessMode.INPUT)
                || !output.joinStorageNetwork(networkId, "building", StorageAccessMode.OUTPUT)
        ) {
            helper.fail("Interfaces could not join the independent logistics network");
            return;
        }
        Container source = helper.getBlockEntity(sourceChestPos, ChestBlockEntity.class);
        Container destination = helper.getBlockEntity(destinationChestPos, ChestBlockEntity.class);
        source.setItem(0, new ItemStack(Items.STONE, 12));
        // advance is called once and directly, so the whole 12-stone transfer has to finish within
        // this single call.
        LogisticsNetworkService.TickReport result = LogisticsNetworkService.advance(helper.getLevel().getServer(), networks, 64, 1_000_000_000L);
        if (result.delivered() != 12L
                || !source.isEmpty()
                || destination.getItem(0).getCount() != 12
                || input.hasLinkedPos()
                || output.hasLinkedPos()
        ) {
            // On failure the message reports collected and delivered totals, chest states, both
            // interface statuses and the network's transit, so the step that lost stock can be
            // seen.
            helper.fail("Independent grouped network did not conserve chest stock without a warehouse core: collected="
                    + result.collected() + ", delivered=" + result.delivered()
                    + ", sourceEmpty=" + source.isEmpty()
                    + ", destination=" + destination.getItem(0).getCount()
                    + ", inputStatus=" + input.storageNetworkStatus(helper.getLevel())
                    + ", outputStatus=" + output.storageNetworkStatus(helper.getLevel())
                    + ", transit=" + networks.network(networkId).orElseThrow().transit());
            return;
        }
        helper.succeed();
    }

    /**
     * Only an input interface joins the network, so there is nowhere to deliver. The source chest
     * must keep all 12 stone, and nothing may be collected or left in transit.
     */
    private static void inputInterfaceWithoutOutputKeepsSourceStock(GameTestHelper helper) {
        BlockPos sourceChestPos = new BlockPos(1, 1, 1);
        BlockPos inputInterfacePos = sourceChestPos.east();
        helper.setBlock(sourceChestPos, Blocks.CHEST);
        helper.setBlock(inputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputInterfacePos, LogisticsInterfaceBlockEntity.class);
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000413");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "input-only");
        // The join uses group "default" without calling addGroup first, and the test still
        // requires it to succeed.
        if (!input.joinStorageNetwork(networkId, "default", StorageAccessMode.INPUT)) {
            helper.fail("Input-only interface could not join its network");
            return;
        }
        Container source = helper.getBlockEntity(sourceChestPos, ChestBlockEntity.class);
        source.setItem(0, new ItemStack(Items.STONE, 12));
        LogisticsNetworkService.TickReport result = LogisticsNetworkService.advance(helper.getLevel().getServer(), networks, 64, 1_000_000_000L);
        // Transit is checked under the same group name and plain stone key that an extraction
        // would have used.
        StorageKey stone = StorageKey.of(new ItemStack(Items.STONE));
        if (result.collected() != 0L
                || source.getItem(0).getCount() != 12
                || networks.transitAmount(networkId, "default", stone) != 0L
        ) {
            helper.fail("Input interface extracted stock into a network without an output");
            return;
        }
        helper.succeed();
    }

    /**
     * The input interface has a stone-only whitelist, and the source holds 12 stone in slot 0 and
     * 9 dirt in slot 1. All stone must reach the destination and all dirt must stay behind.
     */
    private static void inputInterfaceWhitelistCollectsOnlyMatchingItems(GameTestHelper helper) {
        BlockPos sourceChestPos = new BlockPos(1, 1, 1);
        BlockPos inputInterfacePos = sourceChestPos.east();
        BlockPos outputInterfacePos = new BlockPos(7, 1, 1);
        BlockPos destinationChestPos = outputInterfacePos.east();
        helper.setBlock(sourceChestPos, Blocks.CHEST);
        helper.setBlock(inputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        helper.setBlock(outputInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));
        helper.setBlock(destinationChestPos, Blocks.CHEST);
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity output = helper.getBlockEntity(outputInterfacePos, LogisticsInterfaceBlockEntity.class);
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000411");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "filtered");
        networks.addGroup(networkId, "filtered");
        // 输入口过滤：不匹配的物品应留在源箱子中。
        input.setStorageFilter(StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.item(Items.STONE))));
        if (!input.joinStorageNetwork(networkId, "filtered", StorageAccessMode.INPUT)
                || !output.joinStorageNetwork(networkId, "filtered", StorageAccessMode.OUTPUT)
        ) {
            helper.fail("Filtered interfaces could not join their network");
            return;
        }
        Container source = helper.getBlockEntity(sourceChestPos, ChestBlockEntity.class);
        Container destination = helper.getBlockEntity(destinationChestPos, ChestBlockEntity.class);
        source.setItem(0, new ItemStack(Items.STONE, 12));
        source.setItem(1, new ItemStack(Items.DIRT, 9));
        LogisticsNetworkService.TickReport result = LogisticsNetworkService.advance(helper.getLevel().getServer(), networks, 64, 1_000_000_000L);
        // The destination's first slot must hold exactly the 12 stone, and the dirt count in
        // source slot 1 must be unchanged at 9.
        if (result.delivered() != 12L
                || !source.getItem(0).isEmpty()
                || source.getItem(1).getCount() != 9
                || destination.getItem(0).getCount() != 12
                || !destination.getItem(0).is(Items.STONE)
        ) {
            helper.fail("Input whitelist collected a non-matching item or blocked a matching one");
            return;
        }
        helper.succeed();
    }

    /**
     * Saves an input interface carrying a five-rule blacklist, the TAG editor kind and two
     * capacity upgrades. It reloads into a fresh entity and compares the filter, editor kind, rule
     * capacity and menu state. It then separately checks durability matching.
     */
    private static void logisticsInterfaceFilterRulesSurviveReload(GameTestHelper helper) {
        BlockPos pos = new BlockPos(1, 1, 1);
        helper.setBlock(pos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get());
        LogisticsInterfaceBlockEntity original = helper.getBlockEntity(pos, LogisticsInterfaceBlockEntity.class);
        ItemStack namedStone = new ItemStack(Items.STONE);
        namedStone.set(DataComponents.CUSTOM_NAME, Component.literal("filter-component"));
        // The rules cover one of each kind: an exact component key, an item, a mod, a tag, and a
        // durability range of 25–75.
        StorageKeyFilter expected = StorageKeyFilter.blacklist(List.of(
                StorageKeyFilter.Rule.exact(StorageKey.of(namedStone)),
                StorageKeyFilter.Rule.item(Items.DIRT),
                StorageKeyFilter.Rule.mod("minecraft"),
                StorageKeyFilter.Rule.tag(Identifier.parse("minecraft:planks")),
                StorageKeyFilter.Rule.durability(25, 75)
        ));
        original.setStorageFilter(expected);
        original.setStorageFilterEditorKind(StorageKeyFilter.Kind.TAG);
        // 装入两个容量升级。
        original.setUpgrade(0, new ItemStack(ModItems.CAPACITY_UPGRADE.get()));
        original.setUpgrade(11, new ItemStack(ModItems.CAPACITY_UPGRADE.get()));

        CompoundTag saved = original.saveCustomOnly(helper.getLevel().registryAccess());
        LogisticsInterfaceBlockEntity reloaded = new LogisticsInterfaceBlockEntity(original.getBlockPos(), original.getBlockState());
        reloaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), saved));
        // Rule capacity must read 36 with the two upgrades restored. The configuration menu state
        // built from the reloaded entity must show the same filter.
        if (!expected.equals(reloaded.storageFilter())
                || reloaded.storageFilterEditorKind() != StorageKeyFilter.Kind.TAG
                || reloaded.filterRuleCapacity() != 36
                || !expected.equals(StorageNetworkConfigurationMenu.stateFrom(reloaded).filter())
        ) {
            helper.fail("Logistics interface filter mode, editor kind, capacity, or component-aware rules changed after reload");
            return;
        }

        // 耐久规则按剩余耐久百分比匹配：损坏一半的铁镐约为 50%。
        ItemStack halfUsedPickaxe = new ItemStack(Items.IRON_PICKAXE);
        // An iron pickaxe has 250 max damage, so the damage set is 125 and the remaining
        // durability is 125/250 = 50%. That falls inside 40–60 and outside 70–100.
        halfUsedPickaxe.setDamageValue(halfUsedPickaxe.getMaxDamage() / 2);
        StorageKey halfUsedKey = StorageKey.of(halfUsedPickaxe);
        if (!StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.durability(40, 60))).accepts(halfUsedKey)
                || StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.durability(70, 100))).accepts(halfUsedKey)
        ) {
            helper.fail("Durability filter did not match the remaining-durability percentage");
            return;
        }
        helper.succeed();
    }

    /**
     * This time the stone-only whitelist is on the output interface, and the input has no filter.
     * Of 12 stone and 9 dirt in the source, only stone may be collected. Dirt must neither leave
     * the chest nor sit in transit.
     */
    private static void outputInterfaceFilterKeepsRejectedStockInSource(GameTestHelper helper) {
        BlockPos sourceChestPos = new BlockPos(1, 1, 1);
        BlockPos inputInterfacePos = sourceChestPos.east();
        BlockPos outputInterfacePos = new BlockPos(7, 1, 1);
        BlockPos destinationChestPos = outputInterfacePos.east();
        helper.setBlock(sourceChestPos, Blocks.CHEST);
        helper.setBlock(inputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        helper.setBlock(outputInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));
        helper.setBlock(destinationChestPos, Blocks.CHEST);
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity output = helper.getBlockEntity(outputInterfacePos, LogisticsInterfaceBlockEntity.class);
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000412");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "filtered-output");
        networks.addGroup(networkId, "filtered-output");
        output.setStorageFilter(StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.item(Items.STONE))));
        // The join results are not checked here. The assertions after advance catch a failed join.
        input.joinStorageNetwork(networkId, "filtered-output", StorageAccessMode.INPUT);
        output.joinStorageNetwork(networkId, "filtered-output", StorageAccessMode.OUTPUT);

        Container source = helper.getBlockEntity(sourceChestPos, ChestBlockEntity.class);
        Container destination = helper.getBlockEntity(destinationChestPos, ChestBlockEntity.class);
        source.setItem(0, new ItemStack(Items.STONE, 12));
        source.setItem(1, new ItemStack(Items.DIRT, 9));
        StorageKey dirt = StorageKey.of(new ItemStack(Items.DIRT));
        LogisticsNetworkService.TickReport result = LogisticsNetworkService.advance(helper.getLevel().getServer(), networks, 64, 1_000_000_000L);
        // collected equal to delivered equal to 12 shows that the input never pulled the dirt the
        // output would reject.
        if (result.collected() != 12L
                || result.delivered() != 12L
                || source.getItem(0).getCount() != 0
                || source.getItem(1).getCount() != 9
                || destination.getItem(0).getCount() != 12
                || networks.transitAmount(networkId, "filtered-output", dirt) != 0L
        ) {
            helper.fail("Output filter did not keep rejected stock in the input container");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks each filter rule kind on its own, without any block. It covers exact component match,
     * item match regardless of components, mod namespace, tag membership, blacklist inversion, and
     * a remaining-durability range.
     */
    private static void filterRulesDistinguishComponentsItemsModsTagsDurabilityAndBlacklists(GameTestHelper helper) {
        ItemStack namedStoneStack = new ItemStack(Items.STONE);
        namedStoneStack.set(DataComponents.CUSTOM_NAME, Component.literal("exact-filter"));
        StorageKey namedStone = StorageKey.of(namedStoneStack);
        StorageKey plainStone = StorageKey.of(new ItemStack(Items.STONE));
        StorageKey oakPlanks = StorageKey.of(new ItemStack(Items.OAK_PLANKS));
        StorageKey dirt = StorageKey.of(new ItemStack(Items.DIRT));
        ItemStack wornPickaxeStack = new ItemStack(Items.IRON_PICKAXE);
        // Damage 250/4 = 62 in integer division leaves 188/250 = 75.2% remaining durability, which
        // falls inside the 70–80 rule.
        wornPickaxeStack.setDamageValue(wornPickaxeStack.getMaxDamage() / 4);
        StorageKey wornPickaxe = StorageKey.of(wornPickaxeStack);

        // The exact rule is built from the named key, so plain stone of the same item must be
        // rejected.
        StorageKeyFilter exact = StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.exact(namedStone)));
        StorageKeyFilter item = StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.item(Items.STONE)));
        StorageKeyFilter mod = StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.mod("minecraft")));
        StorageKeyFilter tag = StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.tag(Identifier.parse("minecraft:planks"))));
        // A blacklist on the stone item must reject named stone too, which shows that item rules
        // ignore components, while it lets dirt through.
        StorageKeyFilter blacklist = StorageKeyFilter.blacklist(List.of(StorageKeyFilter.Rule.item(Items.STONE)));
        StorageKeyFilter durability = StorageKeyFilter.whitelist(List.of(StorageKeyFilter.Rule.durability(70, 80)));
        // Dirt has no durability, so the durability whitelist must reject it.
        if (!exact.accepts(namedStone)
                || exact.accepts(plainStone)
                || !item.accepts(namedStone)
                || !item.accepts(plainStone)
                || !mod.accepts(dirt)
                || !tag.accepts(oakPlanks)
                || tag.accepts(plainStone)
                || blacklist.accepts(namedStone)
                || !blacklist.accepts(dirt)
                || !durability.accepts(wornPickaxe)
                || durability.accepts(dirt)
        ) {
            helper.fail("Storage filter rule kinds did not preserve their documented matching semantics");
            return;
        }
        helper.succeed();
    }

    /**
     * Places default-state input and output interfaces. Each must keep its fixed mode, report the
     * mode as not editable, and refuse the reciprocal pair-link call, leaving neither interface
     * linked.
     */
    private static void fixedDirectionInterfacesRejectModeSwitchingAndPairBinding(GameTestHelper helper) {
        BlockPos inputPos = new BlockPos(1, 1, 1);
        BlockPos outputPos = new BlockPos(3, 1, 1);
        helper.setBlock(inputPos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get());
        helper.setBlock(outputPos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get());
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputPos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity output = helper.getBlockEntity(outputPos, LogisticsInterfaceBlockEntity.class);
        // bindReciprocal must return false, and no linked position may appear on either side
        // afterwards.
        boolean linked = LogisticsInterfaceBlockEntity.bindReciprocal(input, 1, output, 2);
        if (input.storageMode() != StorageAccessMode.INPUT
                || output.storageMode() != StorageAccessMode.OUTPUT
                || input.modeEditable()
                || output.modeEditable()
                || linked
                || input.hasLinkedPos()
                || output.hasLinkedPos()
        ) {
            helper.fail("Fixed logistics endpoints changed direction or accepted legacy pair binding");
            return;
        }
        helper.succeed();
    }

    /**
     * Builds two 3x3x3 warehouses, with the destination at x 1..3 and the source at x 8..10, each
     * with a center matrix. The input interface sits west of the source core and the output
     * interface west of the destination core, both facing east into their cores. One advance must
     * move all 10^12 diamonds.
     */
    private static void inputInterfaceImportsFromAnotherNativeWarehouse(GameTestHelper helper) {
        BlockPos destinationMin = new BlockPos(1, 1, 1);
        BlockPos destinationMax = new BlockPos(3, 3, 3);
        buildStorageShell(helper, destinationMin, destinationMax);
        BlockPos sourceMin = new BlockPos(8, 1, 1);
        BlockPos sourceMax = new BlockPos(10, 3, 3);
        buildStorageShell(helper, sourceMin, sourceMax);
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        helper.setBlock(new BlockPos(9, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        // sourceMin.west() is (7,1,1), directly beside the source core, and the interface faces
        // east toward it.
        BlockPos inputInterfacePos = sourceMin.west();
        // destinationMin.west() is (0,1,1), beside the destination core.
        BlockPos outputInterfacePos = destinationMin.west();
        helper.setBlock(inputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));
        helper.setBlock(outputInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));
        LogisticsStorageCoreBlockEntity destination = helper.getBlockEntity(destinationMin, LogisticsStorageCoreBlockEntity.class);
        LogisticsStorageCoreBlockEntity source = helper.getBlockEntity(sourceMin, LogisticsStorageCoreBlockEntity.class);
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity output = helper.getBlockEntity(outputInterfacePos, LogisticsInterfaceBlockEntity.class);
        // Both cores are rescanned before joining so that each warehouse is complete when the
        // network reads it.
        destination.rescanStructure();
        source.rescanStructure();
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000402");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "warehouse");
        networks.addGroup(networkId, "warehouse");
        if (!input.joinStorageNetwork(networkId, "warehouse", StorageAccessMode.INPUT)
                || !output.joinStorageNetwork(networkId, "warehouse", StorageAccessMode.OUTPUT)
        ) {
            helper.fail("Native warehouses could not join as ordinary independent-network endpoints");
            return;
        }
        StorageKey key = StorageKey.of(new ItemStack(Items.DIAMOND));
        source.authority().insert(key, TRILLION, StorageInterface.Action.COMMIT);
        LogisticsNetworkService.TickReport result = LogisticsNetworkService.advance(helper.getLevel().getServer(), networks, 64, 1_000_000_000L);
        // Both sides are checked, so stock that left the source but never arrived also fails.
        if (destination.authority().amount(key) != TRILLION || source.authority().amount(key) != 0L) {
            helper.fail("Native warehouse Adapter did not conserve long-count stock across an input endpoint: collected="
                    + result.collected() + ", delivered=" + result.delivered()
                    + ", source=" + source.authority().amount(key)
                    + ", destination=" + destination.authority().amount(key)
                    + ", inputStatus=" + input.storageNetworkStatus(helper.getLevel())
                    + ", outputStatus=" + output.storageNetworkStatus(helper.getLevel()));
            return;
        }
        helper.succeed();
    }

    /**
     * The same two warehouses, but now the interfaces touch face-center casings rather than cores.
     * The output at (4,2,2) faces west onto casing (3,2,2), and the input at (11,2,2) faces west
     * onto casing (10,2,2). All 4,096 emeralds must still move from source to destination.
     */
    private static void interfacesOnWarehouseCasingRouteCompleteWarehouseStock(GameTestHelper helper) {
        BlockPos destinationMin = new BlockPos(1, 1, 1);
        BlockPos destinationMax = new BlockPos(3, 3, 3);
        BlockPos sourceMin = new BlockPos(8, 1, 1);
        BlockPos sourceMax = new BlockPos(10, 3, 3);
        buildStorageShell(helper, destinationMin, destinationMax);
        buildStorageShell(helper, sourceMin, sourceMax);
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        helper.setBlock(new BlockPos(9, 2, 2), ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        BlockPos outputInterfacePos = new BlockPos(4, 2, 2);
        BlockPos inputInterfacePos = new BlockPos(11, 2, 2);
        helper.setBlock(outputInterfacePos, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        helper.setBlock(inputInterfacePos, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        LogisticsStorageCoreBlockEntity destination = helper.getBlockEntity(destinationMin, LogisticsStorageCoreBlockEntity.class);
        LogisticsStorageCoreBlockEntity source = helper.getBlockEntity(sourceMin, LogisticsStorageCoreBlockEntity.class);
        LogisticsInterfaceBlockEntity output = helper.getBlockEntity(outputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(inputInterfacePos, LogisticsInterfaceBlockEntity.class);
        destination.rescanStructure();
        source.rescanStructure();
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000403");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "warehouse-shell");
        networks.addGroup(networkId, "warehouse-shell");
        if (!input.joinStorageNetwork(networkId, "warehouse-shell", StorageAccessMode.INPUT)
                || !output.joinStorageNetwork(networkId, "warehouse-shell", StorageAccessMode.OUTPUT)
        ) {
            helper.fail("Warehouse shell interfaces could not join the same independent network");
            return;
        }
        StorageKey key = StorageKey.of(new ItemStack(Items.EMERALD));
        source.authority().insert(key, 4_096L, StorageInterface.Action.COMMIT);
        LogisticsNetworkService.TickReport report = LogisticsNetworkService.advance(helper.getLevel().getServer(), networks, 64, 1_000_000_000L);
        // The failure message adds endpoint counts and both structure flags, so it can tell a
        // casing that never resolved to a warehouse apart from a routing shortfall.
        if (source.authority().amount(key) != 0L || destination.authority().amount(key) != 4_096L) {
            helper.fail("Interfaces mounted on warehouse casings did not route the complete warehouse stock: collected="
                    + report.collected() + ", delivered=" + report.delivered()
                    + ", source=" + source.authority().amount(key)
                    + ", destination=" + destination.authority().amount(key)
                    + ", inputEndpoints=" + input.storageEndpoints(helper.getLevel()).size()
                    + ", outputEndpoints=" + output.storageEndpoints(helper.getLevel()).size()
                    + ", sourceStructure=" + source.structureComplete()
                    + ", destinationStructure=" + destination.structureComplete());
            return;
        }
        helper.succeed();
    }

    /**
     * Places the core at min and casings at every other shell position. Matrices are not placed
     * here, so each caller adds its own before rescanning.
     */
    private static void buildStorageShell(GameTestHelper helper, BlockPos min, BlockPos max) {
        for (BlockPos pos : LogisticsStorageStructure.shellPositions(min, max)) {
            helper.setBlock(pos, pos.equals(min) ? ModBlocks.LOGISTICS_STORAGE_CORE.get() : ModBlocks.LOGISTICS_STORAGE_CASING.get());
        }
    }

    /**
     * Places a comprehensive IO port, which the test reads as a LogisticsInterfaceBlockEntity. It
     * joins with a 108-character group in BOTH mode, then saves and reloads. The network id and
     * mode must persist, the group must come back as 64 characters, and no legacy controller
     * coordinates may be written.
     */
    private static void networkInterfaceConfigurationSurvivesReload(GameTestHelper helper) {
        BlockPos interfacePos = new BlockPos(25, 1, 20);
        helper.setBlock(interfacePos, ModBlocks.COMPREHENSIVE_IO_PORT.get());
        LogisticsInterfaceBlockEntity original = helper.getBlockEntity(interfacePos, LogisticsInterfaceBlockEntity.class);
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000403");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "reload");
        // 过长的分组名在重新加载后应被截断为 64 个字符。
        String oversizedGroup = "building-".repeat(12);
        networks.addGroup(networkId, oversizedGroup);
        // The oversized group is accepted at join time. The length limit is only checked on the
        // reloaded entity.
        if (!original.joinStorageNetwork(networkId, oversizedGroup, StorageAccessMode.BOTH)) {
            helper.fail("Independent network rejected a valid interface configuration");
            return;
        }
        CompoundTag saved = original.saveCustomOnly(helper.getLevel().registryAccess());
        LogisticsInterfaceBlockEntity reloaded = new LogisticsInterfaceBlockEntity(original.getBlockPos(), original.getBlockState());
        reloaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), saved));
        // The StorageController X/Y/Z keys are checked on the saved tag itself, so the test fails
        // if they are written at all, even if loading would ignore them.
        if (!networkId.equals(reloaded.storageNetworkId())
                || saved.contains("StorageControllerX")
                || saved.contains("StorageControllerY")
                || saved.contains("StorageControllerZ")
                || reloaded.storageGroup().length() != 64
                || reloaded.storageMode() != StorageAccessMode.BOTH
        ) {
            helper.fail("Storage network configuration was not normalized or persisted exactly: network="
                    + reloaded.storageNetworkId()
                    + ", persistedLegacyController=" + saved.contains("StorageControllerX")
                    + ", groupLength=" + reloaded.storageGroup().length()
                    + ", mode=" + reloaded.storageMode());
            return;
        }
        helper.succeed();
    }

    /**
     * Every id built here, for tests and for test functions alike, uses the etg_engineering
     * namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Every test shares one shape of TestData: the given environment, the vanilla "empty"
     * structure and no rotation, plus the same fixed numeric and boolean settings. Changing a
     * value here changes it for all registered tests, AE2 ones included.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                100,
                0,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                1
        );
    }

    /** 直接调用测试方法的 GameTest 包装。 */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        /**
         * The test body. It receives the helper and must itself end the test with succeed or fail.
         */
        private final Consumer<GameTestHelper> test;

        /**
         * The function key is TEST_FUNCTION plus "storage/" + name, so the caller passes the bare
         * name without the prefix.
         */
        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> data, Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("storage/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // The helper is passed straight through. A test that schedules work with runAfterDelay
            // returns from here before it has reported a result.
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // A fixed label shared by every instance of this wrapper.
            return Component.literal("ETG Storage Network GameTest");
        }
    }
}
