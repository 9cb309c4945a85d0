/*
 * Sends a client request for one page of the network directory. The request carries a container
 * id, a search string, a page number and an optional selection token. The codec writes a boolean
 * presence flag before the token, so decode reads the token only when the flag is true. The
 * compact constructor rejects bad input rather than clamping it. On the server, handle runs on the
 * main thread and passes the query to the player's StorageNetworkConfigurationMenu only when its
 * container id matches.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.logistics.NetworkSelectionToken;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StorageNetworkDirectoryQueryV3Payload(
        int containerId,
        String search,
        int pageIndex,
        Optional<NetworkSelectionToken> selection
) implements CustomPacketPayload {
    public static final Type<StorageNetworkDirectoryQueryV3Payload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "storage_network_directory_query_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkDirectoryQueryV3Payload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public StorageNetworkDirectoryQueryV3Payload decode(RegistryFriendlyByteBuf buffer) {
                    // The reads must follow the same order as encode: id, search, page, presence
                    // flag, then the optional token.
                    int containerId = buffer.readVarInt();
                    String search = buffer.readUtf(64);
                    int pageIndex = buffer.readVarInt();
                    // If the flag is false, no token bytes were written, so decoding stops here;
                    // the boolean and the token must stay paired.
                    Optional<NetworkSelectionToken> selection = buffer.readBoolean()
                            ? Optional.of(NetworkSelectionToken.STREAM_CODEC.decode(buffer))
                            : Optional.empty();
                    return new StorageNetworkDirectoryQueryV3Payload(
                            containerId, search, pageIndex, selection);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkDirectoryQueryV3Payload payload) {
                    buffer.writeVarInt(payload.containerId());
                    buffer.writeUtf(payload.search(), 64);
                    buffer.writeVarInt(payload.pageIndex());
                    buffer.writeBoolean(payload.selection().isPresent());
                    payload.selection().ifPresent(token -> NetworkSelectionToken.STREAM_CODEC.encode(buffer, token));
                }
            };

    /**
     * Unlike the filter payloads, which clamp, this constructor throws. A negative page read from
     * the wire therefore fails during decode.
     */
    public StorageNetworkDirectoryQueryV3Payload {
        if (containerId < 0 || pageIndex < 0) {
            throw new IllegalArgumentException(
                    "Directory container and page must be non-negative");
        }
        // The search is trimmed first and then length-checked. A 66-character search with a
        // leading and a trailing space becomes 64 and passes; a 65-character search with no spaces
        // throws.
        search = Objects.requireNonNull(search, "search").trim();
        if (search.length() > 64) {
            throw new IllegalArgumentException("Directory search is too long");
        }
        // An absent selection must be Optional.empty(), never null, because encode calls isPresent
        // on it.
        selection = Objects.requireNonNull(selection, "selection");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(
            StorageNetworkDirectoryQueryV3Payload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            // A non-server player context stops the handler before any menu lookup.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A query for a menu other than the one currently open is dropped without a reply.
            if (!(player.containerMenu instanceof StorageNetworkConfigurationMenu menu)
                    || menu.containerId != payload.containerId()) return;
            menu.handleNetworkDirectoryQuery(player, payload);
        });
    }
}
