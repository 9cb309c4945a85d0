/*
 * Carries one storage terminal request from the client screen to the server. It names the target
 * menu and an action, and holds the search text, item key and amount that some actions use. The
 * compact constructor normalizes every field, so factory-built and decoded payloads obey the same
 * limits. On the server, handle passes the payload to the player's open terminal menu only when
 * that menu's container id matches.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A request from the storage terminal screen, handled by the matching open terminal menu. */
public record LogisticsStorageTerminalActionPayload(int containerId, Action action, String query,
                                                      ItemStack keyStack, int amount)
        implements CustomPacketPayload {
    /**
     * Only each constant's ordinal is sent, through writeEnum and readEnum, so client and server
     * must list the constants in the same order.
     */
    public enum Action {
        SET_QUERY,
        PREVIOUS_PAGE,
        NEXT_PAGE,
        CYCLE_SORT,
        REFRESH,
        WITHDRAW_ONE,
        WITHDRAW_STACK,
        WITHDRAW_FILL_INVENTORY,
        WITHDRAW_EXACT,
        DEPOSIT_CARRIED_ONE,
        DEPOSIT_CARRIED_STACK,
        DEPOSIT_CARRIED_EXACT,
        DEPOSIT_ALL
    }

    public static final Type<LogisticsStorageTerminalActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("etg_engineering", "logistics_storage_terminal_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsStorageTerminalActionPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public LogisticsStorageTerminalActionPayload decode(RegistryFriendlyByteBuf buffer) {
                // Decode order must match encode: container id, action, a query of at most 96
                // characters, an optional item stack, then amount.
                return new LogisticsStorageTerminalActionPayload(buffer.readVarInt(),
                    buffer.readEnum(Action.class), buffer.readUtf(96),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer,
                               LogisticsStorageTerminalActionPayload payload) {
                buffer.writeVarInt(payload.containerId());
                buffer.writeEnum(payload.action());
                buffer.writeUtf(payload.query(), 96);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.keyStack());
                buffer.writeVarInt(payload.amount());
            }
        };

    public LogisticsStorageTerminalActionPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("Container id cannot be negative");
        }
        Objects.requireNonNull(action, "action");
        // A null query becomes empty. The stripped text is cut to 96 characters, the same limit
        // the codec uses, so encoding never rejects it.
        query = (query == null ? "" : query).strip();
        query = query.substring(0, Math.min(query.length(), 96));
        // The key is reduced to a single item of its kind. A stack of 64 becomes 1, and a null or
        // empty key becomes an empty stack.
        keyStack = (keyStack == null ? ItemStack.EMPTY : keyStack).copyWithCount(
            keyStack == null || keyStack.isEmpty() ? 0 : 1);
        // Negative amounts are clamped to 0.
        amount = Math.max(0, amount);
    }

    /**
     * Fills the unused fields with empty values, which the constructor's normalization leaves
     * unchanged.
     */
    public static LogisticsStorageTerminalActionPayload passive(int containerId, Action action) {
        return new LogisticsStorageTerminalActionPayload(containerId, action, "", ItemStack.EMPTY, 0);
    }

    public static LogisticsStorageTerminalActionPayload query(int containerId, String query) {
        return new LogisticsStorageTerminalActionPayload(containerId, Action.SET_QUERY, query,
            ItemStack.EMPTY, 0);
    }

    /**
     * The query is left empty, and the constructor still normalizes keyStack and amount.
     */
    public static LogisticsStorageTerminalActionPayload withdraw(int containerId, Action action,
                                                                 ItemStack keyStack, int amount) {
        return new LogisticsStorageTerminalActionPayload(containerId, action, "", keyStack, amount);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LogisticsStorageTerminalActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Checking both the menu type and the container id drops requests aimed at a menu the
            // player has since closed or replaced.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof LogisticsStorageTerminalMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.handleAction(player, payload);
            }
        });
    }
}
