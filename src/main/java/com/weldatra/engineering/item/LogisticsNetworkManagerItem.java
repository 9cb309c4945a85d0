/*
 * Using the item on the server opens a storage network configuration menu. The menu targets the
 * saved network whose id sorts first as a string, or no network at all when none are saved. A
 * private menu provider record carries that id and the hand into the menu's constructor. When the
 * menu opens, the provider writes the menu's configuration state into the client buffer so the
 * client can build a matching copy.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.storage.StorageNetworkConfigurationState;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.extensions.IMenuProviderExtension;

import org.jspecify.annotations.Nullable;

public final class LogisticsNetworkManagerItem extends Item {
    public LogisticsNetworkManagerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; the menu is opened and its data sent from the server
        // side alone.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Ids are ordered by their string form rather than by UUID comparison, so the same
            // network is picked on every use. An empty summary list yields null, and the menu
            // opens with no network selected.
            UUID networkId = LogisticsNetworkSavedData.get(serverPlayer.level().getServer()).summaries().stream()
                    .sorted(Comparator.comparing(summary -> summary.networkId().toString()))
                    .map(LogisticsNetworkSavedData.NetworkSummary::networkId)
                    .findFirst()
                    .orElse(null);
            serverPlayer.openMenu(new Provider(networkId, hand));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Reached only for a server-side player that is not a ServerPlayer, in which case nothing
        // opens.
        return InteractionResult.PASS;
    }

    private record Provider(@Nullable UUID networkId, InteractionHand hand)
            implements MenuProvider, IMenuProviderExtension {
        @Override
        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component.translatable("container.etg_engineering.logistics_network_manager");
        }

        @Override
        public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
            return new StorageNetworkConfigurationMenu(containerId, inventory, player, networkId, hand);
        }

        @Override
        public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
            // Any other menu type falls back to the EMPTY state, so the buffer always holds
            // exactly one encoded state for the client to decode.
            StorageNetworkConfigurationState state = menu instanceof StorageNetworkConfigurationMenu configuration
                    ? configuration.state()
                    : StorageNetworkConfigurationState.EMPTY;
            StorageNetworkConfigurationState.STREAM_CODEC.encode(buffer, state);
        }
    }
}
