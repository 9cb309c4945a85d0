/*
 * Carries one projection draft patch as a custom network payload. Its byte layout and its
 * 256-change and 64 KiB limits come from ProjectionDraftPatchCodec. The handler passes the decoded
 * patch to ProjectionPreviewClientState inside enqueueWork.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Projection draft patch, applied to the client preview state on arrival.
 */
public record ProjectionDraftPatchPayload(ProjectionDraftPatchStream.Patch patch)
        implements CustomPacketPayload {
    /**
     * Holds the same value as the codec's byte budget, 65536 bytes; the codec enforces its own
     * constant rather than this one.
     */
    public static final int MAX_PATCH_BYTES = 64 * 1024;

    public static final Type<ProjectionDraftPatchPayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("etg_engineering", "projection_draft_patch"));

    /**
     * Decode and encode both delegate to the shared codec, so any change to the patch wire format
     * belongs there, not here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionDraftPatchPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionDraftPatchPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ProjectionDraftPatchPayload(ProjectionDraftPatchCodec.readPatch(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionDraftPatchPayload payload) {
                    ProjectionDraftPatchCodec.writePatch(buffer, payload.patch());
                }
            };

    /**
     * A null patch is rejected at construction, so encode never receives one and decode never
     * yields one.
     */
    public ProjectionDraftPatchPayload {
        Objects.requireNonNull(patch, "patch");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs through enqueueWork so the preview state is updated on the game's main thread, not the
     * network thread that decoded the payload.
     */
    public static void handle(ProjectionDraftPatchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ProjectionPreviewClientState.acceptDraftPatch(payload.patch()));
    }
}
