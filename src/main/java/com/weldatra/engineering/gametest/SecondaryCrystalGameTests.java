/*
 * Registers four GameTests for the Secondary Crystal under the etg_engineering namespace, each
 * wrapped in a DirectGameTestInstance that runs a method reference against the GameTestHelper. One
 * test calls the SecondaryCrystalItem static helpers on a bare stack. Two tests place a block
 * entity, preload it with ETG and call onItemUseFirst through useCrystalOn. The chest test fires
 * the reward event handlers directly through openChest and then reads
 * SecondaryCrystalChestRewardsSavedData. Each test fails and returns at its first mismatch and
 * calls succeed only after all of its checks pass.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.CollectorPrismBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.event.SecondaryCrystalChestRewardEvents;
import com.weldatra.engineering.item.SecondaryCrystalItem;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.SecondaryCrystalChestRewardsSavedData;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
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
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SecondaryCrystalGameTests {
    private SecondaryCrystalGameTests() {
    }

    /**
     * Registers one shared environment, an AllOf with no entries, and then each test under
     * secondary_crystal/<name>; the same id string is rebuilt inside DirectGameTestInstance for
     * its test-function key.
     */
    public static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("secondary_crystal/default"),
                new TestEnvironmentDefinition.AllOf());
        register(event, environment, "energy_is_clamped_and_conserved", SecondaryCrystalGameTests::energyIsClampedAndConserved);
        register(event, environment, "right_click_drains_collector_prism", SecondaryCrystalGameTests::rightClickDrainsCollectorPrism);
        register(event, environment, "right_click_charges_etg_storage", SecondaryCrystalGameTests::rightClickChargesEtgStorage);
        register(event, environment, "first_three_distinct_chests_grant_full_crystals",
                SecondaryCrystalGameTests::firstThreeDistinctChestsGrantFullCrystals);
    }

    /**
     * Expects a capacity of 2,000 ETG: receiving 2,500 into an empty crystal must accept exactly
     * 2,000, then extracting 450 must return 450 and leave 1,550 (2,000 − 450). Each call changes
     * the stack, so the short-circuiting || checks must keep this order.
     */
    private static void energyIsClampedAndConserved(GameTestHelper helper) {
        ItemStack crystal = new ItemStack(ModItems.SECONDARY_CRYSTAL.get());
        if (SecondaryCrystalItem.receiveEtg(crystal, 2_500) != 2_000
                || SecondaryCrystalItem.storedEtg(crystal) != 2_000
                || SecondaryCrystalItem.extractEtg(crystal, 450) != 450
                || SecondaryCrystalItem.storedEtg(crystal) != 1_550) {
            helper.fail("Secondary Crystal did not clamp or conserve ETG item data");
            return;
        }

        // A stored value of -1 must read back as 0, so clamping is expected below zero as well as
        // at the cap.
        SecondaryCrystalItem.setStoredEtg(crystal, -1);
        if (SecondaryCrystalItem.storedEtg(crystal) != 0) {
            helper.fail("Secondary Crystal accepted a negative stored ETG value");
            return;
        }
        helper.succeed();
    }

    /**
     * An empty crystal used on a Collector Prism holding 1,375 ETG must take all of it, leaving
     * the prism at 0 and the crystal at 1,375, which is below the 2,000 cap.
     */
    private static void rightClickDrainsCollectorPrism(GameTestHelper helper) {
        BlockPos prismPos = new BlockPos(2, 1, 2);
        helper.setBlock(prismPos, ModBlocks.COLLECTOR_PRISM.get());
        CollectorPrismBlockEntity prism = helper.getBlockEntity(prismPos, CollectorPrismBlockEntity.class);
        prism.etg().receive(1_375, false);
        ItemStack crystal = new ItemStack(ModItems.SECONDARY_CRYSTAL.get());

        useCrystalOn(helper, crystal, prismPos);

        if (prism.etg().stored() != 0 || SecondaryCrystalItem.storedEtg(crystal) != 1_375) {
            helper.fail("Secondary Crystal did not fully drain the Collector Prism");
            return;
        }
        helper.succeed();
    }

    /**
     * A crystal charged with 875 used on a Crystal Core holding 125 must move everything: the core
     * ends at 125 + 875 = 1,000 and the crystal at 0.
     */
    private static void rightClickChargesEtgStorage(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(2, 1, 2);
        helper.setBlock(corePos, ModBlocks.ETG_CRYSTAL_CORE.get());
        CrystalCoreBlockEntity core = helper.getBlockEntity(corePos, CrystalCoreBlockEntity.class);
        core.etg().receive(125, false);
        ItemStack crystal = SecondaryCrystalItem.chargedStack(875);

        useCrystalOn(helper, crystal, corePos);

        if (core.etg().stored() != 1_000 || SecondaryCrystalItem.storedEtg(crystal) != 0) {
            helper.fail("Secondary Crystal did not transfer all available ETG into the target storage");
            return;
        }
        helper.succeed();
    }

    /**
     * Walks one survival player through five chest openings with container ids 1 to 5: the first
     * chest, the same chest again, a full chest, a third distinct chest and a fourth. A reward is
     * expected only on the first opening of each of the first three distinct chests, and the saved
     * data must then hold exactly 3 claims.
     */
    private static void firstThreeDistinctChestsGrantFullCrystals(GameTestHelper helper) {
        // The player is removed in finally, so it is cleaned up after success, after every
        // early-return failure and after an exception.
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos firstPos = new BlockPos(1, 1, 1);
            BlockPos fullPos = new BlockPos(3, 1, 1);
            BlockPos thirdPos = new BlockPos(5, 1, 1);
            BlockPos fourthPos = new BlockPos(7, 1, 1);
            helper.setBlock(firstPos, Blocks.CHEST);
            helper.setBlock(fullPos, Blocks.CHEST);
            helper.setBlock(thirdPos, Blocks.CHEST);
            helper.setBlock(fourthPos, Blocks.CHEST);

            ChestBlockEntity first = helper.getBlockEntity(firstPos, ChestBlockEntity.class);
            openChest(helper, player, firstPos, first, 1);
            if (!removeAndVerifyFullCrystal(first)) {
                helper.fail("The first distinct chest did not receive one full Secondary Crystal");
                return;
            }
            // The crystal from the first opening was cleared by removeAndVerifyFullCrystal, so any
            // crystal found after this reopen would be a second grant for the same chest.
            openChest(helper, player, firstPos, first, 2);
            if (containsSecondaryCrystal(first)) {
                helper.fail("Reopening the same chest consumed another guarantee");
                return;
            }

            ChestBlockEntity full = helper.getBlockEntity(fullPos, ChestBlockEntity.class);
            // Fills every slot with 64 cobblestone so the reward has no empty slot; 27 × 64 =
            // 1,728 is the total the check below expects across the chest and the player's
            // inventory.
            for (int slot = 0; slot < full.getContainerSize(); slot++) {
                full.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            }
            openChest(helper, player, fullPos, full, 3);
            // Displaced cobblestone may end up in the player's inventory; the total must stay a full chest's worth.
            if (!removeAndVerifyFullCrystal(full)
                    || count(player.getInventory(), Items.COBBLESTONE) + count(full, Items.COBBLESTONE) != 27 * 64) {
                helper.fail("A full second chest did not preserve loot while making room for the reward");
                return;
            }

            ChestBlockEntity third = helper.getBlockEntity(thirdPos, ChestBlockEntity.class);
            openChest(helper, player, thirdPos, third, 4);
            if (!removeAndVerifyFullCrystal(third)) {
                helper.fail("The third distinct chest did not receive one full Secondary Crystal");
                return;
            }

            ChestBlockEntity fourth = helper.getBlockEntity(fourthPos, ChestBlockEntity.class);
            openChest(helper, player, fourthPos, fourth, 5);
            // Three rewards were granted above (first, full and third chests), and the reopen of
            // the first chest must not have counted, so this UUID must show exactly 3 claims.
            int claims = SecondaryCrystalChestRewardsSavedData.get(helper.getLevel().getServer())
                    .rewardCount(player.getUUID());
            if (containsSecondaryCrystal(fourth) || claims != 3) {
                helper.fail("The fourth distinct chest bypassed the per-player three-reward limit");
                return;
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Simulates a right-click on the block's top face at its center by calling onItemUseFirst
     * directly; the mock survival player holds the stack, and the caller then reads ETG from its
     * own crystal reference. The relative position is converted first because the hit result needs
     * world coordinates.
     */
    private static void useCrystalOn(GameTestHelper helper, ItemStack crystal, BlockPos relativePos) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, crystal);
        BlockPos worldPos = helper.absolutePos(relativePos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(worldPos), Direction.UP, worldPos, false);
        ModItems.SECONDARY_CRYSTAL.get().onItemUseFirst(
                crystal,
                new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Reproduces a chest opening as two handler calls in order: the RightClickBlock event at the
     * chest, then an Open event for a three-row ChestMenu backed by that chest. The menu is
     * removed in finally even if the Open handler throws; each caller passes a new containerId.
     */
    private static void openChest(
            GameTestHelper helper,
            ServerPlayer player,
            BlockPos relativePos,
            ChestBlockEntity chest,
            int containerId) {
        BlockPos worldPos = helper.absolutePos(relativePos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(worldPos), Direction.UP, worldPos, false);
        SecondaryCrystalChestRewardEvents.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, worldPos, hit));

        ChestMenu menu = ChestMenu.threeRows(containerId, player.getInventory(), chest);
        try {
            SecondaryCrystalChestRewardEvents.onContainerOpen(new PlayerContainerEvent.Open(player, menu));
        } finally {
            menu.removed(player);
        }
    }

    /**
     * Looks only at the first Secondary Crystal found, returns whether it holds exactly 2,000 ETG,
     * and empties that slot either way so later checks on the same container do not see it.
     * Returns false when no crystal is present.
     */
    private static boolean removeAndVerifyFullCrystal(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(ModItems.SECONDARY_CRYSTAL.get())) {
                boolean full = SecondaryCrystalItem.storedEtg(stack) == 2_000;
                container.setItem(slot, ItemStack.EMPTY);
                return full;
            }
        }
        return false;
    }

    private static boolean containsSecondaryCrystal(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(ModItems.SECONDARY_CRYSTAL.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums stack sizes of the given item over all slots; used to confirm displaced cobblestone was
     * moved rather than lost.
     */
    private static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String name,
            Consumer<GameTestHelper> test) {
        event.registerTest(id("secondary_crystal/" + name),
                new DirectGameTestInstance(name, testData(environment), test));
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        // Every test runs in the vanilla empty structure with no rotation and uses the environment
        // registered in register.
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 100, 0, true,
                Rotation.NONE, false, 1, 1, false, 1);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Adapts a plain Consumer to FunctionGameTestInstance: run hands the helper straight to the
     * consumer, and typeDescription supplies the label shown for these tests.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION,
                    SecondaryCrystalGameTests.id("secondary_crystal/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Secondary Crystal GameTest");
        }
    }
}
