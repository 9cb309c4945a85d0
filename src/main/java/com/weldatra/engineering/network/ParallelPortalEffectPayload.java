/*
 * Defines the wire format for portal visual cues and the server-side fan-out that delivers them to
 * nearby players. broadcast builds one payload from the level's dimension id and passes it to send
 * for each player in range, and send skips connections that lack this channel. On arrival, handle
 * hands the payload to the client effects code on the game thread.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.render.ParallelPortalEffects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side portal cue for client visual effects.
 * The payload carries an event kind, dimension, position and yaw; rendering remains client-side.
 */
public record ParallelPortalEffectPayload(
        Kind kind,
        String dimension,
        Vec3 position,
        float yaw
) implements CustomPacketPayload {
    /**
     * writeEnum sends each constant by its ordinal, so reordering or inserting constants changes
     * what every existing value means on the other side.
     */
    public enum Kind { CLOSE, CROSSING, ARRIVAL }

    public static final Type<ParallelPortalEffectPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "parallel_portal_effect")
    );

    /**
     * Field order is kind, dimension string of at most 256 characters, x, y and z as doubles, then
     * yaw as a float; decode must read in exactly the order encode writes, and a longer dimension
     * string fails to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParallelPortalEffectPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ParallelPortalEffectPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ParallelPortalEffectPayload(
                            buffer.readEnum(Kind.class),
                            buffer.readUtf(256),
                            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                            buffer.readFloat()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ParallelPortalEffectPayload effect) {
                    buffer.writeEnum(effect.kind());
                    buffer.writeUtf(effect.dimension(), 256);
                    buffer.writeDouble(effect.position().x);
                    buffer.writeDouble(effect.position().y);
                    buffer.writeDouble(effect.position().z);
                    buffer.writeFloat(effect.yaw());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only players in the given level are checked, so players in other dimensions never receive
     * the cue.
     */
    public static void broadcast(ServerLevel level, Vec3 position, float yaw, Kind kind) {
        ParallelPortalEffectPayload effect = new ParallelPortalEffectPayload(kind, level.dimension().identifier().toString(), position, yaw);
        for (ServerPlayer player : level.players()) {
            // Squared distances avoid a square root, so 64 blocks becomes 4096. A player 50 blocks
            // away gives 2500 and is sent the effect; one at exactly 64 blocks gives 4096, which
            // fails the strict comparison.
            if (player.position().distanceToSqr(position) < 64.0 * 64.0) {
                send(player, effect);
            }
        }
    }

    public static void send(ServerPlayer player, ParallelPortalEffectPayload effect) {
        // Players whose connection has not registered this payload type are skipped rather than
        // sent a packet they cannot decode.
        if (player.connection.hasChannel(TYPE)) {
            PacketDistributor.sendToPlayer(player, effect);
        }
    }

    public static void handle(ParallelPortalEffectPayload payload, IPayloadContext context) {
        // Receiving is deferred to the game thread so the effects code never runs on the network
        // thread.
        context.enqueueWork(() -> ParallelPortalEffects.receive(payload));
    }
}
