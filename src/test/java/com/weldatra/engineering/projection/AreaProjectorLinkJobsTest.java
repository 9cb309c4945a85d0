/*
 * Binds two projectors 100 blocks apart as a primary and a secondary through the link page of the
 * primary's menu, then checks how the binding changes the primary's reach. A target 20 blocks past
 * the secondary fails reachability before linking. It passes once both bound upgrade items sit in
 * their projectors' first upgrade slots, and it fails again after the primary's binding is
 * cleared. Along the way the test checks that binding needs the link page and a primary name, and
 * that a secondary refuses to start a blueprint on its own.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.ProjectionTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.network.ProjectorLinkRenamePayload;
import com.weldatra.engineering.ModTestHost.Tester;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AreaProjectorLinkJobsTest {
    @AfterEach
    void leave() {
        leaveAll();
    }

    @Test
    void namedPrimaryBindsASecondarySoBothProjectorsReachForOnePlan() {
        ServerLevel level = ModTestHost.level();
        BlockPos primaryPos = new BlockPos(3500, 64, 0);
        BlockPos secondaryPos = new BlockPos(3600, 64, 0);
        AreaProjectorBlockEntity primary = projectorAt(primaryPos);
        AreaProjectorBlockEntity secondary = projectorAt(secondaryPos);
        ModTestHost.tick(1);
        BlockPos farTarget = new BlockPos(3620, 64, 0);
        // farTarget is 120 blocks east of the primary but only 20 from the secondary, so without a
        // link the primary cannot reach it.
        assertFalse(ProjectorLinkController.reachability(level, primary).test(farTarget));

        Tester player = join("linker", primaryPos.south(2));
        level.getBlockState(primaryPos).useWithoutItem(level, player, hit(primaryPos));
        AreaProjectorMenu menu = (AreaProjectorMenu) player.containerMenu;
        // Link buttons only work on the link page.
        assertFalse(menu.clickMenuButton(player, AreaProjectorMenu.LINK_BIND_BUTTON_ID));
        menu.clickMenuButton(player, AreaProjectorMenu.PAGE_LINK_BUTTON_ID);
        // Both link slots get a fresh upgrade item through the menu's own slots before binding is
        // tried.
        menu.getSlot(AreaProjectorMenu.LINK_PRIMARY_SLOT).set(new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get()));
        menu.getSlot(AreaProjectorMenu.LINK_SECONDARY_SLOT).set(new ItemStack(ModItems.PROJECTOR_LINK_UPGRADE.get()));
        assertFalse(menu.clickMenuButton(player, AreaProjectorMenu.LINK_BIND_BUTTON_ID)); // the primary needs a name
        // The rename payload, sent with ProjectionTestKit's send, names the primary, which is what
        // the bind was still missing.
        send(player, new ProjectorLinkRenamePayload("Link"));
        assertTrue(menu.clickMenuButton(player, AreaProjectorMenu.LINK_BIND_BUTTON_ID), player.said.toString());
        // The bound stacks are copied out of the menu, and itemRole reads each one's role from the
        // stack alone.
        ItemStack primaryUpgrade = menu.primaryBindingStack().copy();
        ItemStack secondaryUpgrade = menu.secondaryBindingStack().copy();
        assertEquals(ProjectorLinkBindings.Role.PRIMARY, ProjectorLinkBindings.itemRole(primaryUpgrade));
        assertEquals(ProjectorLinkBindings.Role.SECONDARY, ProjectorLinkBindings.itemRole(secondaryUpgrade));

        // Both upgrades go into UPGRADE_SLOT_START of their projectors. This makes the secondary
        // report itself as linked and lets the primary's reachability cover farTarget.
        primary.setItem(AreaProjectorBlockEntity.UPGRADE_SLOT_START, primaryUpgrade);
        secondary.setItem(AreaProjectorBlockEntity.UPGRADE_SLOT_START, secondaryUpgrade);
        assertTrue(secondary.isProjectorLinkSecondary());
        assertTrue(ProjectorLinkController.reachability(level, primary).test(farTarget));
        secondary.setItem(AreaProjectorBlockEntity.BLUEPRINT_SLOT, new ItemStack(ModItems.PROJECTION_BLUEPRINT.get()));
        // The secondary holds a blueprint, yet tryStartBlueprintSlot returns false and reports
        // link.secondary_cannot_start.
        assertFalse(secondary.tryStartBlueprintSlot(player));
        assertTrue(player.last().endsWith("link.secondary_cannot_start"));

        // Clearing the primary dissolves the group.
        assertTrue(ProjectorLinkBindings.get(ModTestHost.server()).clear(primary.getItem(AreaProjectorBlockEntity.UPGRADE_SLOT_START)).accepted());
        assertFalse(secondary.isProjectorLinkSecondary());
        assertFalse(ProjectorLinkController.reachability(level, primary).test(farTarget));
    }
}
