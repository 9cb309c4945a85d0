/*
 * Records a recipe chosen on the client onto a blank processing blueprint held by the player. The
 * payload carries a recipe id and a list of crafting-station item ids. The list is capped at 256
 * when decoded and passed through SynthesisPermission.normalizeItemAlternatives on construction.
 * handle queues recordBlueprint on the server thread. That method checks the player, the held item
 * and the recipe, then builds a recipe snapshot with a permission and stamps it on a single-item
 * copy. It checks that copy with ProcessingBlueprintIntentResolver, and only then takes one blank
 * from the hand and gives back the stamped copy. Each failure ends either with an overlay message
 * or silently, and leaves the inventory as it was.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.item.ProcessingBlueprintIntentResolver;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.CraftingRecipeSupport;
import com.weldatra.engineering.machine.SynthesisPermission;
import com.weldatra.engineering.machine.SynthesisRecipeSupport;
import com.weldatra.engineering.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent from JEI; this server packet turns the player's blank Processing Blueprint
 * into a snapshot of the resolved recipe.
 */
public record JeiBlueprintRecordPayload(Identifier recipeId, List<Identifier> craftingStationItemIds)
    implements CustomPacketPayload {
    public static final Type<JeiBlueprintRecordPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("etg_engineering", "jei_blueprint_record")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, JeiBlueprintRecordPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public JeiBlueprintRecordPayload decode(RegistryFriendlyByteBuf buffer) {
                Identifier recipeId = buffer.readIdentifier();
                int count = buffer.readVarInt();
                // The count is checked before the list is allocated, so a negative or huge varint
                // never sizes the list. At most 256 entries are accepted.
                if (count < 0 || count > 256) {
                    throw new IllegalArgumentException("Invalid JEI crafting-station item count");
                }
                List<Identifier> stationItems = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    stationItems.add(buffer.readIdentifier());
                }
                return new JeiBlueprintRecordPayload(recipeId, stationItems);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, JeiBlueprintRecordPayload payload) {
                buffer.writeIdentifier(payload.recipeId());
                buffer.writeVarInt(payload.craftingStationItemIds().size());
                payload.craftingStationItemIds().forEach(buffer::writeIdentifier);
            }
        };

    public JeiBlueprintRecordPayload {
        Objects.requireNonNull(recipeId, "recipeId");
        // Runs for both locally built and decoded payloads, so the handler only ever sees the
        // normalized list.
        craftingStationItemIds = SynthesisPermission.normalizeItemAlternatives(craftingStationItemIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JeiBlueprintRecordPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> recordBlueprint(
            context.player(), payload.recipeId(), payload.craftingStationItemIds()));
    }

    private static void recordBlueprint(Player actor, Identifier recipeId,
                                        List<Identifier> craftingStationItemIds) {
        if (!(actor instanceof ServerPlayer player)) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        // An empty hand, a different item and a blueprint that already holds a recipe all get the
        // same needs-blank message.
        if (held.isEmpty() || held.getItem() != ModItems.PROCESSING_BLUEPRINT.get()) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.jei.blueprint_requires_blank"));
            return;
        }
        if (ProcessingBlueprintItem.hasRecipe(held)) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.jei.blueprint_requires_blank"));
            return;
        }
        // Recipe lookup and snapshots need a ServerLevel; without one the request is dropped with
        // no message.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Optional<RecipeHolder<?>> recipe = SynthesisRecipeSupport.findRecipe(serverLevel, recipeId);
        if (recipe.isEmpty()) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.jei.recipe_unavailable"));
            return;
        }
        Optional<ComprehensiveStationRecipe> snapshot;
        // Crafting recipes ignore the station list and receive the intrinsic permission. Any other
        // recipe kind needs a station list that craftingStationPermission accepts; otherwise the
        // snapshot is empty and reported as unsupported.
        if (recipe.orElseThrow().value() instanceof CraftingRecipe) {
            @SuppressWarnings("unchecked")
            RecipeHolder<CraftingRecipe> craftingRecipe = (RecipeHolder<CraftingRecipe>) recipe.orElseThrow();
            snapshot = CraftingRecipeSupport.snapshotForSynthesisBlueprint(serverLevel, craftingRecipe)
                .map(value -> value.withSynthesisPermission(SynthesisPermission.intrinsic()));
        } else {
            SynthesisPermission permission = craftingStationPermission(craftingStationItemIds);
            if (permission == null) {
                snapshot = Optional.empty();
            } else {
                snapshot = SynthesisRecipeSupport.snapshotForBlueprint(serverLevel, recipe.orElseThrow())
                    .map(value -> value.withSynthesisPermission(permission));
            }
        }
        if (snapshot.isEmpty()) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.jei.recipe_unsupported"));
            return;
        }

        ComprehensiveStationRecipe value = snapshot.orElseThrow();
        // The recipe is written to a one-item copy, so a failed check below leaves the held stack
        // untouched. For a stack of 3 blanks, success leaves 2 in hand and places one stamped
        // blueprint back in the inventory.
        ItemStack stamped = held.copyWithCount(1);
        ProcessingBlueprintItem.writeRecipe(stamped, value);
        // Any resolver status other than VALID rejects the stamped copy with a recipe-changed
        // message.
        if (ProcessingBlueprintIntentResolver.resolve(serverLevel, stamped).status()
            != ProcessingBlueprintIntentResolver.Status.VALID) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.jei.recipe_changed"));
            return;
        }
        // Reached only after every check has passed, so exactly one blank is consumed for each
        // recorded blueprint.
        held.shrink(1);
        player.getInventory().setChanged();
        player.getInventory().placeItemBackInInventory(stamped);
        player.sendOverlayMessage(Component.translatable(
            "message.etg_engineering.jei.blueprint_recorded", value.output().getHoverName()));
    }

    /**
     * Returns null, which the caller treats as unsupported, when the list is empty or when any id
     * is unregistered or names air. For example, a list with one known station item and one
     * unknown id gives null. Otherwise every id names a real item, and the list is passed to
     * SynthesisPermission.jeiCraftingStations.
     */
    private static SynthesisPermission craftingStationPermission(List<Identifier> itemIds) {
        if (itemIds.isEmpty()) {
            return null;
        }
        for (Identifier itemId : itemIds) {
            if (BuiltInRegistries.ITEM.getOptional(itemId)
                .filter(item -> item != Items.AIR)
                .isEmpty()) {
                return null;
            }
        }
        return SynthesisPermission.jeiCraftingStations(itemIds);
    }
}
