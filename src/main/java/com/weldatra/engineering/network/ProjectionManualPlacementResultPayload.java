/*
 * Returns the server's verdict on a manual placement request to the client. It holds the echoed
 * generation, a result code and a position that is present exactly when the result is PLACED. The
 * constructor enforces that pairing, and since decode also builds through the constructor, an
 * inconsistent message fails on either side. On the client, the handler marks a placed position in
 * the preview state under the area projector owner. It then shows a translated overlay message
 * chosen by the result.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.block.entity.AreaProjectorManualPlacement;
import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server outcome of a manual placement request; a placed position is marked on the client. */
public record ProjectionManualPlacementResultPayload(long generation,
        AreaProjectorManualPlacement.Result result,
        Optional<BlockPos> placedPos) implements CustomPacketPayload {
    public static final Type<ProjectionManualPlacementResultPayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("etg_engineering", "projection_manual_placement_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionManualPlacementResultPayload>
            STREAM_CODEC = new StreamCodec<>() {
                @Override
                public ProjectionManualPlacementResultPayload decode(RegistryFriendlyByteBuf buffer) {
                    long generation = buffer.readVarLong();
                    var result = buffer.readEnum(AreaProjectorManualPlacement.Result.class);
                    // A presence flag precedes the optional position; a false flag means no
                    // position bytes follow.
                    Optional<BlockPos> placed = buffer.readBoolean()
                            ? Optional.of(buffer.readBlockPos()) : Optional.empty();
                    return new ProjectionManualPlacementResultPayload(generation, result, placed);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer,
                        ProjectionManualPlacementResultPayload payload) {
                    buffer.writeVarLong(payload.generation());
                    buffer.writeEnum(payload.result());
                    // Writes the flag first, then the position only when one is present, matching
                    // the decode order.
                    buffer.writeBoolean(payload.placedPos().isPresent());
                    payload.placedPos().ifPresent(buffer::writeBlockPos);
                }
            };

    public ProjectionManualPlacementResultPayload {
        // Rejects negative generations at construction, the same rule the request payload applies.
        if (generation < 0L) {
            throw new IllegalArgumentException("Projection preview generation must be non-negative");
        }
        Objects.requireNonNull(result, "result");
        // Positions are stored in immutable form. An Optional that is itself null throws rather
        // than being treated as empty.
        placedPos = Objects.requireNonNull(placedPos, "placedPos").map(BlockPos::immutable);
        // Because == binds tighter than !=, this compares two booleans. It throws when PLACED
        // lacks a position or when any other result carries one, for example BLOCKED with a
        // position.
        if (result == AreaProjectorManualPlacement.Result.PLACED != placedPos.isPresent()) {
            throw new IllegalArgumentException("Manual placement result and target are inconsistent");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProjectionManualPlacementResultPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            // The preview is marked only when a position is present, which the constructor limits
            // to PLACED; the overlay message is shown for every result.
            payload.placedPos().ifPresent(position -> ProjectionPreviewClientState.markManualPlacement(
                    payload.generation(), ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, position));
            // Passing false shows the message in its plain color, without the animated color
            // cycling.
            Minecraft.getInstance().gui.setOverlayMessage(
                    Component.translatable(messageKey(payload.result())), false);
        });
    }

    /**
     * An exhaustive switch expression with no default, so adding a Result constant without a key
     * here is a compile error.
     */
    private static String messageKey(AreaProjectorManualPlacement.Result result) {
        return switch (result) {
            case PLACED -> "message.etg_engineering.area_projector.manual_placed";
            case NO_ACTIVE_PREVIEW -> "message.etg_engineering.area_projector.manual_no_active_preview";
            case WRONG_MODE -> "message.etg_engineering.area_projector.manual_wrong_mode";
            case INVALID_MATERIAL -> "message.etg_engineering.area_projector.manual_invalid_material";
            case NO_REACHABLE_TARGET ->
                    "message.etg_engineering.area_projector.manual_no_target";
            case BLOCKED -> "message.etg_engineering.area_projector.manual_blocked";
        };
    }
}
