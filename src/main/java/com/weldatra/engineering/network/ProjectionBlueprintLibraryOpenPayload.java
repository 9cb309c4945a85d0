/*
 * Signals the client with a payload that has no fields, and on receipt clears the client's stored
 * blueprint-library state.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.ProjectionBlueprintLibraryClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionBlueprintLibraryOpenPayload() implements CustomPacketPayload {
    public static final Type<ProjectionBlueprintLibraryOpenPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_library_open"));

    /**
     * The unit codec writes no bytes and always decodes to this same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintLibraryOpenPayload> STREAM_CODEC =
            StreamCodec.unit(new ProjectionBlueprintLibraryOpenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProjectionBlueprintLibraryOpenPayload payload, IPayloadContext context) {
        // The clearing runs as queued work, and it is skipped when no local player exists.
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) {
                return;
            }
            ProjectionBlueprintLibraryClientState.clear();
        });
    }
}
