/*
 * Registers the creative-artifact game tests with NeoForge and implements many of them, while the
 * rest are delegated to sibling test classes. The public register maps each test name to a
 * Consumer<GameTestHelper>, and the private register wraps that consumer in a
 * FunctionGameTestInstance with its own environment and tick budget. Each body creates a survival
 * player through GameTestPlayers, drives the behaviour directly (item use, damage calls, console
 * commands or attack packets), checks results with require, and removes the player in a finally
 * block. Three Sunsets tests read the per-player allowance from ThreeSunsetsSavedData and jump
 * overworld game time forward to get past the grace window between fatal hits.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.entity.KalaProjectile;
import com.weldatra.engineering.event.CreativeArtifactEvents;
import com.weldatra.engineering.event.WuhouObservationService;
import com.weldatra.engineering.event.WuhouSeams;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModEntityTypes;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.NasumiService;
import com.weldatra.engineering.world.ThreeSunsetsSavedData;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CreativeArtifactGameTests {
    /**
     * Structure-relative spot where both Wuhou tests spawn their zombie; spawnWithNoFreeWill
     * converts it to world coordinates.
     */
    private static final BlockPos WUHOU_TARGET_POS = new BlockPos(3, 12, 3);

    /**
     * Holds only static test code, so no instance is ever created.
     */
    private CreativeArtifactGameTests(){}

    /**
     * Each call registers one test under etg_engineering:creative_artifacts/<name>. Lambdas let
     * one body serve several tests: draupnirCopies by nesting, the garment collision test by fluid
     * state, threeSunsetsFatalSource by damage source, and wuhouExtendedSeam by scenario string.
     */
    public static void register(RegisterGameTestsEvent event) {
        register(event, "draupnir_preserves_enchanted_items", h -> draupnirCopies(h, false));
        register(event, "draupnir_preserves_nested_container_items", h -> draupnirCopies(h, true));
        register(event, "draupnir_waits_nine_nights", CreativeArtifactGameTests::draupnirWaitsNineNights);
        register(event, "draupnir_preserves_unreadable_contents", CreativeArtifactGameTests::draupnirPreservesUnreadableContents);
        register(event, "nasumi_moves_container_without_drops", CreativeArtifactGameTests::nasumiMovesContainer);
        register(event, "nasumi_rejects_capture_outside_world", CreativeArtifactGameTests::nasumiRejectsOutsideWorld);
        register(event, "nasumi_miniature_keeps_shapes", NasumiVisualGameTests::keepsShapeInformation);
        register(event, "nasumi_miniature_placement_direction", NasumiVisualGameTests::placementUsesDirection);
        register(event, "nasumi_miniature_palette_round_trip_and_budget", NasumiVisualGameTests::detailedRoundTripAndBudget);
        register(event, "nasumi_miniature_placed_and_hand_restoration", NasumiVisualGameTests::placedAndHandRestoration);
        register(event, "nasumi_miniature_legacy_carriers_upgrade", NasumiVisualGameTests::oldCarriersUpgrade);
        register(event, "nasumi_miniature_rotated_bounds_are_checked", NasumiVisualGameTests::rotatedBoundsAreCheckedBeforeRestoring);
        register(event, "migration_pen_hand_restore_consumes_once", MigrationPenGameTests::handRestoreConsumesOnce);
        register(event, "migration_pen_failed_restore_preserves_contents", MigrationPenGameTests::failedRestorePreservesContents);
        register(event, "migration_pen_placed_restore_survives_reload", MigrationPenGameTests::placedRestoreSurvivesReload);
        register(event, "migration_pen_breaking_preserves_identity", MigrationPenGameTests::breakingPreservesDisposableIdentity);
        register(event, "migration_pen_failed_placed_restore_keeps_carrier", MigrationPenGameTests::failedPlacedRestoreKeepsCarrier);
        register(event, "migration_pen_rejects_capture_and_missing_snapshot", MigrationPenGameTests::rejectsCaptureAndMissingSnapshot);
        register(event, "migration_pen_nasumi_remains_reusable", MigrationPenGameTests::nasumiRemainsReusable);
        register(event, "kala_kills_at_impact_and_spares_players", CreativeArtifactGameTests::kalaImpact);
        register(event, "sacred_armor_parts_and_legacy_chestplate", SacredArmorGameTests::partsAndLegacyChestplate);
        register(event, "sacred_armor_matches_protected_netherite", SacredArmorGameTests::matchesProtectedNetherite);
        register(event, "sacred_chestplate_stops_knockback", SacredArmorGameTests::chestplateStopsKnockback);
        register(event, "sacred_helmet_owns_utility_effects", SacredArmorGameTests::helmetOwnsUtilityEffects);
        register(event, "sacred_leggings_own_fire_immunity", SacredArmorGameTests::leggingsOwnFireImmunity);
        register(event, "garment_supports_water_and_allows_diving", CreativeArtifactGameTests::garmentWaterSupport);
        register(event, "garment_continuous_water_collision", h -> GarmentMovementGameTests.continuousSurfaceMovement(h, Blocks.WATER.defaultBlockState()));
        register(event, "garment_continuous_lava_collision", h -> GarmentMovementGameTests.continuousSurfaceMovement(h, Blocks.LAVA.defaultBlockState()));
        // LEVEL 4 is a non-source water state, so the surface tested here sits lower than in a
        // source block.
        register(event, "garment_continuous_flowing_water_collision", h -> GarmentMovementGameTests.continuousSurfaceMovement(h, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 4)));
        register(event, "garment_sneak_diving_collision", GarmentMovementGameTests::deliberateDiving);
        register(event, "garment_equipment_collision", GarmentMovementGameTests::equipmentAndWaterloggedBlocks);
        register(event, "garment_flow_edge_bank_and_jump", GarmentMovementGameTests::flowingEdgeAndBank);
        register(event, "three_sunsets_passively_blocks_three_fatal_hits", CreativeArtifactGameTests::threeSunsetsRevives);
        register(event, "three_sunsets_visual_follows_fatal_hits", ThreeSunsetsVisualGameTests::followsFatalHits);
        register(event, "three_sunsets_visual_follows_carrier_and_dawn", ThreeSunsetsVisualGameTests::followsCarrierAndDawn);
        register(event, "three_sunsets_blocks_lava", h -> threeSunsetsFatalSource(h, "lava"));
        register(event, "three_sunsets_blocks_falling", h -> threeSunsetsFatalSource(h, "fall"));
        register(event, "three_sunsets_blocks_kill_command", h -> threeSunsetsFatalSource(h, "kill"));
        register(event, "three_sunsets_requires_directly_carried_item", CreativeArtifactGameTests::threeSunsetsRequiresItem);
        register(event, "three_sunsets_shares_allowance_across_items", CreativeArtifactGameTests::threeSunsetsSharesAllowance);
        register(event, "three_sunsets_respects_damage_reductions", CreativeArtifactGameTests::threeSunsetsDamageReductions);
        register(event, "three_sunsets_survives_player_lifecycle", CreativeArtifactGameTests::threeSunsetsLifecycle);
        register(event, "three_sunsets_refreshes_at_overworld_dawn", CreativeArtifactGameTests::threeSunsetsDawn);
        register(event, "three_sunsets_grace_blocks_all_damage_for_sixty_ticks", CreativeArtifactGameTests::threeSunsetsGrace);
        register(event, "wuhou_requires_observation_and_line_aim", CreativeArtifactGameTests::wuhouRequiresLineAim);
        register(event, "wuhou_extended_seam_accepts_normal_attack_packet", h -> wuhouExtendedSeam(h, "extended"));
        register(event, "wuhou_extended_seam_respects_walls_and_reach", h -> wuhouExtendedSeam(h, "boundaries"));
        register(event, "wuhou_respects_attack_cancellation", h -> wuhouExtendedSeam(h, "canceled"));
        register(event, "wuhou_forgets_expired_preparation", h -> wuhouExtendedSeam(h, "expired"));
    }

    /**
     * Builds a sword with a custom name, damage 37 and Sharpness III. When nested is true, the
     * sword is wrapped inside a shulker box. The exact stack is compared with
     * isSameItemSameComponents after a serialization round trip, so every component, including
     * registry-backed enchantments, must survive storage and duplication.
     */
    private static void draupnirCopies(GameTestHelper helper, boolean nested) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            sword.set(DataComponents.CUSTOM_NAME, Component.literal("Nine nights test sword"));
            sword.setDamageValue(37);
            sword.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.SHARPNESS), 3);
            ItemStack expected = sword;
            if (nested) {
                expected = new ItemStack(Items.SHULKER_BOX);
                expected.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(sword)));
            }
            // A copy is offered because inserting takes one item from the offhand stack, and
            // `expected` must stay intact as the comparison template.
            ItemStack vessel = insert(helper, player, expected.copy());
            // Registry-aware NBT ops are needed because enchantments encode as registry
            // references; the encode-then-parse round trip stands in for a save and load of the
            // vessel.
            RegistryOps<Tag> ops = helper.getLevel().registryAccess()
                    .createSerializationContext(NbtOps.INSTANCE);
            vessel = ItemStack.CODEC.parse(ops, ItemStack.CODEC.encodeStart(ops, vessel).getOrThrow()).getOrThrow();
            // The parsed stack is a new object, so it has to be put back in the hand before the
            // next use can act on it.
            player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
            // Moves InsertedDay back nine days so the next use sees a full nine-day wait. A
            // missing key defaults to 0, which gives -9.
            CustomData.update(DataComponents.CUSTOM_DATA, vessel,
                    tag -> tag.putLong("InsertedDay", tag.getLongOr("InsertedDay", 0L) - 9L));
            useVessel(helper, player);
            // Sums counts over every inventory slot. The offered item was used up on insert, and
            // the vessel is a different item, so every match found here came out of the vessel;
            // nine means nine copies.
            int copies = 0;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack output = player.getInventory().getItem(slot);
                if (ItemStack.isSameItemSameComponents(output, expected)) {
                    copies += output.getCount();
                }
            }
            require(helper, copies == 9,
                    "Draupnir must return nine exact copies including registered components");
            // The second use must add nothing. countItem matches by item type only, so the total
            // stays at the nine from the first use.
            useVessel(helper, player);
            require(helper, player.getInventory().countItem(expected.getItem()) == 9,
                    "An emptied vessel must not yield another batch");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Offers two diamonds: one is stored and one stays in the offhand. After moving back only
     * eight days, a use must leave the player with exactly that one diamond, meaning nothing was
     * returned.
     */
    private static void draupnirWaitsNineNights(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack vessel = insert(helper, player, new ItemStack(Items.DIAMOND, 2));
            require(helper, player.getOffhandItem().getCount() == 1,
                    "Inserting must consume exactly one item");
            CustomData.update(DataComponents.CUSTOM_DATA, vessel,
                    tag -> tag.putLong("InsertedDay", tag.getLongOr("InsertedDay", 0L) - 8L));
            useVessel(helper, player);
            require(helper, player.getInventory().countItem(Items.DIAMOND) == 1,
                    "Eight nights must not complete a nine-night cycle");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Sneaking while using the vessel in the main hand, with the offered stack in the offhand,
     * triggers the store path. Sneaking is turned off again so later useVessel calls take the
     * non-sneaking path. Callers edit the returned stack's custom data before the next use.
     */
    private static ItemStack insert(
            GameTestHelper helper,
            ServerPlayer player,
            ItemStack offered
    ) {
        ItemStack vessel = new ItemStack(ModItems.DRAUPNIR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
        player.setItemInHand(InteractionHand.OFF_HAND, offered);
        player.setShiftKeyDown(true);
        useVessel(helper, player);
        player.setShiftKeyDown(false);
        return vessel;
    }

    /**
     * Writes schema 1 custom data whose StoredItem names an id no registry knows. A sneaking
     * insert with two diamonds must then leave both the custom data and the offhand count
     * untouched.
     */
    private static void draupnirPreservesUnreadableContents(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack vessel = new ItemStack(ModItems.DRAUPNIR.get());
            // The id is unregistered, so decoding this stored item cannot succeed.
            CompoundTag missingItem = new CompoundTag();
            missingItem.putString("id", "missing_test_mod:stored_item");
            missingItem.putInt("count", 1);
            CustomData.update(DataComponents.CUSTOM_DATA, vessel, tag -> {
                tag.putInt("DraupnirSchema", 1);
                tag.put("StoredItem", missingItem);
                tag.putLong("InsertedDay", 123L);
            });
            // Snapshot of the component before the insert attempt, compared by value afterwards.
            CustomData original = vessel.get(DataComponents.CUSTOM_DATA);
            player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.DIAMOND, 2));
            player.setShiftKeyDown(true);
            useVessel(helper, player);
            require(helper, original.equals(vessel.get(DataComponents.CUSTOM_DATA))
                    && player.getOffhandItem().getCount() == 2,
                    "Unreadable stored contents must not be overwritten or consume the offered item");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Calls the item's use directly on the main hand, skipping any client interaction path, so the
     * effect is visible as soon as this returns.
     */
    private static void useVessel(GameTestHelper helper, ServerPlayer player) {
        ModItems.DRAUPNIR.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Puts a chest holding 13 diamonds at relative (1,2,1) and captures that single block as a
     * one-block ProjectionVolume. The chest is restored four blocks along +x. A second restore of
     * the same snapshot id must report MISSING_SNAPSHOT.
     */
    private static void nasumiMovesContainer(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos source = helper.absolutePos(new BlockPos(1, 2, 1));
            // The offset is applied to the absolute position, so the destination is world x + 4 on
            // the same row.
            BlockPos destination = source.offset(4, 0, 0);
            helper.getLevel().setBlockAndUpdate(source, Blocks.CHEST.defaultBlockState());
            ((ChestBlockEntity) helper.getLevel().getBlockEntity(source))
                    .setItem(0, new ItemStack(Items.DIAMOND, 13));
            ItemStack vessel = new ItemStack(ModBlocks.NA_SU_MI.get().asItem());
            NasumiService.CaptureResult captured = NasumiService.capture(
                    player, vessel, new ProjectionVolume(source, source));
            require(helper, captured.status() == NasumiService.CaptureStatus.CAPTURED
                            && helper.getLevel().getBlockState(source).isAir(),
                    "Nasumi must remove captured terrain");
            // AABB(source) is the one-block cube, and inflating it by 2 searches a 5×5×5 region
            // for dropped items.
            require(helper, helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(source).inflate(2.0)).isEmpty(),
                    "Captured container contents must not also drop into the source world");
            require(helper, NasumiService.restore(player, captured.snapshotId(), destination)
                            == NasumiService.RestoreStatus.RESTORED,
                    "Nasumi restore must succeed");
            ChestBlockEntity restored = (ChestBlockEntity) helper.getLevel().getBlockEntity(destination);
            require(helper, restored != null && restored.getItem(0).is(Items.DIAMOND)
                            && restored.getItem(0).getCount() == 13,
                    "Restoring must preserve the complete container inventory");
            // A different destination is used so the failure comes from the snapshot being used
            // up, not from the spot being occupied.
            require(helper, NasumiService.restore(player, captured.snapshotId(), destination.above())
                            == NasumiService.RestoreStatus.MISSING_SNAPSHOT,
                    "A captured volume must only restore once");
            // The block entity is removed before the block is set to air, so the chest's stored
            // inventory is gone before the block is replaced.
            helper.getLevel().removeBlockEntity(destination);
            helper.getLevel().setBlockAndUpdate(destination, Blocks.AIR.defaultBlockState());
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    private static void nasumiRejectsOutsideWorld(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            // A block one above the level's max Y is outside the buildable range, so capture must fail
            // before anything is written to the carrier.
            BlockPos invalid = helper.absolutePos(BlockPos.ZERO).atY(helper.getLevel().getMaxY() + 1);
            ItemStack vessel = new ItemStack(ModBlocks.NA_SU_MI.get().asItem());
            // Uses the same one-block volume shape as the successful capture test, only at an
            // invalid height.
            NasumiService.CaptureResult result = NasumiService.capture(
                    player, vessel, new ProjectionVolume(invalid, invalid));
            // Only CAPTURED counts as failure; any other status passes.
            require(helper, result.status() != NasumiService.CaptureStatus.CAPTURED,
                    "Nasumi must reject a selection above the build limit without filling its carrier");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Spawns a pig at relative (4,1,3) with no AI. Gravity is off so it stays where it was spawned
     * until the delayed check.
     */
    private static void kalaImpact(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        LivingEntity target = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(4, 1, 3));
        target.setNoGravity(true);

        // Give the spawned target a few ticks before relying on spatial queries.
        helper.runAfterDelay(10L, () -> verifyKalaImpact(helper, player, target));
    }

    /**
     * First confirms that an entity query over the pig's own box finds it. Then it fires the
     * projectile along the row y=2, z=1 toward a stone wall at x=5. The pig sits at y=1, z=3, off
     * that line, so only an effect around the impact point can reach it. The player stands at the
     * launch point.
     */
    private static void verifyKalaImpact(
            GameTestHelper helper,
            ServerPlayer player,
            LivingEntity target
    ) {
        try {
            require(helper, helper.getLevel()
                            .getEntitiesOfClass(LivingEntity.class, target.getBoundingBox())
                            .contains(target),
                    "The Kala target must be searchable before the projectile is fired");
            BlockPos wall = new BlockPos(5, 2, 1);
            // wall.getX() is 5, so this clears x = 1, 2, 3 and 4 and leaves an open path up to the
            // wall.
            for (int x = 1; x < wall.getX(); x++) {
                helper.setBlock(new BlockPos(x, 2, 1), Blocks.AIR);
            }
            helper.setBlock(wall, Blocks.STONE);

            Vec3 start = helper.absolutePos(new BlockPos(1, 2, 1)).getCenter();
            player.snapTo(start.x, start.y, start.z);
            KalaProjectile arrow = new KalaProjectile(
                    ModEntityTypes.KALA_PROJECTILE.get(),
                    player,
                    helper.getLevel(),
                    new ItemStack(ModItems.KALA.get())
            );
            arrow.setPos(start);
            // A velocity of 100,000 blocks per tick means the single tick below traces all the way
            // to the first block in the path, the stone at x=5.
            arrow.setDeltaMovement(new Vec3(100_000.0, 0.0, 0.0));
            helper.getLevel().addFreshEntity(arrow);
            // Ticks the arrow by hand, so the hit happens before the checks that follow.
            arrow.tick();

            require(helper, !target.isAlive(), "Kala's first impact must kill non-player targets in its volume");
            require(helper, player.isAlive() && player.getHealth() == player.getMaxHealth(),
                    "Kala must spare the player even inside the impact volume");
            require(helper, helper.getLevel().getBlockState(helper.absolutePos(wall)).is(Blocks.STONE),
                    "Kala must not destroy the struck terrain");
            require(helper, arrow.isRemoved(), "Kala must disappear after its first impact");
            helper.succeed();
        } finally {
            // Cleanup runs even when a require fails, because helper.fail throws out of the try.
            target.discard();
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Puts the charm in inventory slot 9, the first slot past the hotbar, and sets health to 6.
     * The first three fatal hits must leave the player alive at 6 with the same charm instance.
     * The fourth comes at once, inside the grace window, and is absorbed. The fifth, after grace
     * ends, must kill.
     */
    private static void threeSunsetsRevives(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack charm = new ItemStack(ModItems.THREE_SUNSETS.get());
            player.getInventory().setItem(9, charm);
            player.setHealth(6.0F);
            for (int revival = 0; revival < 3; revival++) {
                // The previous hit opened a grace window, so game time is pushed past it first;
                // otherwise grace, not a charge, would block this hit.
                advancePastSunsetsGrace(player);
                // Clears vanilla's post-hit invulnerability timer so each hurtServer call applies
                // its full damage.
                player.invulnerableTime = 0;
                player.hurtServer(helper.getLevel(), player.damageSources().generic(), 100.0F);
                require(helper, player.isAlive() && player.getHealth() == 6.0F,
                        "Carrying Three Sunsets without using it must block fatal damage without healing");
                require(helper, player.getInventory().getItem(9) == charm && charm.getCount() == 1,
                        "Passive protection must not consume the carried charm");
            }
            // No advance here, so this hit lands inside the grace window opened by the third block
            // and must not need a charge.
            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().generic(), 100.0F);
            require(helper, player.isAlive() && sunsetsRemaining(player) == 0,
                    "The last charge must also provide grace against immediate follow-up hits");
            advancePastSunsetsGrace(player);
            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().generic(), 100.0F);
            require(helper, !player.isAlive(),
                    "A fourth fatal hit after grace must no longer revive the player");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Puts the charm in the offhand and sets health to 4, then applies four hits of the chosen
     * kind. The remaining allowance must go 2, 1, 0 after the first three (2 - hit). The fourth
     * hit, made after grace with nothing left, must kill. Any source string other than lava, fall
     * or kill throws.
     */
    private static void threeSunsetsFatalSource(GameTestHelper helper, String source) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.THREE_SUNSETS.get()));
            player.setHealth(4.0F);
            for (int hit = 0; hit < 4; hit++) {
                advancePastSunsetsGrace(player);
                player.invulnerableTime = 0;
                switch (source) {
                    case "lava" -> player.lavaHurt();
                    // A forty-block fall at multiplier 1 far exceeds the 4 health set above.
                    case "fall" -> player.causeFallDamage(40.0, 1.0F, player.damageSources().fall());
                    // Targets the player by UUID through the server console path, so the kill goes
                    // through command execution rather than a direct damage call.
                    case "kill" -> executeCommand(helper, "kill " + player.getUUID());
                    default -> throw new IllegalArgumentException("Unknown damage fixture: " + source);
                }
                if (hit < 3) {
                    require(helper, player.isAlive() && player.getHealth() == 4.0F,
                            source + " must be blocked before death without healing");
                    require(helper, sunsetsRemaining(player) == 2 - hit,
                            "Each " + source + " hit must consume exactly one protection");
                    require(helper, player.getOffhandItem().is(ModItems.THREE_SUNSETS.get()),
                            "The offhand charm must not be consumed or dropped");
                } else {
                    require(helper, !player.isAlive(), "The fourth " + source + " hit must be fatal");
                }
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * The only charms are one inside a shulker box item and one in the ender chest, so none is
     * carried directly. A 100-damage hit from full health must kill, and the allowance must still
     * read 3.
     */
    private static void threeSunsetsRequiresItem(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack box = new ItemStack(Items.SHULKER_BOX);
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                    List.of(new ItemStack(ModItems.THREE_SUNSETS.get()))));
            player.getInventory().setItem(9, box);
            player.getEnderChestInventory().setItem(0, new ItemStack(ModItems.THREE_SUNSETS.get()));
            player.hurtServer(helper.getLevel(), player.damageSources().generic(), 100.0F);
            require(helper, !player.isAlive(),
                    "Nested or ender chest charms must not provide passive protection");
            require(helper, sunsetsRemaining(player) == 3,
                    "Not carrying the charm must not spend an allowance");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Every round restocks three charms: main hand, offhand and slot 35, the last main-inventory
     * slot. Using the main-hand charm must report without spending, so the allowance reads 3 - hit
     * before the hit and 2 - hit after it (3→2, 2→1, 1→0). After three rounds, a fresh charm in
     * slot 9 must not save the player, because the allowance belongs to the player.
     */
    private static void threeSunsetsSharesAllowance(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            player.setHealth(6.0F);
            for (int hit = 0; hit < 3; hit++) {
                player.getInventory().clearContent();
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.THREE_SUNSETS.get()));
                player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.THREE_SUNSETS.get()));
                player.getInventory().setItem(35, new ItemStack(ModItems.THREE_SUNSETS.get()));
                ModItems.THREE_SUNSETS.get().use(
                        helper.getLevel(), player, InteractionHand.MAIN_HAND);
                require(helper, sunsetsRemaining(player) == 3 - hit,
                        "Right-click must only query the allowance");
                advancePastSunsetsGrace(player);
                player.invulnerableTime = 0;
                player.hurtServer(helper.getLevel(), player.damageSources().generic(), 100.0F);
                require(helper, player.isAlive() && sunsetsRemaining(player) == 2 - hit,
                        "Multiple copies must share exactly three daily protections");
            }
            player.getInventory().clearContent();
            player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
            advancePastSunsetsGrace(player);
            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().generic(), 100.0F);
            require(helper, !player.isAlive(),
                    "A brand-new charm must not replenish an exhausted player");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Checks that armor, fire immunity and absorption are applied before a charge is spent. None
     * of the first three hits is fatal, so no grace window is open and no game-time advance is
     * needed before the last hit.
     */
    private static void threeSunsetsDamageReductions(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
            player.setHealth(2.0F);
            SacredArmorGameTests.equip(helper, player, 15, false);
            // With the sacred leggings equipped, lava damage must not land at all, leaving health
            // at 2 and the allowance at 3.
            player.lavaHurt();
            require(helper, player.getHealth() == 2.0F && sunsetsRemaining(player) == 3,
                    "Sacred leggings fire immunity must not waste a protection");

            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().mobAttack(player), 10.0F);
            require(helper, player.isAlive() && sunsetsRemaining(player) == 3,
                    "Melee damage made nonfatal by protected sacred armor must not consume a protection");

            SacredArmorGameTests.equip(helper, player, 0, false);
            player.setHealth(2.0F);
            // Absorption at amplifier 0 gives 4 extra points. The 4-damage hit below is fully
            // soaked: health stays 2 and absorption drops to 0.
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 0));
            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().generic(), 4.0F);
            require(helper, player.getHealth() == 2.0F && player.getAbsorptionAmount() == 0.0F
                            && sunsetsRemaining(player) == 3,
                    "Absorption hearts must be considered before spending a protection");

            player.invulnerableTime = 0;
            // 2 damage against 2 health is exactly lethal, so this is the first hit that spends a
            // charge (3→2); health stays at 2.
            player.hurtServer(helper.getLevel(), player.damageSources().generic(), 2.0F);
            require(helper, player.getHealth() == 2.0F && sunsetsRemaining(player) == 2,
                    "Damage exactly equal to remaining health must be blocked");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Spends all three charges, then disconnects and recreates the player with the same UUID,
     * since the ledger is keyed by UUID. It then moves the player to the Nether and finally
     * respawns it after death. At each step it checks that exhaustion and the current grace
     * deadline carry over, and that no new protection appears.
     */
    private static void threeSunsetsLifecycle(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            UUID playerId = player.getUUID();
            player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
            for (int hit = 0; hit < 3; hit++) {
                advancePastSunsetsGrace(player);
                player.invulnerableTime = 0;
                // No health is set beforehand, so these are hits on a full-health player; each
                // still counts as fatal at 100 damage.
                player.hurtServer(player.level(), player.damageSources().generic(), 100.0F);
            }
            require(helper, player.isAlive() && sunsetsRemaining(player) == 0,
                    "Exhaust the allowance before relogging");

            GameTestPlayers.remove(helper, player);
            // Same UUID as before, so the saved-data ledger must still report zero.
            player = GameTestPlayers.createSurvival(helper, playerId);
            require(helper, sunsetsRemaining(player) == 0,
                    "Disconnecting and reconnecting must preserve exhaustion");

            ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
            require(helper, nether != null, "The Nether must exist in the runtime fixture");
            // teleportTo returns false if the move did not happen, which would make the dimension
            // checks below meaningless.
            require(helper, player.teleportTo(nether, 0.5, 100.0, 0.5, Set.of(), 0.0F, 0.0F, true),
                    "The lifecycle fixture must actually change dimensions");
            // These two calls mirror what follows a real client's dimension change, so the player
            // is in a settled state before the checks.
            player.hasChangedDimension();
            player.connection.markClientLoaded();
            require(helper, sunsetsRemaining(player) == 0,
                    "Changing dimension must use the same original-world ledger");
            // Game time has not advanced since the third block, so that block's grace must still
            // be active after the relog and the dimension change.
            require(helper, ThreeSunsetsSavedData.get(player.level().getServer())
                            .isInvulnerable(player.getUUID(),
                                    player.level().getServer().overworld().getGameTime()),
                    "Relogging and dimension travel must preserve the current grace deadline");

            advancePastSunsetsGrace(player);
            player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
            player.invulnerableTime = 0;
            player.hurtServer(player.level(), player.damageSources().generic(), 100.0F);
            require(helper, !player.isAlive(),
                    "Relogging and dimension travel must not restore fatal-hit protection");

            // A respawn replaces the connection's ServerPlayer object, so the local variable is
            // reloaded from connection.player after the packet is handled.
            ServerGamePacketListenerImpl connection = player.connection;
            connection.handleClientCommand(new ServerboundClientCommandPacket(
                    ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            player = connection.player;
            player.connection.markClientLoaded();
            player.hasChangedDimension();
            player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
            player.invulnerableTime = 0;
            player.hurtServer(player.level(), player.damageSources().generic(), 100.0F);
            // The message reports health, allowance, invulnerability and game mode, so a failure
            // shows which part of the respawn state let the hit through.
            require(helper, !player.isAlive() && sunsetsRemaining(player) == 0,
                    "Respawn protection state: health=" + player.getHealth()
                            + ", remaining=" + sunsetsRemaining(player)
                            + ", invulnerable="
                            + player.isInvulnerableTo(player.level(), player.damageSources().generic())
                            + ", mode=" + player.gameMode.getGameModeForPlayer());
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Saves the overworld clock, sets it to the last tick of a day and spends all three charges.
     * It then moves the clock to the next day without touching game time. A new day must restore
     * three charges, grace must keep running on game time, and rewinding the clock to 0 must not
     * restore charges. The clock is always put back afterwards.
     */
    private static void threeSunsetsDawn(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        MinecraftServer server = helper.getLevel().getServer();
        Holder.Reference<WorldClock> clock = server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK)
                .getOrThrow(WorldClocks.OVERWORLD);
        long before = server.overworld().getOverworldClockTime();
        try {
            // Start one tick before the next overworld day begins.
            server.clockManager().setTotalTicks(clock, 23_999L);
            player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
            player.setHealth(6.0F);
            for (int hit = 0; hit < 3; hit++) {
                // advancePastSunsetsGrace changes game time only, so the clock stays at 23,999 for
                // all three hits.
                advancePastSunsetsGrace(player);
                player.invulnerableTime = 0;
                player.hurtServer(player.level(), player.damageSources().generic(), 100.0F);
            }
            require(helper, player.isAlive() && sunsetsRemaining(player) == 0,
                    "The first day must be exhausted");
            long gameTime = server.overworld().getGameTime();
            // A vanilla day is 24,000 ticks, so this moves the clock from the last tick of the
            // first day to the first tick of the next one.
            server.clockManager().setTotalTicks(clock, 24_000L);
            require(helper, gameTime == server.overworld().getGameTime()
                            && sunsetsRemaining(player) == 3,
                    "A new overworld dawn must refresh independently of elapsed server ticks");
            // Grace is measured in game time, which the clock change left unchanged, so the third
            // block's grace is still active at gameTime.
            require(helper, ThreeSunsetsSavedData.get(server).isInvulnerable(player.getUUID(), gameTime),
                    "Changing daylight must not end the elapsed-tick grace period");

            advancePastSunsetsGrace(player);
            player.invulnerableTime = 0;
            player.hurtServer(player.level(), player.damageSources().generic(), 100.0F);
            require(helper, player.isAlive() && player.getHealth() == 6.0F && sunsetsRemaining(player) == 2,
                    "The next day must provide three new passive protections without healing");

            // Going back to tick 0 must not count as another new day.
            server.clockManager().setTotalTicks(clock, 0L);
            require(helper, sunsetsRemaining(player) == 2,
                    "Rewinding the clock must not reset the allowance");
            helper.succeed();
        } finally {
            // Restores the clock saved before the test, so later tests see the original daylight
            // state.
            server.clockManager().setTotalTicks(clock, before);
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * The allowance is looked up by UUID against the overworld daylight clock, not game time. That
     * is why clock changes affect it, and why it still works while the player is in another
     * dimension.
     */
    private static int sunsetsRemaining(ServerPlayer player) {
        return ThreeSunsetsSavedData.get(player.level().getServer())
                .remaining(player.getUUID(), player.level().getServer().overworld().getOverworldClockTime());
    }

    /**
     * Writes overworld game time 60 ticks ahead without ticking the world, so the daylight clock
     * and entities are not changed. 60 matches the deadline threeSunsetsGrace checks (triggered +
     * 60).
     */
    private static void advancePastSunsetsGrace(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        server.getWorldData().overworldData().setGameTime(server.overworld().getGameTime() + 60L);
    }

    /**
     * Cleanup cannot use a finally here, because the checks run in scheduled tasks; the player is
     * removed in the task at delay 60. The kill at health 4 spends one charge (3→2) and opens
     * grace. The charm is then removed so later blocks can only come from grace.
     */
    private static void threeSunsetsGrace(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        // Gravity is off so the player does not fall while the sixty ticks run.
        player.setNoGravity(true);
        player.getInventory().setItem(9, new ItemStack(ModItems.THREE_SUNSETS.get()));
        player.setHealth(4.0F);

        executeCommand(helper, "kill " + player.getUUID());
        long triggered = player.level().getServer().overworld().getGameTime();
        require(helper, player.isAlive() && sunsetsRemaining(player) == 2,
                "The initial fatal hit must grant grace");
        player.getInventory().clearContent();
        // Schedules one task for each delay from 0 through 59. Each applies 1 generic damage,
        // lava, a 40-block fall and a kill, and requires health 4 and allowance 2 afterwards.
        // Repeated hits must not push the deadline further out.
        for (int tick = 0; tick < 60; tick++) {
            // Copies the loop counter because a lambda can only capture an effectively final
            // local; it is used only in the failure message.
            int elapsed = tick;
            helper.runAfterDelay(tick, () -> {
                player.invulnerableTime = 0;
                player.hurtServer(player.level(), player.damageSources().generic(), 1.0F);
                player.lavaHurt();
                player.causeFallDamage(40.0, 1.0F, player.damageSources().fall());
                executeCommand(helper, "kill " + player.getUUID());
                require(helper, player.isAlive() && player.getHealth() == 4.0F
                                && sunsetsRemaining(player) == 2,
                        "Grace must block nonfatal, lava, falling and kill damage after removal; tick="
                                + elapsed);
            });
        }
        helper.runAfterDelay(60L, () -> {
            try {
                // The deadline check only means something if this task runs exactly 60 game ticks
                // after the block.
                require(helper, player.level().getServer().overworld().getGameTime() == triggered + 60L,
                        "Grace must be tested at its exact game-tick deadline");
                player.invulnerableTime = 0;
                // 1 damage on 4 health must now land normally, giving 3.0 with the allowance still
                // 2.
                player.hurtServer(player.level(), player.damageSources().generic(), 1.0F);
                require(helper, player.getHealth() == 3.0F && sunsetsRemaining(player) == 2,
                        "Repeated hits must not extend grace; normal damage resumes at tick sixty");
                helper.succeed();
            } finally {
                GameTestPlayers.remove(helper, player);
            }
        });
    }

    /**
     * Runs the command through the server dispatcher with the server's own command source. A
     * CommandSyntaxException becomes a test failure that names the command.
     */
    private static void executeCommand(
            GameTestHelper helper,
            String command
    ) {
        try {
            var server = helper.getLevel().getServer();
            server.getCommands().getDispatcher().execute(command, server.createCommandSourceStack());
        } catch (CommandSyntaxException exception) {
            helper.fail("Runtime command failed: " + command + ": " + exception.getMessage());
        }
    }

    /**
     * Places water at relative (2,2,2). surface is the block's Y plus the fluid's height within
     * it, which is the absolute Y of the water top. The player, wearing the sacred helmet and
     * boots, is dropped from half a block above; one tick must leave the feet 0.08 above the
     * surface and on ground. A second case starts below the surface with a stronger downward speed
     * and must stay submerged.
     */
    private static void garmentWaterSupport(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos water = helper.absolutePos(new BlockPos(2, 2, 2));
            helper.getLevel().setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
            double surface = water.getY()
                    + helper.getLevel().getFluidState(water).getHeight(helper.getLevel(), water);

            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.SACRED_HELMET.get()));
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SACRED_BOOTS.get()));
            player.snapTo(water.getX() + 0.5, surface + 0.5, water.getZ() + 0.5);
            // Starting 0.5 above and moving 0.6 down would end 0.1 below the surface, so the tick
            // has to lift the player back up.
            player.move(MoverType.SELF, new Vec3(0.0, -0.6, 0.0));
            player.setDeltaMovement(0.0, -0.078, 0.0);
            player.tickCount = 20;
            // Calls the post-tick handler directly, once, with no world tick, so only the garment
            // logic moves the player.
            CreativeArtifactEvents.onPlayerTick(new PlayerTickEvent.Post(player));
            require(helper, Math.abs(player.getY() - surface - 0.08) < 0.001 && player.onGround(),
                    "The garment must keep the player's feet just above exposed water");
            require(helper, player.hasEffect(MobEffects.WATER_BREATHING)
                            && player.hasEffect(MobEffects.NIGHT_VISION),
                    "The garment must grant its persistent utility effects");

            // The feet start 0.15 into the water block, already below the surface, and velocity is
            // set to -0.2 to show a deliberate dive.
            player.snapTo(water.getX() + 0.5, water.getY() + 0.15, water.getZ() + 0.5);
            player.setDeltaMovement(0.0, -0.2, 0.0);
            CreativeArtifactEvents.onPlayerTick(new PlayerTickEvent.Post(player));
            require(helper, player.getY() < surface - 0.2,
                    "Entering the water deliberately must not snap the player back onto the surface");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Spawns an AI-less zombie with gravity off at WUHOU_TARGET_POS. The checks wait ten ticks, as
     * in the Kala test, so spatial queries find the target.
     */
    private static void wuhouRequiresLineAim(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        LivingEntity target = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, WUHOU_TARGET_POS);
        target.setNoGravity(true);

        helper.runAfterDelay(10L, () -> verifyWuhouLineAim(helper, player, target));
    }

    /**
     * Calls onAttackEntity directly, bypassing packet handling. The first attack comes before any
     * observation, the second after observation but aimed at the head, and the third at a point on
     * the first seam. Only the third may kill. Yaw 0 and pitch 0 face +z horizontally, toward the
     * target from two blocks on its -z side.
     */
    private static void verifyWuhouLineAim(
            GameTestHelper helper,
            ServerPlayer player,
            LivingEntity target
    ) {
        try {
            require(helper, helper.getLevel()
                            .getEntitiesOfClass(LivingEntity.class, target.getBoundingBox())
                            .contains(target),
                    "The Wuhou target must be searchable before observation starts");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WUHOU.get()));

            // 97% of the bounding-box height puts the aim point near the top of the target's body.
            Vec3 aim = target.position().add(0.0, target.getBbHeight() * 0.97, 0.0);
            // Subtracting the eye height puts the player's eyes exactly at the aim point's height.
            player.snapTo(aim.x, aim.y - player.getEyeHeight(), aim.z - 2.0);
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            WuhouObservationService.onAttackEntity(new AttackEntityEvent(player, target));
            require(helper, target.isAlive(), "Wuhou must not execute a target before observation");

            // One observation tick is simulated per required tick, so preparation is complete when
            // the loop ends.
            for (int tick = 0; tick < WuhouObservationService.requiredTicks(target); tick++) {
                WuhouObservationService.onPlayerTick(new PlayerTickEvent.Post(player));
            }
            WuhouObservationService.onAttackEntity(new AttackEntityEvent(player, target));
            require(helper, target.isAlive(), "Prepared observation alone must not execute a strike away from the red seams");

            WuhouSeams.Segment seam = WuhouSeams.segments(
                    target.getUUID(),
                    target.getBbWidth(),
                    target.getBbHeight(),
                    WuhouObservationService.lineLength(target)
            ).getFirst();
            // Seam points are relative to the target's position, hence the add. The lerp at 0.95
            // takes a point 95% of the way from start to end.
            Vec3 seamAim = seam.start().lerp(seam.end(), 0.95).add(target.position());
            player.snapTo(seamAim.x, seamAim.y - player.getEyeHeight(), target.getZ() - 2.0);
            WuhouObservationService.onAttackEntity(new AttackEntityEvent(player, target));
            require(helper, !target.isAlive(), "A prepared strike aimed at the rendered seam must execute its target");
            helper.succeed();
        } finally {
            WuhouObservationService.clear(player);
            target.discard();
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Shared setup: full observation from the head aim, then aim at 15% along the first seam. The
     * fixture is checked: that point must lie outside the vanilla hitbox, no block may be within
     * two blocks, the target must be in melee range, and the seam must be picked. Unless the
     * scenario is "expired", control ends at one real attack packet that must kill. An
     * unrecognised scenario string behaves like "extended".
     */
    private static void wuhouExtendedSeam(GameTestHelper helper, String scenario) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        LivingEntity target = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, WUHOU_TARGET_POS);
        target.setNoGravity(true);

        helper.runAfterDelay(10L, () -> {
            try {
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WUHOU.get()));
                Vec3 head = target.position().add(0.0, target.getBbHeight() * 0.97, 0.0);
                player.snapTo(head.x, head.y - player.getEyeHeight(), head.z - 2.0);
                player.setYRot(0.0F);
                player.setXRot(0.0F);
                for (int tick = 0; tick < WuhouObservationService.requiredTicks(target); tick++) {
                    WuhouObservationService.onPlayerTick(new PlayerTickEvent.Post(player));
                }

                WuhouSeams.Segment seam = WuhouSeams.segments(
                        target.getUUID(),
                        target.getBbWidth(),
                        target.getBbHeight(),
                        WuhouObservationService.lineLength(target)
                ).getFirst();
                // 15% along the seam, with the seam's relative points moved into the world by the
                // target's position.
                Vec3 aim = target.position().add(seam.start().lerp(seam.end(), 0.15));
                player.snapTo(aim.x, aim.y - player.getEyeHeight(), aim.z - 2.0);
                // clip returns an empty Optional when the 3-block ray along +z misses the box,
                // which proves this aim point is off the normal body hitbox.
                require(helper, target.getBoundingBox()
                                .clip(player.getEyePosition(), player.getEyePosition().add(0.0, 0.0, 3.0))
                                .isEmpty(),
                        "This visible seam segment must actually lie outside the vanilla body hitbox");
                // pick traces 3 blocks without fluids. Any block it hits must be at least 2 blocks
                // away (squared distance ≥ 4), the distance the eye was placed from the aim point.
                HitResult obstruction = player.pick(3.0, 1.0F, false);
                require(helper, obstruction.getType() == HitResult.Type.MISS
                                || player.getEyePosition().distanceToSqr(obstruction.getLocation()) >= 4.0,
                        "The Wuhou fixture must have no block in front of its intended stroke: "
                                + obstruction.getLocation());
                require(helper, target.isAlive() && player.isWithinAttackRange(
                                player.getMainHandItem(), target.getBoundingBox(), 0.0),
                        "The Wuhou fixture must present a living target within normal melee range");

                require(helper, WuhouObservationService.aimsAtRevealedSeam(player, target),
                        "Client/server shared picking must recognize the visible extended stroke for "
                                + target.getUUID());
                if (scenario.equals("boundaries")) {
                    // Four blocks back instead of two: the seam is still on the line of sight but
                    // beyond normal reach, so it must not be picked and the packet must not kill.
                    player.snapTo(aim.x, aim.y - player.getEyeHeight(), aim.z - 4.0);
                    require(helper, !WuhouObservationService.aimsAtRevealedSeam(player, target),
                            "Longer visual strokes must not grant extra attack reach");
                    attackPacket(player, target);
                    require(helper, target.isAlive(), "An out-of-range request must not execute the target");

                    player.snapTo(aim.x, aim.y - player.getEyeHeight(), aim.z - 2.0);
                    // The wall contains the point one block in front of the aim, halfway between
                    // the eye (aim.z - 2) and the target.
                    BlockPos wall = BlockPos.containing(aim.x, aim.y, aim.z - 1.0);
                    helper.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
                    try {
                        require(helper, !WuhouObservationService.aimsAtRevealedSeam(player, target),
                                "An opaque wall must block stroke selection");
                        attackPacket(player, target);
                        require(helper, target.isAlive(), "A forged attack packet must not execute through a wall");
                    } finally {
                        // Removing the wall in a finally means the shared legal attack at the end
                        // runs with a clear line, even after these checks.
                        helper.getLevel().setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
                    }
                } else if (scenario.equals("canceled")) {
                    // Cancels only this player's attacks on this target, so attacks in other tests
                    // still pass through while the listener is registered.
                    Consumer<AttackEntityEvent> protection = event -> {
                        if (event.getEntity() == player && event.getTarget() == target) {
                            event.setCanceled(true);
                        }
                    };
                    NeoForge.EVENT_BUS.addListener(
                            EventPriority.NORMAL,
                            AttackEntityEvent.class,
                            protection
                    );
                    try {
                        float beforeAttack = target.getHealth();
                        attackPacket(player, target);
                        // Health is compared too, not just survival, so damage that lands despite
                        // the cancellation also fails the test.
                        require(helper, target.isAlive() && target.getHealth() == beforeAttack,
                                "An attack canceled by another handler must leave its target's current health unchanged");
                    } finally {
                        // The same consumer object is unregistered, so the legal attack that
                        // follows is not canceled.
                        NeoForge.EVENT_BUS.unregister(protection);
                    }
                } else if (scenario.equals("expired")) {
                    // Yaw 180 faces -z, away from the target, for 101 observation ticks (0 through
                    // 100). Yaw is then restored to face the seam again for the attack.
                    player.setYRot(180.0F);
                    for (int tick = 0; tick <= 100; tick++) {
                        WuhouObservationService.onPlayerTick(new PlayerTickEvent.Post(player));
                    }
                    player.setYRot(0.0F);
                    attackPacket(player, target);
                    require(helper, target.isAlive(), "Expired preparation must not authorize an extended-line execution");
                    // Returns early to skip the shared legal attack, since this scenario must end
                    // with the target alive; the finally still clears state.
                    helper.succeed();
                    return;
                }

                // Reached by "extended" directly, by "boundaries" back at two blocks with the wall
                // removed, and by "canceled" after the listener is gone; each must kill here.
                attackPacket(player, target);
                require(helper, !target.isAlive(),
                        "A legal extended-line attack must execute through the normal packet path");
                helper.succeed();
            } finally {
                WuhouObservationService.clear(player);
                target.discard();
                GameTestPlayers.remove(helper, player);
            }
        });
    }

    /**
     * Goes through the connection's packet handler, the path a real client attack takes, rather
     * than posting the event directly as verifyWuhouLineAim does.
     */
    private static void attackPacket(ServerPlayer player, LivingEntity target) {
        player.connection.handleAttack(new ServerboundAttackPacket(target.getId()));
    }

    /**
     * helper.fail throws, so a false condition ends the current body at once and surrounding
     * finally blocks do the cleanup.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    /**
     * Gives every test its own environment, registered under <name>/environment as an AllOf with
     * no members. The test uses the default-namespace "empty" structure and a 200-tick limit,
     * which covers the 60-tick grace test and the 10-tick delays.
     */
    private static void register(
            RegisterGameTestsEvent event,
            String name,
            Consumer<GameTestHelper> test
    ) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id(name + "/environment"), new TestEnvironmentDefinition.AllOf());
        TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                200,
                0,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                1
        );
        // run calls the consumer directly, so the TEST_FUNCTION key built from the same id only
        // names the test. typeDescription sets the label shown for these instances.
        event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data) {
            @Override
            public void run(GameTestHelper helper) {
                test.accept(helper);
            }

            @Override
            protected MutableComponent typeDescription() {
                return Component.literal("ETG Creative Artifact Runtime Test");
            }
        });
    }

    /**
     * Names must be valid identifier paths. For example, "kala_kills_at_impact_and_spares_players"
     * becomes etg_engineering:creative_artifacts/kala_kills_at_impact_and_spares_players, and its
     * environment adds "/environment".
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("etg_engineering", "creative_artifacts/" + name);
    }
}
