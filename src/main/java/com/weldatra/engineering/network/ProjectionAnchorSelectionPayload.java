/*
 * Sends a single block position that selects a preview anchor for a projection blueprint. The
 * codec writes only the position, and handle passes it, with the context's player, to the
 * blueprint item's selection method on the game thread.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.item.ProjectionBlueprintItem;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionAnchorSelectionPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<ProjectionAnchorSelectionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_anchor_selection")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionAnchorSelectionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionAnchorSelectionPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ProjectionAnchorSelectionPayload(buffer.readBlockPos());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionAnchorSelectionPayload payload) {
                    buffer.writeBlockPos(payload.pos());
                }
            };

    /**
     * Rejects a null position with a message naming the field, and stores the immutable form so a
     * mutable position passed in cannot change the payload after construction.
     */
    public ProjectionAnchorSelectionPayload {
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The position is forwarded unchanged, with no checks here, once the queued work runs on the
     * game thread.
     */
    public static void handle(ProjectionAnchorSelectionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ProjectionBlueprintItem.selectPreviewAnchorCandidate(
                context.player(),
                payload.pos()
        ));
    }
}
