/*
 * Carries a scroll adjustment for the held selection item from client to server, as one adjustment
 * kind plus a signed step. The codec writes the enum and then a varint. Decoding runs the compact
 * constructor, so a packet with any other step fails while it is being read. On the server, handle
 * applies the step to the main-hand stack and reports the new state in the player's overlay.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.item.CuboidSelectionItem;
import com.weldatra.engineering.projection.BlueprintPenSelection;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BlueprintPenAdjustPayload(BlueprintPenSelection.Adjustment adjustment, int delta)
    implements CustomPacketPayload {
    public static final Type<BlueprintPenAdjustPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("etg_engineering", "blueprint_pen_adjust")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintPenAdjustPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public BlueprintPenAdjustPayload decode(RegistryFriendlyByteBuf buffer) {
                return new BlueprintPenAdjustPayload(buffer.readEnum(BlueprintPenSelection.Adjustment.class),
                    buffer.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, BlueprintPenAdjustPayload payload) {
                buffer.writeEnum(payload.adjustment());
                buffer.writeVarInt(payload.delta());
            }
        };

    /**
     * Only steps of 1 or 8 in either direction are accepted; for example, a step of 2 or 0 throws.
     */
    public BlueprintPenAdjustPayload {
        Objects.requireNonNull(adjustment, "adjustment");
        if (delta != -8 && delta != -1 && delta != 1 && delta != 8) {
            throw new IllegalArgumentException("Blueprint Pen scroll delta must be +/-1 or +/-8");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlueprintPenAdjustPayload payload, IPayloadContext context) {
        // Queued so the stack is read and adjusted on the server's main thread rather than the
        // network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ItemStack stack = player.getMainHandItem();
            // Stops with no message when the main-hand item is not a selection item, when its
            // selection is off, or when adjustSelection reports that nothing changed. The
            // conditions short-circuit, so the adjustment runs only after the first two checks
            // pass.
            if (!(stack.getItem() instanceof CuboidSelectionItem selectionItem)
                || !selectionItem.selectionEnabled(stack)
                || !selectionItem.adjustSelection(stack, payload.adjustment(), payload.delta())) {
                return;
            }
            // The selection is read after adjusting, so the message shows the updated values.
            BlueprintPenSelection selection = selectionItem.readSelection(stack);
            if (payload.adjustment() == BlueprintPenSelection.Adjustment.CURSOR_DISTANCE) {
                player.sendOverlayMessage(Component.translatable(
                    selectionItem.selectionMessageKey("cursor_distance"),
                    selection.cursorDistance()));
                return;
            }

            // Corner adjustments report the axis, the three sizes and the block count, and use a
            // different message key for the first corner. Nothing is sent while the selection has
            // no volume.
            selection.volume().ifPresent(volume -> player.sendOverlayMessage(Component.translatable(
                payload.adjustment().adjustsFirstCorner()
                    ? selectionItem.selectionMessageKey("adjusted_first")
                    : selectionItem.selectionMessageKey("adjusted"),
                payload.adjustment().axisName(),
                volume.xSize(),
                volume.ySize(),
                volume.zSize(),
                volume.blockCount())));
        });
    }
}
