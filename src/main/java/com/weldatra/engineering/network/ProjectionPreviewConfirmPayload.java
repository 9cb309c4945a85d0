/*
 * Carries a ProjectionPreviewReview and, when handled, hands it with the context's player to
 * ProjectionBlueprintItem.confirmPreview. Its wire form is whatever ProjectionPreviewReviewCodec
 * reads and writes, because the stream codec delegates both directions to it.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionPreviewConfirmPayload(ProjectionPreviewReview expectedReview) implements CustomPacketPayload {
    public static final Type<ProjectionPreviewConfirmPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_preview_confirm")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionPreviewConfirmPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionPreviewConfirmPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The decoded review passes through the canonical constructor, so a null
                    // result from the review codec would fail at the null check.
                    return new ProjectionPreviewConfirmPayload(ProjectionPreviewReviewCodec.read(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionPreviewConfirmPayload payload) {
                    ProjectionPreviewReviewCodec.write(buffer, payload.expectedReview());
                }
            };

    /**
     * Builds the review from a snapshot with ProjectionPreviewReview.fromSnapshot, so a sender
     * holding a snapshot need not derive the review itself.
     */
    public ProjectionPreviewConfirmPayload(ProjectionPreviewSnapshot expectedSnapshot) {
        this(ProjectionPreviewReview.fromSnapshot(expectedSnapshot));
    }

    /**
     * A review is required; a null one throws NullPointerException naming expectedReview.
     */
    public ProjectionPreviewConfirmPayload {
        expectedReview = Objects.requireNonNull(expectedReview, "expectedReview");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Deferred through enqueueWork so confirmation runs on the main thread with the player the
     * context supplies.
     */
    public static void handle(ProjectionPreviewConfirmPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ProjectionBlueprintItem.confirmPreview(
                context.player(),
                payload.expectedReview()));
    }
}
