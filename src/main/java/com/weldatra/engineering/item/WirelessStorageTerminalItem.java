/*
 * Gives a player remote access to a warehouse's loaded storage core through a bound terminal item.
 * Sneak-using it on a core gives the stack a random terminal UUID if it has none, then asks
 * WirelessTerminalBindings to bind that id to the player and the core's warehouse. A plain use
 * resolves a grant for the id and player, finds the loaded core for that warehouse and opens the
 * menu through WirelessMenuProvider. createMenu checks both conditions again before building the
 * menu, and writeClientSideData sends the first terminal state.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.storage.LogisticsStorageTerminalPage;
import com.weldatra.engineering.storage.LogisticsStorageTerminalState;
import com.weldatra.engineering.storage.LogisticsWarehouseRuntimeIndex;
import com.weldatra.engineering.storage.WirelessTerminalBindings;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.extensions.IMenuProviderExtension;

import org.jspecify.annotations.Nullable;

/**
 * Player-bound wireless access to one exact loaded Logistics Storage Core
 * component.
 */
public final class WirelessStorageTerminalItem extends Item {
    /**
     * terminalId reads an id only when the stored schema equals this value; a stack with no schema
     * or another schema counts as unbound.
     */
    private static final int BINDING_SCHEMA = 1;
    private static final String TAG_SCHEMA = "WirelessTerminalSchema";
    private static final String TAG_TERMINAL_ID = "WirelessTerminalId";

    public WirelessStorageTerminalItem(final Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        // Only a sneaking player clicking a core can bind the terminal.
        if (player == null || !player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        final Level level = context.getLevel();
        final BlockEntity held = level.getBlockEntity(context.getClickedPos());
        if (!(held instanceof LogisticsStorageCoreBlockEntity core)) {
            return InteractionResult.PASS;
        }
        // The client returns CONSUME only after the block-entity check, so only clicks on a core
        // are consumed.
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }

        // The core that the index holds for this warehouse must equal the clicked block entity. A
        // core that is not the loaded one for its warehouse cannot be bound.
        final boolean exactLoadedCore = LogisticsWarehouseRuntimeIndex
            .findLoadedWarehouse(level.getServer(), core.warehouseId())
            .filter(core::equals)
            .isPresent();
        if (!exactLoadedCore) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.wireless_storage_terminal.unavailable"
            ));
            return InteractionResult.SUCCESS_SERVER;
        }

        // An existing id is reused. A new one is stored on the stack before binding, so a later
        // attempt uses the same id.
        final UUID terminalId = terminalId(context.getItemInHand()).orElseGet(() -> {
            final UUID created = UUID.randomUUID();
            assignTerminalId(context.getItemInHand(), created);
            return created;
        });
        // A false result from bind is reported with the owner-mismatch message.
        final boolean bound = WirelessTerminalBindings.get(level.getServer()).bind(
            terminalId, player.getUUID(), core.warehouseId());
        player.sendOverlayMessage(Component.translatable(bound
            ? "message.etg_engineering.wireless_storage_terminal.bound"
            : "message.etg_engineering.wireless_storage_terminal.owner_mismatch"));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult use(
        final Level level,
        final Player player,
        final InteractionHand hand
    ) {
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        // A grant exists only if the held stack carries a valid id and the bindings grant that id
        // to this player; otherwise the unbound message is shown.
        final Optional<WirelessTerminalBindings.Grant> grant = terminalId(player.getItemInHand(hand))
            .flatMap(terminalId -> WirelessTerminalBindings.get(serverPlayer.level().getServer())
                .grant(terminalId, player.getUUID()));
        if (grant.isEmpty()) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.wireless_storage_terminal.unbound"
            ));
            return InteractionResult.SUCCESS_SERVER;
        }
        // The bound warehouse must have a loaded core at this moment; otherwise no menu opens.
        final Optional<LogisticsStorageCoreBlockEntity> core = LogisticsWarehouseRuntimeIndex
            .findLoadedWarehouse(serverPlayer.level().getServer(), grant.orElseThrow().warehouseId());
        if (core.isEmpty()) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.wireless_storage_terminal.unavailable"
            ));
            return InteractionResult.SUCCESS_SERVER;
        }

        serverPlayer.openMenu(
            new WirelessMenuProvider(core.orElseThrow(), grant.orElseThrow(), hand));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Empty for other items, a missing or different schema, a missing id string, or a string that
     * UUID.fromString rejects with IllegalArgumentException.
     */
    public static Optional<UUID> terminalId(final ItemStack stack) {
        if (!(stack.getItem() instanceof WirelessStorageTerminalItem)) {
            return Optional.empty();
        }
        final CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.getInt(TAG_SCHEMA).orElse(0) != BINDING_SCHEMA) {
            return Optional.empty();
        }
        try {
            return tag.getString(TAG_TERMINAL_ID).map(UUID::fromString);
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Throws for any other item. It overwrites only the schema and id keys, so other custom data
     * keys stay on the stack.
     */
    public static void assignTerminalId(final ItemStack stack, final UUID terminalId) {
        if (!(stack.getItem() instanceof WirelessStorageTerminalItem)) {
            throw new IllegalArgumentException(
                "Only a wireless storage terminal can receive a terminal identity");
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt(TAG_SCHEMA, BINDING_SCHEMA);
            tag.putString(TAG_TERMINAL_ID, terminalId.toString());
        });
    }

    /**
     * Carries the core, grant and hand found in use, so createMenu can check them again against
     * the current state.
     */
    private record WirelessMenuProvider(
        LogisticsStorageCoreBlockEntity core,
        WirelessTerminalBindings.Grant grant,
        InteractionHand hand
    ) implements MenuProvider, IMenuProviderExtension {
        @Override
        public Component getDisplayName() {
            return Component.translatable("container.etg_engineering.wireless_storage_terminal");
        }

        @Override
        public @Nullable AbstractContainerMenu createMenu(
            final int containerId,
            final Inventory playerInventory,
            final Player player
        ) {
            // Checks the stack now in that hand against the current bindings; the grant must equal
            // the captured one. The loaded core must also still equal the captured core, and
            // returning null means no menu is created.
            final boolean itemStillForThisBinding = terminalId(player.getItemInHand(hand))
                .flatMap(terminalId -> WirelessTerminalBindings.get(player.level().getServer())
                    .grant(terminalId, player.getUUID()))
                .filter(grant::equals)
                .isPresent();
            if (!itemStillForThisBinding || LogisticsWarehouseRuntimeIndex
                .findLoadedWarehouse(player.level().getServer(), core.warehouseId())
                .filter(core::equals)
                .isEmpty()) {
                return null;
            }
            // The core's structure is rescanned before the menu is built from it.
            core.rescanStructure();
            return new LogisticsStorageTerminalMenu(containerId, playerInventory, core, grant, hand);
        }

        @Override
        public void writeClientSideData(
            final AbstractContainerMenu menu,
            final RegistryFriendlyByteBuf buffer
        ) {
            // Sends the state of a terminal menu. Any other menu gets a state built from the core
            // with an empty string, name-ascending sort and 0.
            LogisticsStorageTerminalState.STREAM_CODEC.encode(buffer,
                menu instanceof LogisticsStorageTerminalMenu terminal
                    ? terminal.state()
                    : LogisticsStorageTerminalMenu.stateFrom(core, "",
                        LogisticsStorageTerminalPage.Sort.NAME_ASCENDING, 0));
        }
    }
}
