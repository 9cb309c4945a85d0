/*
 * Turns mouse-wheel scrolling with a selection-enabled cuboid selection item in the main hand into
 * a BlueprintPenAdjustPayload for the server. onMouseScroll picks an Adjustment from the held X,
 * Y, Z and control keys, scales the step when sneaking, and cancels the scroll once a payload is
 * sent. The selection itself is only read here, never changed.
 */
package com.weldatra.engineering.client;

import com.weldatra.engineering.item.CuboidSelectionItem;
import com.weldatra.engineering.network.BlueprintPenAdjustPayload;
import com.weldatra.engineering.projection.BlueprintPenSelection;
import com.weldatra.engineering.projection.BlueprintPenSelection.Adjustment;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

public final class BlueprintPenClientEvents {
    private BlueprintPenClientEvents() {
    }

    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A zero vertical delta (a purely sideways scroll), an open screen or a missing player
        // leaves the event untouched.
        if (event.getScrollDeltaY() == 0 || minecraft.screen != null || minecraft.player == null) {
            return;
        }

        ItemStack stack = minecraft.player.getMainHandItem();
        if (!(stack.getItem() instanceof CuboidSelectionItem item) || !item.selectionEnabled(stack)) {
            return;
        }

        BlueprintPenSelection selection = item.readSelection(stack);
        boolean firstCorner = controlDown(minecraft);
        Adjustment adjustment = heldAxisAdjustment(minecraft, firstCorner);
        // Control with no single axis key falls back to moving the cursor distance.
        if (adjustment == null && firstCorner) {
            adjustment = Adjustment.CURSOR_DISTANCE;
        }
        // Axis adjustments need a non-empty selection volume, so only CURSOR_DISTANCE can be sent
        // while the volume is empty.
        if (adjustment == null || (adjustment != Adjustment.CURSOR_DISTANCE && selection.volume().isEmpty())) {
            return;
        }

        // The step is the sign of the delta, and sneaking makes it eight, so scrolling down while
        // sneaking sends -8.
        int direction = event.getScrollDeltaY() > 0 ? 1 : -1;
        if (minecraft.player.isShiftKeyDown()) {
            direction *= 8;
        }

        ClientPacketDistributor.sendToServer(new BlueprintPenAdjustPayload(adjustment, direction));
        // Cancelling keeps the same scroll from also being handled elsewhere, such as switching
        // hotbar slots.
        event.setCanceled(true);
    }

    private static @Nullable Adjustment heldAxisAdjustment(Minecraft minecraft, boolean firstCorner) {
        boolean x = InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_X);
        boolean y = InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_Y);
        boolean z = InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_Z);
        // Exactly one axis key must be down; none, or two or more (for example X and Z together),
        // gives null.
        if ((x ? 1 : 0) + (y ? 1 : 0) + (z ? 1 : 0) != 1) {
            return null;
        }

        Direction.Axis axis = x ? Direction.Axis.X : y ? Direction.Axis.Y : Direction.Axis.Z;
        return Adjustment.forAxis(axis, firstCorner);
    }

    private static boolean controlDown(Minecraft minecraft) {
        return InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_LCONTROL)
            || InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_RCONTROL);
    }
}
