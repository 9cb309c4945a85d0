/*
 * Describes a release or impact effect for a shot, sent by the server and played on the client.
 * broadcast builds one cue and records the level's dimension id in it as a string. It sends that
 * cue to each player of the level who is close enough and has registered the channel. handle
 * passes the received cue to KalaVisualEffects on the client's main thread.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.client.render.KalaVisualEffects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Visual cue for a Kala shot, sent from the server to nearby clients. */
public record KalaVisualPayload(Kind kind, int shotId, String dimension, Vec3 position,
                                Vec3 direction, float power) implements CustomPacketPayload {
    public enum Kind { RELEASE, IMPACT }

    public static final Type<KalaVisualPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("etg_engineering", "kala_visual"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KalaVisualPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public KalaVisualPayload decode(RegistryFriendlyByteBuf buffer) {
                // Reads the fields in exactly the order encode writes them: kind, shot id, a
                // dimension string of at most 256 characters, position and direction as three
                // doubles each, then power. Changing one side without the other misreads every
                // later field.
                return new KalaVisualPayload(buffer.readEnum(Kind.class), buffer.readVarInt(),
                    buffer.readUtf(256),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readFloat());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, KalaVisualPayload cue) {
                buffer.writeEnum(cue.kind());
                buffer.writeVarInt(cue.shotId());
                buffer.writeUtf(cue.dimension(), 256);
                buffer.writeDouble(cue.position().x);
                buffer.writeDouble(cue.position().y);
                buffer.writeDouble(cue.position().z);
                buffer.writeDouble(cue.direction().x);
                buffer.writeDouble(cue.direction().y);
                buffer.writeDouble(cue.direction().z);
                buffer.writeFloat(cue.power());
            }
        };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void broadcast(ServerLevel level, Kind kind, int shotId, Vec3 position,
                                 Vec3 direction, float power) {
        KalaVisualPayload cue = new KalaVisualPayload(kind, shotId,
            level.dimension().identifier().toString(), position, direction, power);
        // Only players within 96 blocks that have the channel receive the cue.
        for (ServerPlayer player : level.players()) {
            // Compares squared distance with 96 squared (9216), which avoids a square root. A
            // player 100 blocks away gives 10000 and is skipped. The channel check skips clients
            // that have not registered this payload type.
            if (player.position().distanceToSqr(position)
                    <= 96.0 * 96.0
                    && player.connection.hasChannel(TYPE)) {
                PacketDistributor.sendToPlayer(player, cue);
            }
        }
    }

    public static void handle(KalaVisualPayload payload, IPayloadContext context) {
        // Queued so the effect starts on the client's main thread rather than the network thread.
        context.enqueueWork(() -> KalaVisualEffects.receive(payload));
    }
}
