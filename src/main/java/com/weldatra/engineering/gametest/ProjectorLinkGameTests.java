/*
 * GameTest cases for Projector Link Upgrade items: each registered test builds fresh upgrade
 * stacks or Area Projector blocks, drives ProjectorLinkBindings or the projector menu, then checks
 * roles, numbered names and group size. register wires one shared environment and seven
 * DirectGameTestInstance objects, each wrapping one static method as a plain GameTestHelper
 * consumer. The binding tests talk to the server-level ProjectorLinkBindings store directly, while
 * the menu and block tests reach it through AreaProjectorMenu and ProjectorLinkController. Each
 * test fails on its first broken check and returns, so later checks assume every earlier one
 * passed.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/** Persistent, item-bound projector-link GameTests. */
public final class ProjectorLinkGameTests {
    private ProjectorLinkGameTests() {}

    /**
     * Registers one environment built from an AllOf with no entries and reuses it for all seven
     * tests. Each test id is "projector_link/" plus the same name string handed to
     * DirectGameTestInstance, which rebuilds its function key from that prefix, so the two must be
     * renamed together.
     */
    public static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("projector_link/default"), new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("projector_link/named_primary_numbers_multiple_secondaries"), new DirectGameTestInstance("named_primary_numbers_multiple_secondaries", testData(environment), ProjectorLinkGameTests::namedPrimaryNumbersMultipleSecondaries));
        event.registerTest(id("projector_link/clearing_primary_invalidates_every_secondary"), new DirectGameTestInstance("clearing_primary_invalidates_every_secondary", testData(environment), ProjectorLinkGameTests::clearingPrimaryInvalidatesEverySecondary));
        event.registerTest(id("projector_link/projector_link_page_binds_items_from_two_slots"), new DirectGameTestInstance("projector_link_page_binds_items_from_two_slots", testData(environment), ProjectorLinkGameTests::projectorLinkPageBindsItemsFromTwoSlots));
        event.registerTest(id("projector_link/installed_upgrade_items_define_loaded_projector_group"), new DirectGameTestInstance("installed_upgrade_items_define_loaded_projector_group", testData(environment), ProjectorLinkGameTests::installedUpgradeItemsDefineLoadedProjectorGroup));
        event.registerTest(id("projector_link/closing_link_page_releases_both_binding_slots"), new DirectGameTestInstance("closing_link_page_releases_both_binding_slots", testData(environment), ProjectorLinkGameTests::closingLinkPageReleasesBothBindingSlots));
        event.registerTest(id("projector_link/clearing_one_secondary_preserves_the_rest_of_the_group"), new DirectGameTestInstance("clearing_one_secondary_preserves_the_rest_of_the_group", testData(environment), ProjectorLinkGameTests::clearingOneSecondaryPreservesTheRestOfTheGroup));
        event.registerTest(id("projector_link/item_bindings_survive_persisted_codec_round_trip"), new DirectGameTestInstance("item_bindings_survive_persisted_codec_round_trip", testData(environment), ProjectorLinkGameTests::itemBindingsSurvivePersistedCodecRoundTrip));
    }

    /**
     * Renames before binding because the numbered secondary names are derived from the primary's
     * name: "x" gives "x-1" and "x-2" in bind order. The short-circuit in the first check means a
     * rejected rename skips both binds.
     */
    private static void namedPrimaryNumbersMultipleSecondaries(GameTestHelper helper) {
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack firstSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        if (!bindings.rename(primary, "x").accepted() || !bindings.bind(primary, firstSecondary).accepted() || !bindings.bind(primary, secondSecondary).accepted()) {
            helper.fail("A named primary Projector Link Upgrade did not bind multiple secondaries");
            return;
        }

        // Memberships are read after both binds, so the primary's count must already be 2 and the
        // ordinals must be 1 and 2, matching the name suffixes.
        ProjectorLinkBindings.Membership primaryMembership = bindings.membership(primary);
        ProjectorLinkBindings.Membership firstMembership = bindings.membership(firstSecondary);
        ProjectorLinkBindings.Membership secondMembership = bindings.membership(secondSecondary);
        if (primaryMembership.role() != ProjectorLinkBindings.Role.PRIMARY || primaryMembership.secondaryCount() != 2
                || !primary.getHoverName().getString().equals("x")
                || firstMembership.role() != ProjectorLinkBindings.Role.SECONDARY || firstMembership.ordinal() != 1
                || !firstSecondary.getHoverName().getString().equals("x-1")
                || secondMembership.role() != ProjectorLinkBindings.Role.SECONDARY || secondMembership.ordinal() != 2
                || !secondSecondary.getHoverName().getString().equals("x-2")) {
            helper.fail("Projector Link Upgrade item roles or numbered names were incorrect");
            return;
        }
        // Binding an already-bound secondary a second time must be refused with
        // SECONDARY_ALREADY_BOUND rather than adding a third member.
        if (bindings.bind(primary, firstSecondary).rejection() != ProjectorLinkBindings.Rejection.SECONDARY_ALREADY_BOUND) {
            helper.fail("A bound secondary Projector Link Upgrade could be bound again");
            return;
        }
        // Once a primary has secondaries, its name is locked; the rename must fail with
        // ALREADY_BOUND until the group is cleared.
        if (bindings.rename(primary, "changed").rejection() != ProjectorLinkBindings.Rejection.ALREADY_BOUND) {
            helper.fail("A bound primary Projector Link Upgrade could be renamed without clearing");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that the store's CODEC keeps enough to rebuild memberships: the same stacks are
     * looked up in a freshly decoded store, so their binding identity has to be readable from the
     * stacks. The return values of rename and bind are not checked here.
     */
    private static void itemBindingsSurvivePersistedCodecRoundTrip(GameTestHelper helper) {
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primary, "persisted");
        bindings.bind(primary, secondary);

        // Encodes the whole store to JSON and parses it straight back; getOrThrow makes a codec
        // error end the test with an exception instead of a fail message.
        JsonElement encoded = ProjectorLinkBindings.CODEC.encodeStart(JsonOps.INSTANCE, bindings).getOrThrow();
        ProjectorLinkBindings decoded = ProjectorLinkBindings.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
        // The "persisted-1" name check reads the original secondary stack, so it confirms the name
        // bind wrote rather than anything the decoding changed.
        if (decoded.membership(primary).role() != ProjectorLinkBindings.Role.PRIMARY || decoded.membership(secondary).role() != ProjectorLinkBindings.Role.SECONDARY || !secondary.getHoverName().getString().equals("persisted-1")) {
            helper.fail("Persisted Projector Link Upgrade bindings did not round-trip");
            return;
        }
        helper.succeed();
    }

    /**
     * Binds two secondaries, clears the first, and expects the survivor to keep ordinal 2
     * ("stable-2") while the primary's count falls from 2 to 1.
     */
    private static void clearingOneSecondaryPreservesTheRestOfTheGroup(GameTestHelper helper) {
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack removedSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack retainedSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack laterSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primary, "stable");
        bindings.bind(primary, removedSecondary);
        bindings.bind(primary, retainedSecondary);
        if (!bindings.clear(removedSecondary).accepted() || bindings.membership(removedSecondary).role() != ProjectorLinkBindings.Role.UNBOUND
                || bindings.membership(primary).secondaryCount() != 1
                || bindings.membership(retainedSecondary).role() != ProjectorLinkBindings.Role.SECONDARY
                || !retainedSecondary.getHoverName().getString().equals("stable-2")) {
            helper.fail("Clearing one secondary changed another Projector Link Upgrade relationship");
            return;
        }
        // A new bind after the clear must get "stable-3", not the freed 1: within one group,
        // ordinals keep counting up and are never handed out again.
        if (!bindings.bind(primary, laterSecondary).accepted() || !laterSecondary.getHoverName().getString().equals("stable-3")) {
            helper.fail("Projector Link Upgrade secondary ordinals were reused after a clear");
            return;
        }
        helper.succeed();
    }

    /**
     * Opens the projector's menu for a survival mock player with container id 2, presses button
     * 113 and fills slots 18 and 19, which the test treats as the two temporary binding slots.
     */
    private static void closingLinkPageReleasesBothBindingSlots(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 1), ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(new BlockPos(1, 1, 1), AreaProjectorBlockEntity.class);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        AreaProjectorMenu menu = (AreaProjectorMenu) projector.createMenu(2, player.getInventory(), player);
        menu.clickMenuButton(player, 113);
        menu.getSlot(18).set(new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get()));
        menu.getSlot(19).set(new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get()));

        // Closing the menu must leave both binding slots empty; the check reads
        // primaryBindingStack and secondaryBindingStack after removed(player).
        menu.removed(player);
        if (!menu.primaryBindingStack().isEmpty() || !menu.secondaryBindingStack().isEmpty()) {
            helper.fail("Closing the Area Projector Link page retained a temporary-slot item");
            return;
        }
        helper.succeed();
    }

    /**
     * Places two Area Projectors four blocks apart on x and installs a bound pair of upgrades in
     * them, so group membership comes from the installed items rather than from any block-level
     * link.
     */
    private static void installedUpgradeItemsDefineLoadedProjectorGroup(GameTestHelper helper) {
        BlockPos primaryPos = new BlockPos(1, 1, 1);
        BlockPos secondaryPos = new BlockPos(5, 1, 1);
        helper.setBlock(primaryPos, ModBlocks.AREA_PROJECTOR.get());
        helper.setBlock(secondaryPos, ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity primary = helper.getBlockEntity(primaryPos, AreaProjectorBlockEntity.class);
        AreaProjectorBlockEntity secondary = helper.getBlockEntity(secondaryPos, AreaProjectorBlockEntity.class);
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondaryUpgrade = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primaryUpgrade, "runtime");
        bindings.bind(primaryUpgrade, secondaryUpgrade);
        // Slot 6 holds the installed upgrade
        primary.setItem(6, primaryUpgrade);
        secondary.setItem(6, secondaryUpgrade);
        // Both positions are added to ProjectionProjectorIndex before resolving, and
        // resolveLoadedMembers is expected to count the primary projector itself, so one bound
        // secondary gives a size of 2.
        ProjectionProjectorIndex.register(helper.getLevel(), primary.getBlockPos());
        ProjectionProjectorIndex.register(helper.getLevel(), secondary.getBlockPos());

        if (ProjectorLinkController.resolveLoadedMembers(helper.getLevel(), primary).size() != 2) {
            helper.fail("Installed bound upgrades did not create a loaded projector group");
            return;
        }
        // Taking the upgrade out must shrink the group to 1 while the removed stack still reports
        // SECONDARY, showing that the binding lives on the item and not on the machine.
        ItemStack removedSecondary = secondary.removeItem(6, 1);
        if (ProjectorLinkController.resolveLoadedMembers(helper.getLevel(), primary).size() != 1
                || bindings.membership(removedSecondary).role() != ProjectorLinkBindings.Role.SECONDARY) {
            helper.fail("Removing an upgrade did not stop machine participation while preserving item binding");
            return;
        }
        // Putting that same stack back must restore a group of 2 without any new bind call.
        secondary.setItem(6, removedSecondary);
        if (ProjectorLinkController.resolveLoadedMembers(helper.getLevel(), primary).size() != 2) {
            helper.fail("Reinstalling the same bound upgrade did not restore machine participation");
            return;
        }
        helper.succeed();
    }

    /**
     * Same menu path as the closing test, but with container id 1 and stacks kept in locals;
     * button 113 is pressed before slots 18 and 19 are filled.
     */
    private static void projectorLinkPageBindsItemsFromTwoSlots(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 1), ModBlocks.AREA_PROJECTOR.get());
        AreaProjectorBlockEntity projector = helper.getBlockEntity(new BlockPos(1, 1, 1), AreaProjectorBlockEntity.class);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        AreaProjectorMenu menu = (AreaProjectorMenu) projector.createMenu(1, player.getInventory(), player);
        menu.clickMenuButton(player, 113);
        ItemStack primary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        menu.getSlot(18).set(primary);
        menu.getSlot(19).set(secondary);
        // Requires the page to show the player inventory, to rename the primary through the menu,
        // and for button 103 to return true as the bind action, in that order, since the bind uses
        // the name just set.
        if (!menu.showsPlayerInventory() || !menu.renamePrimaryUpgrade("menu-x") || !menu.clickMenuButton(player, 103)) {
            helper.fail("Area Projector Link page did not rename and bind its two upgrade slots");
            return;
        }
        var bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        // Reads the items back from slots 18 and 19 rather than from the locals, so the checks see
        // whatever the menu now holds after binding.
        if (bindings.membership(menu.getSlot(18).getItem()).role() != ProjectorLinkBindings.Role.PRIMARY
                || bindings.membership(menu.getSlot(19).getItem()).role() != ProjectorLinkBindings.Role.SECONDARY
                || !menu.getSlot(19).getItem().getHoverName().getString().equals("menu-x-1")) {
            helper.fail("Area Projector Link page produced the wrong upgrade binding");
            return;
        }
        // Button 104 clears the primary, and the secondary still in slot 19 must become UNBOUND
        // and lose its custom name in the same step.
        if (!menu.clickMenuButton(player, 104) || ProjectorLinkBindings.itemRole(menu.secondaryBindingStack()) != ProjectorLinkBindings.Role.UNBOUND || menu.secondaryBindingStack().has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            helper.fail("Area Projector Link page did not normalize its secondary after clearing the primary");
            return;
        }
        helper.succeed();
    }

    /**
     * Builds a primary with two secondaries, then clears the primary and expects all three stacks
     * to report UNBOUND.
     */
    private static void clearingPrimaryInvalidatesEverySecondary(GameTestHelper helper) {
        ProjectorLinkBindings bindings = ProjectorLinkBindings.get(helper.getLevel().getServer());
        ItemStack primary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack firstSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        ItemStack secondSecondary = new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get());
        bindings.rename(primary, "cleared");
        bindings.bind(primary, firstSecondary);
        bindings.bind(primary, secondSecondary);

        if (!bindings.clear(primary).accepted() || bindings.membership(primary).role() != ProjectorLinkBindings.Role.UNBOUND
                || bindings.membership(firstSecondary).role() != ProjectorLinkBindings.Role.UNBOUND
                || bindings.membership(secondSecondary).role() != ProjectorLinkBindings.Role.UNBOUND) {
            helper.fail("Clearing a primary Projector Link Upgrade did not invalidate its complete group");
            return;
        }
        // After a primary clear, the primary keeps its chosen name "cleared" but each secondary
        // loses its CUSTOM_NAME, so no stale "-1" or "-2" suffix is left behind.
        if (!primary.getHoverName().getString().equals("cleared")
                || firstSecondary.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)
                || secondSecondary.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            helper.fail("Cleared Projector Link Upgrade names were not normalized");
            return;
        }
        // Rebinding a cleared secondary to the same primary starts a new group whose numbering
        // begins again at "cleared-1", unlike a single-secondary clear, which keeps counting up.
        if (!bindings.bind(primary, firstSecondary).accepted() || !firstSecondary.getHoverName().getString().equals("cleared-1")) {
            helper.fail("Cleared Projector Link Upgrades could not start a new numbered group");
            return;
        }
        helper.succeed();
    }

    /**
     * Shared settings for every test: the given environment, the "empty" structure in the default
     * namespace and Rotation.NONE; changing a value here changes all seven tests at once.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 20, 1, true, Rotation.NONE, false, 1, 1, false, 1);
    }

    /**
     * All test, environment and test-function ids live under the "etg_engineering" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Adapts a static test method to FunctionGameTestInstance, so tests can be registered with a
     * lambda or method reference.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> data, Consumer<GameTestHelper> test) {
            // The function key repeats the "projector_link/" prefix used in register, so the key
            // and the registered test id share one path.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projector_link/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // Hands the helper straight to the wrapped method; success and failure are reported
            // only through helper.succeed and helper.fail inside that method.
            this.test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // One fixed label shared by every instance of this wrapper.
            return Component.literal("ETG Projector Link Upgrade binding GameTest");
        }
    }

}
