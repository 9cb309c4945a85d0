/*
 * Carries a single placement mode as a custom network payload and applies it to the context's
 * player. The codec writes the mode's ordinal, and the compact constructor rejects null, so
 * encoding never sees a null mode. handle defers the change to the context's work queue instead of
 * running it inline.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionPlacementMode;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionPreviewSettingsPayload(ProjectionPlacementMode mode) implements CustomPacketPayload {
    public static final Type<ProjectionPreviewSettingsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_preview_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionPreviewSettingsPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionPreviewSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Decoding goes by ordinal, so both sides need the same
                    // ProjectionPlacementMode constant order.
                    return new ProjectionPreviewSettingsPayload(buffer.readEnum(ProjectionPlacementMode.class));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionPreviewSettingsPayload payload) {
                    buffer.writeEnum(payload.mode());
                }
            };

    public ProjectionPreviewSettingsPayload {
        Objects.requireNonNull(mode, "mode");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProjectionPreviewSettingsPayload payload, IPayloadContext context) {
        // The player is looked up from the context when the queued work runs, not when the packet
        // arrives.
        context.enqueueWork(() -> ProjectionBlueprintItem.applyPreviewPlacementMode(
                context.player(), payload.mode()));
    }
}
