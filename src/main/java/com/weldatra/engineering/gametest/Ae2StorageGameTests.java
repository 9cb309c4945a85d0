/*
 * Registers two NeoForge game tests that build Applied Energistics 2 setups in the world and check
 * that the mod's storage adapters and station transactions move real items through the ME network.
 * register wraps each test method in a DirectGameTestInstance, which passes the GameTestHelper
 * straight to the method. AE2 blocks and items are looked up by path in the "ae2" namespace, so
 * the tests need that mod to be loaded. The terminal test builds its grid first and waits 10 ticks
 * before verifyTerminalTransfers runs its checks in order. Each check either calls fail and
 * returns, or goes on to the next, and succeed is called only at the end.
 */
package com.weldatra.engineering.gametest;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.parts.PartHelper;
import appeng.blockentity.storage.DriveBlockEntity;

import com.weldatra.engineering.automation.AutomationExternalContainer;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.logistics.LogisticsNetworkAccess;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageAdapters;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

final class Ae2StorageGameTests {
    private Ae2StorageGameTests() {}

    /**
     * Both tests share the given environment and are stored under the "storage/" prefix of the
     * mod's test identifiers.
     */
    static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment) {
        register(event, environment, "ae2_online_grid_is_resolved_as_one_storage_endpoint",
                Ae2StorageGameTests::onlineGridIsResolvedAsOneStorageEndpoint);
        register(event, environment, "ae2_terminal_faces_are_resolved_by_attached_interfaces",
                Ae2StorageGameTests::terminalFacesAreResolvedByAttachedInterfaces);
    }

    /**
     * Places a creative energy cell next to a controller and then asks StorageAdapters to resolve
     * the controller's east face for input.
     */
    private static void onlineGridIsResolvedAsOneStorageEndpoint(GameTestHelper helper) {
        BlockPos power = new BlockPos(1, 1, 1);
        BlockPos controller = power.east();
        helper.setBlock(power, ae2Block("creative_energy_cell"));
        helper.setBlock(controller, ae2Block("controller"));
        // The check runs 5 ticks after placement, so the controller and cell have been ticked
        // before the adapter is resolved.
        helper.runAfterDelay(5L, () -> {
            var adapter = StorageAdapters.resolve(helper.getLevel(), helper.absolutePos(controller), Direction.EAST, StorageAccessMode.INPUT);
            // The class is matched by its full name as a string, so a subclass or any other
            // adapter type fails the test.
            if (adapter.isEmpty() || !adapter.get().getClass().getName().equals("com.weldatra.engineering.storage.Ae2StorageAdapter")) {
                helper.fail("Online AE2 grid node did not resolve to the network-wide storage Adapter");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Puts a drive holding a 1k item cell above a cable bus, with an ME Terminal on its east face
     * and a Crafting Terminal on its north face. An input interface east of the bus faces west
     * toward the Terminal, and an output interface north of the bus faces south toward the
     * Crafting Terminal.
     */
    private static void terminalFacesAreResolvedByAttachedInterfaces(GameTestHelper helper) {
        BlockPos power = new BlockPos(1, 2, 3);
        BlockPos host = power.east();
        BlockPos drive = host.above();
        BlockPos input = host.east();
        BlockPos output = host.north();

        helper.setBlock(power, ae2Block("creative_energy_cell"));
        helper.setBlock(drive, ae2Block("drive"));
        DriveBlockEntity driveEntity = helper.getBlockEntity(drive, DriveBlockEntity.class);
        driveEntity.getInternalInventory().setItemDirect(0, new ItemStack(ae2Item("item_storage_cell_1k")));
        // setItemDirect is followed by an explicit change notification for slot 0 so the drive
        // reacts to the new cell.
        driveEntity.getInternalInventory().sendChangeNotification(0);
        // A null side places the cable in the bus centre, so the two terminal parts that follow
        // attach to the same host and grid.
        placeAe2Part(helper, host, null, "fluix_glass_cable");
        IPart terminal = placeAe2Part(helper, host, Direction.EAST, "terminal");
        IPart craftingTerminal = placeAe2Part(helper, host, Direction.NORTH, "crafting_terminal");

        helper.setBlock(input, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));
        helper.setBlock(output, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(LogisticsInterfaceBlock.FACING, Direction.SOUTH));
        LogisticsInterfaceBlockEntity inputEntity = helper.getBlockEntity(input, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity outputEntity = helper.getBlockEntity(output, LogisticsInterfaceBlockEntity.class);
        // A fixed network id and group name let both interfaces join the same network; the network
        // and its group are created before either join is tried.
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000404");
        LogisticsNetworkSavedData data = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        data.ensureNetwork(networkId, "ae2-terminals");
        data.addGroup(networkId, "ae2-terminals");
        if (!inputEntity.joinStorageNetwork(networkId, "ae2-terminals", StorageAccessMode.INPUT)
                || !outputEntity.joinStorageNetwork(networkId, "ae2-terminals", StorageAccessMode.OUTPUT)) {
            helper.fail("Interfaces facing AE2 terminals could not join the same logistics network");
            return;
        }

        helper.runAfterDelay(10L, () -> verifyTerminalTransfers(helper, driveEntity, terminal, craftingTerminal, inputEntity, outputEntity));
    }

    /**
     * Runs the checks in a fixed order, and each step expects the diamond count left by the one
     * before it. Thirty-two diamonds go in through the output side and 11 come out through the
     * input side, leaving 21. A station extraction of 5 then leaves 16.
     */
    private static void verifyTerminalTransfers(GameTestHelper helper, DriveBlockEntity driveEntity,
                                                IPart terminal, IPart craftingTerminal,
                                                LogisticsInterfaceBlockEntity inputEntity,
                                                LogisticsInterfaceBlockEntity outputEntity) {
        // Checks power and grid state first, so a grid that is still offline fails with its own
        // message instead of as a missing endpoint.
        if (!driveEntity.isPowered() || !terminal.getGridNode().isOnline() || !craftingTerminal.getGridNode().isOnline()) {
            helper.fail("AE2 terminal test grid or its storage drive did not become online");
            return;
        }
        var inputEndpoints = inputEntity.storageEndpoints(helper.getLevel());
        var outputEndpoints = outputEntity.storageEndpoints(helper.getLevel());
        if (inputEndpoints.size() != 1) {
            helper.fail("Input interface did not resolve the ME Terminal on its contacted face");
            return;
        }
        if (outputEndpoints.size() != 1) {
            helper.fail("Output interface did not resolve the ME Crafting Terminal on its contacted face");
            return;
        }
        StorageKey diamond = StorageKey.of(new ItemStack(Items.DIAMOND));
        StorageInterface<StorageKey> input = inputEndpoints.getFirst().storage();
        StorageInterface<StorageKey> output = outputEndpoints.getFirst().storage();
        // Both adapters front the same drive, so the input side must see all 32 diamonds that were
        // committed through the output side.
        long inserted = output.insert(diamond, 32L, StorageInterface.Action.COMMIT);
        long visible = input.amount(diamond);
        long extracted = input.extract(diamond, 11L, StorageInterface.Action.COMMIT);
        long remaining = output.amount(diamond);
        if (inserted != 32L || visible != 32L || extracted != 11L || remaining != 21L) {
            helper.fail("AE2 terminal adapters did not conserve real storage transfers: inserted=" + inserted
                    + ", visible=" + visible + ", extracted=" + extracted + ", remaining=" + remaining);
            return;
        }

        // Station discovery from the input interface must find exactly one target: the Crafting
        // Terminal, per the failure message.
        var terminalTargets = LogisticsNetworkAccess.stationNetworkContainersWithStats(helper.getLevel(), inputEntity, new HashSet<>());
        if (terminalTargets.targets().size() != 1) {
            helper.fail("Station network discovery did not resolve the ME Crafting Terminal: targets="
                    + terminalTargets.targets().size() + ", probes=" + terminalTargets.probes());
            return;
        }
        LogisticsNetworkAccess.Target target = terminalTargets.targets().getFirst();
        // The pattern variable external is reused at the end to check that the target stops being
        // valid once its host block is gone.
        if (!(target.container() instanceof AutomationExternalContainer external)
                || !external.backingStillValid(helper.getLevel(), target.pos())) {
            helper.fail("Station ME target did not retain a valid storage and access identity");
            return;
        }
        var destination = new AutomationInventoryEndpoint.Resolved(
                target.container(), target.face(), AutomationInventoryEndpoint.Mode.OUTPUT, target.filters());
        ItemStack stationOutput = new ItemStack(Items.EMERALD, 7);
        // A plan with an empty remainder means all 7 emeralds fit; after the commit, the count
        // read back through the output adapter confirms they reached ME storage.
        var plan = AutomationInventoryTransaction.planInsertion(List.of(destination), stationOutput);
        var result = AutomationInventoryTransaction.commitInsertion(plan, List.of(destination));
        long stationInserted = output.amount(StorageKey.of(stationOutput));
        if (!plan.remainder().isEmpty()
                || result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 7
                || stationInserted != 7L) {
            helper.fail("Station transaction did not publish into the ME network: complete="
                    + plan.remainder().isEmpty() + ", status=" + result.status() + ", moved=" + result.movedCount()
                    + ", stored=" + stationInserted);
            return;
        }
        // Discovery from the output interface must find the ME Terminal as the single source
        // target.
        var sourceTargets = LogisticsNetworkAccess.stationNetworkContainersWithStats(helper.getLevel(), outputEntity, new HashSet<>());
        if (sourceTargets.targets().size() != 1) {
            helper.fail("Station network discovery did not resolve the ME Terminal as a source: targets="
                    + sourceTargets.targets().size() + ", probes=" + sourceTargets.probes());
            return;
        }
        LogisticsNetworkAccess.Target sourceTarget = sourceTargets.targets().getFirst();
        var source = new AutomationInventoryEndpoint.Resolved(
                sourceTarget.container(), sourceTarget.face(), AutomationInventoryEndpoint.Mode.INPUT, sourceTarget.filters());
        int sourceSlot = -1;
        // Takes the first slot of the station's container view that shows diamonds, since the
        // transfer is planned against one source slot.
        for (int slot = 0; slot < source.container().getContainerSize(); slot++) {
            if (source.container().getItem(slot).is(Items.DIAMOND)) {
                sourceSlot = slot;
                break;
            }
        }
        if (sourceSlot < 0) {
            helper.fail("Station ME source projection did not expose stored diamonds");
            return;
        }
        // A one-slot SimpleContainer with no face is the destination, so its slot 0 must end up
        // holding exactly 5 diamonds.
        var extractedItems = new SimpleContainer(1);
        var transferDestination = new AutomationInventoryEndpoint.Resolved(
                extractedItems, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        var transferPlan = AutomationInventoryTransaction.planTransfer(source, sourceSlot, List.of(transferDestination), 5);
        var transferResult = AutomationInventoryTransaction.commitTransfer(transferPlan, source, List.of(transferDestination));
        long afterStationExtraction = output.amount(diamond);
        if (transferResult.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || transferResult.movedCount() != 5
                || !extractedItems.getItem(0).is(Items.DIAMOND)
                || extractedItems.getItem(0).getCount() != 5
                || afterStationExtraction != 16L) {
            helper.fail("Station transaction did not extract from the ME network: status="
                    + transferResult.status() + ", moved=" + transferResult.movedCount()
                    + ", extracted=" + extractedItems.getItem(0) + ", remaining=" + afterStationExtraction);
            return;
        }
        // Removing the block at the target position takes away the bus holding the terminal, and
        // the container found earlier must then report its backing as invalid.
        helper.getLevel().setBlockAndUpdate(target.pos(), Blocks.AIR.defaultBlockState());
        if (external.backingStillValid(helper.getLevel(), target.pos())) {
            helper.fail("Station retained a stale ME target after its terminal host was removed");
            return;
        }
        helper.succeed();
    }

    /**
     * Returns the placed part or reports a failure and throws. A missing item and a refused
     * placement get separate messages, and callers never receive null.
     */
    private static IPart placeAe2Part(GameTestHelper helper, BlockPos pos, Direction side, String path) {
        Item item = ae2Item(path);
        if (item instanceof IPartItem<?> partItem) {
            IPart placed = setAe2Part(helper, pos, side, partItem);
            if (placed != null) {
                return placed;
            }
            helper.fail("Could not place AE2 part: " + path);
            throw new IllegalStateException("Could not place AE2 part: " + path);
        }
        helper.fail("Missing AE2 part item: " + path);
        throw new IllegalStateException("Missing AE2 part item: " + path);
    }

    private static <T extends IPart> T setAe2Part(GameTestHelper helper, BlockPos pos, Direction side, IPartItem<T> item) {
        // The null argument is passed in the player position of PartHelper.setPart, so no player
        // takes part in the placement.
        return PartHelper.setPart(helper.getLevel(), helper.absolutePos(pos), side, null, item);
    }

    private static Block ae2Block(String path) {
        // orElseThrow makes a missing AE2 registration fail loudly instead of placing a default
        // block.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath("ae2", path))
                .orElseThrow();
    }

    private static Item ae2Item(String path) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("ae2", path))
                .orElseThrow();
    }

    private static void register(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
                                 String name, Consumer<GameTestHelper> test) {
        event.registerTest(id("storage/" + name), new DirectGameTestInstance(name, testData(environment), test));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment) {
        // Every test uses the built-in "empty" structure and the environment passed to register.
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 100, 0, true,
                Rotation.NONE, false, 1, 1, false, 1);
    }

    /**
     * The same "storage/" identifier used for registration also names the test function key, and
     * run calls the stored test method directly.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> data,
                                       Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("storage/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG AE2 Storage GameTest");
        }
    }
}
