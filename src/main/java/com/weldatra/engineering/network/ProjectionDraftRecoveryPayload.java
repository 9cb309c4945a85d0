/*
 * Carries one recovery chunk for a projection draft as a custom network payload. Encoding and
 * decoding go through ProjectionDraftPatchCodec, which applies the same 256-change and 64 KiB
 * limits as for patches. The handler passes the decoded chunk to ProjectionPreviewClientState
 * inside enqueueWork.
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

/** Bounded recovery chunk for a projection draft, applied to the client preview state. */
public record ProjectionDraftRecoveryPayload(ProjectionDraftPatchStream.RecoveryChunk chunk)
        implements CustomPacketPayload {
    /**
     * Uses an identifier distinct from the patch payload's, so recovery chunks and patches are
     * registered and routed separately despite sharing a change format.
     */
    public static final Type<ProjectionDraftRecoveryPayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("etg_engineering", "projection_draft_recovery"));

    /**
     * Both directions delegate to the chunk methods of the shared codec, which carry a single
     * revision, not a base and resulting pair.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionDraftRecoveryPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionDraftRecoveryPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ProjectionDraftRecoveryPayload(
                            ProjectionDraftPatchCodec.readRecoveryChunk(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer,
                        ProjectionDraftRecoveryPayload payload) {
                    ProjectionDraftPatchCodec.writeRecoveryChunk(buffer, payload.chunk());
                }
            };

    /**
     * Rejects a null chunk at construction, including when decode builds the record.
     */
    public ProjectionDraftRecoveryPayload {
        Objects.requireNonNull(chunk, "chunk");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Defers the state update through enqueueWork so it runs on the game's main thread, not the
     * network thread.
     */
    public static void handle(ProjectionDraftRecoveryPayload payload, IPayloadContext context) {
        context.enqueueWork(
                () -> ProjectionPreviewClientState.acceptDraftRecoveryChunk(payload.chunk()));
    }
}
