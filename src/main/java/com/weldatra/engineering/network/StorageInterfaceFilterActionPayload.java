/*
 * Carries one filter-editing request from the client to the server. The request holds a container
 * id, an action, a selector string and a rule index, and the codec writes and reads them in that
 * fixed order. The compact constructor normalizes the selector and the index, so a payload built
 * by a factory and one rebuilt by decode end up in the same shape. On the server, handle defers to
 * the main thread and passes the payload to the player's open StorageNetworkConfigurationMenu only
 * when that menu's container id matches; otherwise the packet is dropped.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StorageInterfaceFilterActionPayload(int containerId, Action action, String selector, int ruleIndex)
        implements CustomPacketPayload {
    public static final Type<StorageInterfaceFilterActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "etg_engineering", "storage_interface_filter_action"));
    /**
     * The field order must match between encode and decode: varint id, enum, string of at most
     * 128, varint index. Because the constructor cuts the selector to 128 characters before encode
     * runs, writeUtf's 128 limit is never exceeded by a constructed payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageInterfaceFilterActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StorageInterfaceFilterActionPayload decode(RegistryFriendlyByteBuf buffer) {
            return new StorageInterfaceFilterActionPayload(
                    buffer.readVarInt(),
                    buffer.readEnum(Action.class),
                    buffer.readUtf(128),
                    buffer.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, StorageInterfaceFilterActionPayload payload) {
            buffer.writeVarInt(payload.containerId());
            buffer.writeEnum(payload.action());
            buffer.writeUtf(payload.selector(), 128);
            buffer.writeVarInt(payload.ruleIndex());
        }
    };

    /**
     * writeEnum and readEnum send the constant's ordinal, so both sides must share this exact
     * order. Inserting or reordering constants changes which action a received number means; add
     * new ones at the end.
     */
    public enum Action {
        CYCLE_MODE,
        ADD_CARRIED_EXACT,
        ADD_CARRIED_ITEM,
        ADD_MOD,
        ADD_TAG,
        ADD_DURABILITY,
        REMOVE_RULE,
        CLEAR_RULES,
        SET_MODE,
        ADD_SLOT_EXACT,
        ADD_SLOT_ITEM,
        ADD_UPGRADE,
        REMOVE_UPGRADE,
        SET_EDITOR_KIND,
        ADD_CARRIED_MOD,
        ADD_SLOT_MOD,
        SET_DURABILITY,
        SET_GRID_PAGE
    }

    /**
     * This runs for every factory and for decode. A null selector becomes "", the result is
     * stripped and cut to 128 characters, so "  abc  " becomes "abc". Any ruleIndex below -1 is
     * clamped to -1 (for example, -5 becomes -1), which the factories use to mean no index.
     */
    public StorageInterfaceFilterActionPayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("containerId must be non-negative");
        }
        Objects.requireNonNull(action, "action");
        selector = Objects.requireNonNullElse(selector, "").strip();
        selector = selector.substring(0, Math.min(selector.length(), 128));
        ruleIndex = Math.max(-1, ruleIndex);
    }

    /**
     * For actions that need neither a selector nor an index; it sends "" and -1.
     */
    public static StorageInterfaceFilterActionPayload passive(int containerId, Action action) {
        return new StorageInterfaceFilterActionPayload(containerId, action, "", -1);
    }

    public static StorageInterfaceFilterActionPayload selector(int containerId, Action action, String selector) {
        return new StorageInterfaceFilterActionPayload(containerId, action, selector, -1);
    }

    public static StorageInterfaceFilterActionPayload selector(int containerId, Action action, String selector, int ruleIndex) {
        return new StorageInterfaceFilterActionPayload(containerId, action, selector, ruleIndex);
    }

    public static StorageInterfaceFilterActionPayload remove(int containerId, int index) {
        return new StorageInterfaceFilterActionPayload(containerId, Action.REMOVE_RULE, "", index);
    }

    /**
     * Reuses the ruleIndex field to carry a slot number, so the same clamp applies: a slot below
     * -1 arrives as -1.
     */
    public static StorageInterfaceFilterActionPayload slot(int containerId, Action action, int slot) {
        return new StorageInterfaceFilterActionPayload(containerId, action, "", slot);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StorageInterfaceFilterActionPayload payload, IPayloadContext context) {
        // The work runs later on the main thread, where reading player.containerMenu and changing
        // the menu is in step with the game. The id check drops requests meant for a menu that has
        // since been closed or replaced.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof StorageNetworkConfigurationMenu menu)
                    || menu.containerId != payload.containerId()) {
                return;
            }
            menu.handleFilterAction(player, payload);
        });
    }
}
