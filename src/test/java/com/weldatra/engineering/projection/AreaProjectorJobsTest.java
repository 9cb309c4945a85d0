/*
 * Drives the area projector block entity through the same block-state use calls a player's clicks
 * go through, on the shared test level. The first test checks that one click with a held stack
 * moves a single item into the input slots, that a plain click opens the projector menu, and that
 * a sneaking empty-handed click hands the input back. The second test runs a two-block build paid
 * from a crystal core under the projector, using the menu's buttons to start, pause, resume and
 * clear it. Each test uses its own x coordinate for the projector, and leaveAll from
 * ProjectionTestKit runs after every test.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.etg.EtgStorage;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.ModTestHost.Tester;
import com.weldatra.engineering.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AreaProjectorJobsTest {
    @AfterEach
    void leave() {
        leaveAll();
    }

    /**
     * Clicking with three stone inserts one and leaves two. The named-stone part then shows that
     * items differing only in a custom name go into separate input slots.
     */
    @Test
    void projectorTakesOneBlockPerClickOpensItsMenuAndGivesInputsBack() {
        ServerLevel level = ModTestHost.level();
        BlockPos pos = new BlockPos(3200, 64, 0);
        AreaProjectorBlockEntity projector = projectorAt(pos);
        Tester player = join("projector", pos.south(2));
        ItemStack stone = new ItemStack(Items.STONE, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        // A click inserts one item, not the whole stack, so the held count drops from 3 to 2.
        level.getBlockState(pos).useItemOn(stone, level, player, InteractionHand.MAIN_HAND, hit(pos));
        assertEquals(2, stone.getCount());
        // The latest message is also passed as the failure text, so a failed check shows what was
        // actually received.
        assertTrue(player.last().startsWith("message.etg_engineering.area_projector.inserted"), player.last());
        assertTrue(projector.hasInput());

        // With no item in use and no sneaking, the click opens the menu instead of taking anything
        // out.
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        assertInstanceOf(AreaProjectorMenu.class, player.containerMenu);
        player.closeContainer();

        // Sneaking with an empty main hand extracts the input. The count below is 1 because
        // replacing the hand item removed the remaining two-stone stack, which leaves only the
        // returned stone.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        assertTrue(player.last().startsWith("message.etg_engineering.area_projector.extracted"), player.last());
        assertTrue(!projector.hasInput());
        assertEquals(1, player.getInventory().countItem(Items.STONE));

        // A named stone is kept apart from plain stone, whether clicked in or moved in.
        ItemStack named = new ItemStack(Items.STONE, 2);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("kept"));
        // Plain stone goes in first and takes INPUT_SLOT_START. The named click then fills the
        // next slot because the custom name keeps it from stacking with plain stone.
        level.getBlockState(pos).useItemOn(new ItemStack(Items.STONE), level, player, InteractionHand.MAIN_HAND, hit(pos));
        level.getBlockState(pos).useItemOn(named, level, player, InteractionHand.MAIN_HAND, hit(pos));
        // The direct insert of one more named item reports 1 moved and merges with the clicked-in
        // named item. The second slot reaches 2 while the plain slot stays at 1.
        assertEquals(1, projector.insertInputMaterials(named, 1));
        assertEquals(1, projector.getItem(AreaProjectorBlockEntity.INPUT_SLOT_START).getCount());
        assertEquals(2, projector.getItem(AreaProjectorBlockEntity.INPUT_SLOT_START + 1).getCount());
    }

    /**
     * With only 25 ETG stored, the first block uses it all and the build stalls. While paused, 100
     * more ETG is left untouched. After resuming, the second block costs 25, which leaves 75.
     */
    @Test
    void withoutTheNoCostUpgradeEachBlockTakes25EtgAndItsMaterialAndPauseHoldsTheBuild() {
        ServerLevel level = ModTestHost.level();
        BlockPos pos = new BlockPos(3230, 64, 0);
        AreaProjectorBlockEntity projector = projectorAt(pos);
        // The crystal core directly below supplies the ETG, and receive(25, false) loads exactly
        // one block's cost.
        level.setBlockAndUpdate(pos.below(), ModBlocks.ETG_CRYSTAL_CORE.get().defaultBlockState());
        EtgStorage etg =
                ((CrystalCoreBlockEntity) level.getBlockEntity(pos.below())).etg();
        etg.receive(25, false);
        // The build is checked at the block above this floor and at the block east of that one.
        BlockPos floor = new BlockPos(3234, 63, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Tester player = holder("paying", pos.south(2));
        useOn(player, floor, Direction.UP);
        ModTestHost.tick(2);
        // A copy of the item held after the use on the floor goes into the blueprint slot.
        projector.setItem(AreaProjectorBlockEntity.BLUEPRINT_SLOT, player.getMainHandItem().copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        // One stone and one oak plank are clicked in as the two materials the build consumes.
        level.getBlockState(pos).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit(pos));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_PLANKS));
        level.getBlockState(pos).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit(pos));
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        AreaProjectorMenu menu = (AreaProjectorMenu) player.containerMenu;
        menu.clickMenuButton(player, AreaProjectorMenu.TOGGLE_BUILD_MODE_BUTTON_ID);
        ModTestHost.tick(2);
        menu.clickMenuButton(player, AreaProjectorMenu.START_BLUEPRINT_BUTTON_ID);
        // The said log is printed on failure to show every message the player got.
        assertTrue(player.heard("projection_queued"), player.said.toString());
        ModTestHost.tick(10);

        BlockPos stone = floor.above();
        BlockPos planks = stone.east();
        // Exactly one of the two cells is filled, whichever comes first, because 25 ETG pays for
        // one block and stored ETG drops to 0.
        int placed = (level.getBlockState(stone).is(Blocks.STONE) ? 1 : 0) + (level.getBlockState(planks).is(Blocks.OAK_PLANKS) ? 1 : 0);
        assertEquals(1, placed);
        assertEquals(0, etg.stored());

        // While paused, the 100 ETG added stays fully stored across ten ticks, so no block is
        // built.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.PAUSE_RESUME_BUTTON_ID));
        assertTrue(player.last().endsWith("build_session.paused"));
        etg.receive(100, false);
        ModTestHost.tick(10);
        assertEquals(100, etg.stored());
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.PAUSE_RESUME_BUTTON_ID));
        assertTrue(player.last().endsWith("build_session.resumed"));
        // After resuming, the second block is placed for 25, so 100 - 25 = 75 remains. Both
        // materials are used up, so the inputs end empty.
        ModTestHost.tick(10);
        assertTrue(level.getBlockState(stone).is(Blocks.STONE));
        assertTrue(level.getBlockState(planks).is(Blocks.OAK_PLANKS));
        assertEquals(75, etg.stored());
        assertTrue(!projector.hasInput());
        // Cancelling after the build clears the session and reports build_session.cleared.
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.CANCEL_CLEAR_BUTTON_ID));
        assertTrue(player.last().endsWith("build_session.cleared"), player.last());
    }
}
