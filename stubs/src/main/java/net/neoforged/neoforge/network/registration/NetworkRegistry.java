// Stand-in for the loader's payload table: hands a sent payload, through its codec, to the handler on the other side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient, String version) {}

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static synchronized void add(Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type(), registration) != null) {
            throw new IllegalStateException("Payload registered twice: " + registration.type().id());
        }
    }

    public static synchronized Collection<Registration<?>> payloads() { return java.util.List.copyOf(PAYLOADS.values()); }

    public static synchronized boolean hasChannel(CustomPacketPayload.Type<?> type, boolean toClient) {
        Registration<?> registration = PAYLOADS.get(type);
        return registration != null && registration.toClient() == toClient;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, Player receiver, boolean toClient) {
        Registration<T> registration;
        synchronized (NetworkRegistry.class) {
            registration = (Registration<T>) PAYLOADS.get(payload.type());
        }
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("No " + (toClient ? "clientbound" : "serverbound") + " payload registered: " + payload.type().id());
        }
        // Encodes and decodes in one in-memory buffer, with no connection between the sides.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        registration.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() { return receiver; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task now on the calling thread; the loader queues it on the game's main
                // thread.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
