/*
 * Sends a client's manual placement request to the server and answers it with a result payload.
 * The client supplies the preview generation it is viewing, a hint position and the hand used. The
 * server handler first checks with ProjectionPreviewSync that this generation is active for the
 * area projector owner, and only then asks AreaProjectorManualPlacement to place near the hint.
 * Each handled request sends one ProjectionManualPlacementResultPayload back to the same player,
 * whether the placement ran or was refused.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.block.entity.AreaProjectorManualPlacement;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request for a manual placement; the server resolves the target near the hint. */
public record ProjectionManualPlacementPayload(long generation, BlockPos hintPos,
        InteractionHand hand) implements CustomPacketPayload {
    public static final Type<ProjectionManualPlacementPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_manual_placement"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionManualPlacementPayload>
            STREAM_CODEC = new StreamCodec<>() {
                @Override
                public ProjectionManualPlacementPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Java evaluates arguments left to right, which gives the read order
                    // generation, position, hand, the same order encode writes.
                    return new ProjectionManualPlacementPayload(buffer.readVarLong(),
                            buffer.readBlockPos(), buffer.readEnum(InteractionHand.class));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer,
                        ProjectionManualPlacementPayload payload) {
                    buffer.writeVarLong(payload.generation());
                    buffer.writeBlockPos(payload.hintPos());
                    buffer.writeEnum(payload.hand());
                }
            };

    /**
     * The compact constructor also runs on decode, so a negative generation arriving from the wire
     * throws while the payload is being decoded.
     */
    public ProjectionManualPlacementPayload {
        if (generation < 0L) {
            throw new IllegalArgumentException("Projection preview generation must be non-negative");
        }
        // Stored in immutable form so a mutable BlockPos passed in cannot change the record
        // afterward.
        hintPos = Objects.requireNonNull(hintPos, "hintPos").immutable();
        Objects.requireNonNull(hand, "hand");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProjectionManualPlacementPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The cast relies on this payload being handled on the server, where the context
            // player is a ServerPlayer.
            var player = (ServerPlayer) context.player();
            // When isActive returns false, placeNearestOutcome is never called, and the reply is
            // NO_ACTIVE_PREVIEW with an empty position.
            var outcome = ProjectionPreviewSync.isActive(player,
                    ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, payload.generation())
                            ? AreaProjectorManualPlacement.placeNearestOutcome(player, payload.hand(),
                                    payload.hintPos())
                            : new AreaProjectorManualPlacement.Outcome(
                                    AreaProjectorManualPlacement.Result.NO_ACTIVE_PREVIEW,
                                    Optional.empty());
            // Echoes the request's generation, which the client passes to markManualPlacement. The
            // result payload's constructor throws if the outcome pairs PLACED with no position, or
            // any other result with one.
            PacketDistributor.sendToPlayer(player, new ProjectionManualPlacementResultPayload(
                    payload.generation(), outcome.result(), outcome.placedPos()));
        });
    }
}
