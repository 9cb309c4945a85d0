/*
 * Carries a single area pattern and, when handled, passes it with the context's player to
 * ProjectionBlueprintItem.applyPreviewAreaPattern.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.projection.ProjectionAreaPattern;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionPreviewAreaPatternPayload(ProjectionAreaPattern pattern) implements CustomPacketPayload {
    public static final Type<ProjectionPreviewAreaPatternPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_preview_area_pattern")
    );

    /**
     * The pattern's enum ordinal is the whole wire form, so the order of ProjectionAreaPattern
     * constants is part of the encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionPreviewAreaPatternPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionPreviewAreaPatternPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ProjectionPreviewAreaPatternPayload(buffer.readEnum(ProjectionAreaPattern.class));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionPreviewAreaPatternPayload payload) {
                    buffer.writeEnum(payload.pattern());
                }
            };

    /**
     * Rejects a null pattern, so both the codec and the handler can use it without further checks.
     */
    public ProjectionPreviewAreaPatternPayload {
        pattern = Objects.requireNonNull(pattern, "pattern");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued through enqueueWork so the pattern is applied on the main thread, not the network
     * thread.
     */
    public static void handle(ProjectionPreviewAreaPatternPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ProjectionBlueprintItem.applyPreviewAreaPattern(
                context.player(),
                payload.pattern()));
    }
}
