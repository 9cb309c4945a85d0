/*
 * Registers and implements NeoForge game tests for the energy workbench. They cover the converter
 * item that turns a crafting table into the workbench, the result slot being gated by ETG held in
 * a crystal core next to the workbench, and the secondary crystal slot's filter, spending order
 * and return when the menu closes. They also check that the workbench has no registered item.
 * register builds one shared environment and wraps each static test method in a
 * DirectGameTestInstance. The crafting tests share createCraftingFixture and remove its player in
 * a finally block.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.menu.EnergyWorkbenchMenu;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class EnergyWorkbenchGameTests {
    private EnergyWorkbenchGameTests() {
    }

    /**
     * Each id and the name passed to its DirectGameTestInstance are written to match, because the
     * instance rebuilds its test-function key as energy_workbench/ plus that name.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf built with no arguments combines no definitions, so the environment adds no
        // setup of its own.
        var environment = event.registerEnvironment(id("energy_workbench/default"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("energy_workbench/converter_replaces_crafting_table_and_is_consumed"),
                new DirectGameTestInstance("converter_replaces_crafting_table_and_is_consumed", testData(environment),
                        EnergyWorkbenchGameTests::converterReplacesCraftingTableAndIsConsumed));
        event.registerTest(id("energy_workbench/converter_ignores_other_blocks"),
                new DirectGameTestInstance("converter_ignores_other_blocks", testData(environment),
                        EnergyWorkbenchGameTests::converterIgnoresOtherBlocks));
        event.registerTest(id("energy_workbench/one_craft_consumes_one_etg"),
                new DirectGameTestInstance("one_craft_consumes_one_etg", testData(environment),
                        EnergyWorkbenchGameTests::oneCraftConsumesOneEtg));
        event.registerTest(id("energy_workbench/result_is_locked_without_etg"),
                new DirectGameTestInstance("result_is_locked_without_etg", testData(environment),
                        EnergyWorkbenchGameTests::resultIsLockedWithoutEtg));
        event.registerTest(id("energy_workbench/secondary_crystal_slot_rejects_other_items"),
                new DirectGameTestInstance("secondary_crystal_slot_rejects_other_items", testData(environment),
                        EnergyWorkbenchGameTests::secondaryCrystalSlotRejectsOtherItems));
        event.registerTest(id("energy_workbench/secondary_crystal_powers_craft_before_adjacent_storage"),
                new DirectGameTestInstance("secondary_crystal_powers_craft_before_adjacent_storage", testData(environment),
                        EnergyWorkbenchGameTests::secondaryCrystalPowersCraftBeforeAdjacentStorage));
        event.registerTest(id("energy_workbench/secondary_crystal_returns_when_menu_closes"),
                new DirectGameTestInstance("secondary_crystal_returns_when_menu_closes", testData(environment),
                        EnergyWorkbenchGameTests::secondaryCrystalReturnsWhenMenuCloses));
        event.registerTest(id("energy_workbench/has_no_registered_item_form"),
                new DirectGameTestInstance("has_no_registered_item_form", testData(environment),
                        EnergyWorkbenchGameTests::hasNoRegisteredItemForm));
    }

    /**
     * The stack starts at 2 so the count check can tell one use apart from the whole stack being
     * spent: a correct conversion leaves exactly 1.
     */
    private static void converterReplacesCraftingTableAndIsConsumed(GameTestHelper helper) {
        var target = new BlockPos(1, 1, 1);
        helper.setBlock(target, Blocks.CRAFTING_TABLE);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        var converter = new ItemStack(ModItems.ENERGY_WORKBENCH_CONVERTER.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, converter);

        // Calls ItemStack.useOn directly against the target's top face, skipping the player's
        // normal interaction path.
        useOn(helper, player, converter, target);

        if (helper.getBlockState(target).is(ModBlocks.ENERGY_WORKBENCH.get())
                && converter.getCount() == 1) {
            helper.succeed();
        } else {
            helper.fail("Energy Workbench conversion did not replace exactly one table or consume exactly one core");
        }
    }

    /**
     * With a single converter, any self-consumption would drop the count to 0, and the check would
     * catch it along with any change to the stone.
     */
    private static void converterIgnoresOtherBlocks(GameTestHelper helper) {
        var target = new BlockPos(1, 1, 1);
        helper.setBlock(target, Blocks.STONE);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        var converter = new ItemStack(ModItems.ENERGY_WORKBENCH_CONVERTER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, converter);

        useOn(helper, player, converter, target);

        if (helper.getBlockState(target).is(Blocks.STONE) && converter.getCount() == 1) {
            helper.succeed();
        } else {
            helper.fail("Energy Workbench converter changed or consumed itself on an unrelated block");
        }
    }

    /**
     * The core starts with 2 ETG and the grid holds one oak log, so one craft should leave 1 ETG
     * and an empty first grid slot.
     */
    private static void oneCraftConsumesOneEtg(GameTestHelper helper) {
        WorkbenchFixture fixture = createCraftingFixture(helper, 2);
        try {
            var resultSlot = fixture.menu().getResultSlot();
            // Copied before remove so the item and count handed to onTake stay as they were before
            // the slot changed.
            var result = resultSlot.getItem().copy();
            if (result.isEmpty() || !resultSlot.mayPickup(fixture.player())) {
                helper.fail("Energy Workbench did not expose a payable vanilla crafting result");
                return;
            }

            // remove followed by onTake stands in for a player taking the result; the checks below
            // depend on onTake paying ETG and using up the input.
            resultSlot.remove(result.getCount());
            resultSlot.onTake(fixture.player(), result);
            if (fixture.core().etg().stored() != 1
                    || !fixture.menu().getInputGridSlots().getFirst().getItem().isEmpty()) {
                helper.fail("Energy Workbench did not consume exactly one ETG and one recipe input");
                return;
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, fixture.player());
        }
    }

    /**
     * With 0 ETG the recipe result must still be visible, but mayPickup must refuse it.
     */
    private static void resultIsLockedWithoutEtg(GameTestHelper helper) {
        WorkbenchFixture fixture = createCraftingFixture(helper, 0);
        try {
            var resultSlot = fixture.menu().getResultSlot();
            if (!resultSlot.getItem().isEmpty() && !resultSlot.mayPickup(fixture.player())) {
                helper.succeed();
            } else {
                helper.fail("Energy Workbench should show the recipe result but lock it when ETG is unavailable");
            }
        } finally {
            GameTestPlayers.remove(helper, fixture.player());
        }
    }

    /**
     * Besides the item filter, the grid is checked to still hold 25 slots, which shows the crystal
     * slot was not added to the recipe grid.
     */
    private static void secondaryCrystalSlotRejectsOtherItems(GameTestHelper helper) {
        WorkbenchFixture fixture = createCraftingFixture(helper, 0);
        try {
            var crystalSlot = fixture.menu().getSecondaryCrystalSlot();
            if (crystalSlot.mayPlace(new ItemStack(ModItems.SECONDARY_CRYSTAL.get()))
                    && !crystalSlot.mayPlace(new ItemStack(Items.OAK_LOG))
                    && fixture.menu().getInputGridSlots().size() == 25) {
                helper.succeed();
            } else {
                helper.fail("Energy Workbench Secondary Crystal slot accepted an invalid item or entered the recipe grid");
            }
        } finally {
            GameTestPlayers.remove(helper, fixture.player());
        }
    }

    /**
     * Both the crystal and the core hold 2 ETG, so after one craft, crystal 1 and core 2 shows the
     * crystal was charged first.
     */
    private static void secondaryCrystalPowersCraftBeforeAdjacentStorage(GameTestHelper helper) {
        WorkbenchFixture fixture = createCraftingFixture(helper, 2);
        var crystal = SecondaryCrystalItem.chargedStack(2);
        fixture.menu().getSecondaryCrystalSlot().setByPlayer(crystal);
        // Broadcast after inserting the crystal so the menu state is current before the result
        // slot is read.
        fixture.menu().broadcastChanges();

        try {
            var resultSlot = fixture.menu().getResultSlot();
            var result = resultSlot.getItem().copy();
            if (result.isEmpty() || !resultSlot.mayPickup(fixture.player())) {
                helper.fail("Inserted Secondary Crystal did not unlock an Energy Workbench craft");
                return;
            }

            resultSlot.remove(result.getCount());
            resultSlot.onTake(fixture.player(), result);
            // crystal is the same stack object that was placed in the slot, so its stored ETG
            // reflects any spending the menu did.
            if (SecondaryCrystalItem.storedEtg(crystal) != 1
                    || fixture.core().etg().stored() != 2
                    || !fixture.menu().getInputGridSlots().getFirst().getItem().isEmpty()) {
                helper.fail("Energy Workbench did not spend exactly one portable ETG before adjacent storage");
                return;
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, fixture.player());
        }
    }

    /**
     * The core is left empty, and 777 is an easily recognised charge, so finding it again proves
     * the crystal's ETG data survived the close.
     */
    private static void secondaryCrystalReturnsWhenMenuCloses(GameTestHelper helper) {
        WorkbenchFixture fixture = createCraftingFixture(helper, 0);
        var crystal = SecondaryCrystalItem.chargedStack(777);
        fixture.menu().getSecondaryCrystalSlot().setByPlayer(crystal);
        // removed is the menu's close hook; it runs here before the inventory scan.
        fixture.menu().removed(fixture.player());

        try {
            boolean returned = false;
            // Scans every inventory slot, because the returned crystal may land in any free slot.
            for (int slot = 0; slot < fixture.player().getInventory().getContainerSize(); slot++) {
                var stack = fixture.player().getInventory().getItem(slot);
                if (stack.is(ModItems.SECONDARY_CRYSTAL.get())
                        && SecondaryCrystalItem.storedEtg(stack) == 777) {
                    returned = true;
                    break;
                }
            }

            if (!fixture.menu().getSecondaryCrystalSlot().hasItem() && returned) {
                helper.succeed();
            } else {
                helper.fail("Closing the Energy Workbench lost its inserted Secondary Crystal or ETG data");
            }
        } finally {
            GameTestPlayers.remove(helper, fixture.player());
        }
    }

    /**
     * Checks the item registry for etg_engineering:energy_workbench, the same id a block item
     * would use.
     */
    private static void hasNoRegisteredItemForm(GameTestHelper helper) {
        if (BuiltInRegistries.ITEM.containsKey(id("energy_workbench"))) {
            helper.fail("Energy Workbench must not have a registered item form");
        } else {
            helper.succeed();
        }
    }

    /**
     * Builds a workbench at relative (2,1,2) with a crystal core to its east at (3,1,2), gives the
     * core storedEtg, and opens a menu for a new survival player. The callers expect a recipe
     * result to be ready.
     */
    private static WorkbenchFixture createCraftingFixture(GameTestHelper helper, int storedEtg) {
        var workbenchPos = new BlockPos(2, 1, 2);
        var corePos = workbenchPos.east();
        helper.setBlock(workbenchPos, ModBlocks.ENERGY_WORKBENCH.get());
        helper.setBlock(corePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        var core = helper.getBlockEntity(corePos, CrystalCoreBlockEntity.class);
        // A storedEtg of 0 leaves the core empty, which is the state used by the locked-result and
        // crystal-only tests.
        core.etg().receive(storedEtg, false);

        var player = GameTestPlayers.createSurvival(helper);
        // Positions from the helper are relative to the test, so the menu's level access gets the
        // workbench's absolute position.
        var menu = new EnergyWorkbenchMenu(1, player.getInventory(),
                ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(workbenchPos)));
        menu.getInputGridSlots().getFirst().setByPlayer(new ItemStack(Items.OAK_LOG));
        // After the log is placed, slotsChanged is called on the grid's container so the menu
        // recomputes the crafting result.
        menu.slotsChanged(menu.getInputGridSlots().getFirst().container);
        menu.broadcastChanges();
        return new WorkbenchFixture(menu, player, core);
    }

    /**
     * Turns the relative position into world coordinates and fakes a main-hand click at the
     * block's centre on its top face.
     */
    private static void useOn(GameTestHelper helper, Player player, ItemStack stack, BlockPos relativePos) {
        var absolutePos = helper.absolutePos(relativePos);
        stack.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(absolutePos), Direction.UP, absolutePos, false)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment
    ) {
        // Every test uses the vanilla empty structure and the same fixed settings, because each
        // test builds its own blocks.
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 100, 0, true,
                Rotation.NONE, false, 1, 1, false, 1);
    }

    /**
     * Test instance that runs a stored Consumer: run is overridden to call it directly, so the
     * test body comes from this object rather than from the key.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION,
                    id("energy_workbench/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Energy Workbench GameTest");
        }
    }

    /**
     * Groups the objects a crafting test needs: the open menu, the player that must be removed
     * afterwards, and the core, whose ETG the tests read.
     */
    private record WorkbenchFixture(EnergyWorkbenchMenu menu, ServerPlayer player, CrystalCoreBlockEntity core) {
    }
}
