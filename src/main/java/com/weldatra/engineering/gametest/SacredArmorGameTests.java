/*
 * Game tests that check a four-piece custom armor set against Protection IV netherite armor and
 * against its per-piece abilities. Each test builds stacks or survival players, drives them with
 * direct calls such as hurtServer, knockback and the player-tick handler, and reports the first
 * broken expectation through require. SLOTS fixes the order head, chest, legs, feet, which
 * sacredItems, vanillaItems and the mask bits in equip all share, so index i means the same slot
 * everywhere. Players are removed in finally blocks so a failed check still cleans up the level.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.event.CreativeArtifactEvents;
import com.weldatra.engineering.registry.ModItems;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

final class SacredArmorGameTests {
    /**
     * Mask bits follow this order: 0b0001 is the helmet, 0b0010 the chestplate, 0b0100 the
     * leggings, 0b1000 the boots and 0b1111 the full set.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    /**
     * Static-only holder, never instantiated.
     */
    private SacredArmorGameTests() {
    }

    /**
     * Compares each sacred piece with the netherite piece at the same index for durability, slot
     * and built-in Protection IV, then checks tag membership, then checks that a stack saved under
     * the legacy ID loads as the chestplate.
     */
    static void partsAndLegacyChestplate(GameTestHelper helper) {
        // getOrThrow ends the test with an exception if the level's registry lacks Protection.
        Holder.Reference<Enchantment> protection = helper.getLevel()
                .registryAccess()
                .getOrThrow(Enchantments.PROTECTION);

        Item[] sacred = sacredItems();
        Item[] vanilla = vanillaItems();
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack piece = new ItemStack(sacred[i]);
            require(helper,
                    piece.getMaxDamage() == new ItemStack(vanilla[i]).getMaxDamage(),
                    "Durability must match the netherite slot " + SLOTS[i]);
            require(helper,
                    piece.get(DataComponents.EQUIPPABLE).slot() == SLOTS[i],
                    "Equipment slot must match " + SLOTS[i]);
            // Falling back to EMPTY makes a piece without an enchantment component report level 0
            // and fail the check below instead of throwing.
            ItemEnchantments enchantments = piece.getOrDefault(
                    DataComponents.ENCHANTMENTS,
                    ItemEnchantments.EMPTY);
            // Nothing enchants the stack here, so the level must come from the item's default
            // components.
            require(helper,
                    enchantments.getLevel(protection) == 4,
                    "A newly created sacred piece must have actual Protection IV");
        }

        // Indices 0 to 3 are head, chest, legs, feet, as in SLOTS.
        require(helper,
                new ItemStack(sacred[0]).is(ItemTags.HEAD_ARMOR)
                        && new ItemStack(sacred[1]).is(ItemTags.CHEST_ARMOR)
                        && new ItemStack(sacred[2]).is(ItemTags.LEG_ARMOR)
                        && new ItemStack(sacred[3]).is(ItemTags.FOOT_ARMOR),
                "All pieces must participate in vanilla armor tags");

        // A minimal saved stack with only id and count; parsing with registry-aware NBT ops
        // resolves the id against the live item registry, and getOrThrow turns a parse error into
        // a test failure.
        CompoundTag saved = new CompoundTag();
        saved.putString("id", "etg_engineering:unburnt_garment");
        saved.putInt("count", 1);
        ItemStack loaded = ItemStack.CODEC.parse(
                helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE),
                saved).getOrThrow();
        require(helper,
                loaded.is(ModItems.SACRED_CHESTPLATE.get()),
                "Saved garments must remain the chestplate without another registry entry");
        // Checks the chestplate's own registry key, so the legacy name must be its real
        // registration rather than an alias.
        require(helper,
                BuiltInRegistries.ITEM.getKey(sacred[1]).toString()
                        .equals("etg_engineering:unburnt_garment"),
                "Legacy item ID must remain stable");

        helper.succeed();
    }

    /**
     * Two players take identical hits, one in sacred armor and one in Protection IV netherite, for
     * all 16 loadouts times 8 damage kinds, giving 128 cases.
     */
    static void matchesProtectedNetherite(GameTestHelper helper) {
        ServerPlayer sacred = GameTestPlayers.createSurvival(helper);
        ServerPlayer vanilla = GameTestPlayers.createSurvival(helper);
        try {
            // setHealth clamps to max health, so raising the max to 1024 lets health start at 1000
            // and survive the 100-point heavy hit.
            sacred.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024.0D);
            vanilla.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024.0D);

            for (int mask = 0; mask < 16; mask++) {
                for (String source : new String[]{
                        "melee_small", "melee", "melee_heavy", "generic", "fall",
                        "magic", "sonic", "void"}) {
                    // Fresh stacks every case, so wear from the previous hit cannot carry over
                    // into the next comparison.
                    equip(helper, sacred, mask, false);
                    equip(helper, vanilla, mask, true);
                    sacred.setHealth(1000.0F);
                    vanilla.setHealth(1000.0F);
                    // Clearing the post-hit invulnerability window makes each hit land in full
                    // instead of being reduced or ignored.
                    vanilla.invulnerableTime = 0;
                    sacred.invulnerableTime = 0;

                    // melee_small deals 1, melee_heavy 100, and every other kind 10; for example
                    // mask 0 with "fall" applies 10 to two unarmored players, which must end
                    // equal.
                    float amount = switch (source) {
                        case "melee_small" -> 1.0F;
                        case "melee_heavy" -> 100.0F;
                        default -> 10.0F;
                    };
                    // Each player is its own attacker for the melee kinds, since damageSource
                    // passes the victim as the mob.
                    sacred.hurtServer(helper.getLevel(),
                            damageSource(sacred, source),
                            amount);
                    vanilla.hurtServer(helper.getLevel(),
                            damageSource(vanilla, source),
                            amount);

                    // The tolerance absorbs float rounding in the damage reduction.
                    require(helper,
                            Math.abs(sacred.getHealth() - vanilla.getHealth()) < 0.001F,
                            "Sacred armor must match Protection IV netherite: mask=" + mask
                                    + " source=" + source
                                    + " health=" + sacred.getHealth() + "/" + vanilla.getHealth());

                    require(helper,
                            sacred.getArmorValue() == vanilla.getArmorValue()
                                    && sacred.getAttributeValue(Attributes.ARMOR_TOUGHNESS)
                                    == vanilla.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                            "Armor and toughness must match every mixed loadout");
                    // Full netherite gives 3+8+6+3 = 20 armor and 4 x 3 = 12 toughness, so the
                    // full sacred set must reach the same totals.
                    if (mask == 0b1111) {
                        require(helper,
                                sacred.getArmorValue() == 20
                                        && sacred.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == 12.0D,
                                "A full set must actually apply all 20 armor and 12 toughness points");
                    }
                }
            }

            // With the enchantment component emptied, any remaining protection would have to come
            // from the item itself, which must yield 0.
            equip(helper, sacred, 0b1111, false);
            for (EquipmentSlot slot : SLOTS) {
                sacred.getItemBySlot(slot).set(
                        DataComponents.ENCHANTMENTS,
                        ItemEnchantments.EMPTY);
            }
            require(helper,
                    EnchantmentHelper.getDamageProtection(
                            helper.getLevel(),
                            sacred,
                            sacred.damageSources().generic()) == 0.0F,
                    "Disenchanted pieces must not retain a hidden Protection IV effect");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, sacred);
            GameTestPlayers.remove(helper, vanilla);
        }
    }

    /**
     * Knockback resistance from the chestplate is checked as an attribute and as actual motion.
     */
    static void chestplateStopsKnockback(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            // 0b0010 wears only the chestplate.
            equip(helper, player, 0b0010, false);
            require(helper,
                    player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) == 1.0D,
                    "The chestplate alone must grant 100% knockback resistance");

            // Zeroing motion first means the squared length measures only what knockback adds;
            // strength 1 along x must be scaled to nothing by full resistance.
            player.setDeltaMovement(Vec3.ZERO);
            player.knockback(1.0D, 1.0D, 0.0D);
            require(helper,
                    player.getDeltaMovement().lengthSqr() < 1.0E-8D,
                    "Vanilla knockback must leave the wearer stationary");

            // 1.0 is the attribute's upper bound, so the full set cannot exceed it.
            equip(helper, player, 0b1111, false);
            require(helper,
                    player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) == 1.0D,
                    "A complete set must remain at the vanilla resistance cap");

            // Mask 0 empties every slot; a squared speed above 0.01 means a speed above 0.1.
            equip(helper, player, 0, false);
            player.setDeltaMovement(Vec3.ZERO);
            player.knockback(1.0D, 1.0D, 0.0D);
            require(helper,
                    player.getDeltaMovement().lengthSqr() > 0.01D,
                    "Removing the chestplate must restore ordinary knockback");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * The player-tick handler is called directly with a constructed Post event instead of waiting
     * for a server tick.
     */
    static void helmetOwnsUtilityEffects(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            // Hotbar slot 0 holds a helmet, so carrying it without wearing it is tested.
            player.getInventory().setItem(
                    0,
                    new ItemStack(ModItems.SACRED_HELMET.get()));
            // 0b1110 wears chest, legs and feet but not the head.
            equip(helper, player, 0b1110, false);
            // tickCount is pinned before each direct handler call so the handler sees a known tick
            // value; it moves to 40 for the last call.
            player.tickCount = 20;
            CreativeArtifactEvents.onPlayerTick(new PlayerTickEvent.Post(player));
            require(helper,
                    !player.hasEffect(MobEffects.NIGHT_VISION)
                            && !player.hasEffect(MobEffects.WATER_BREATHING),
                    "Carried helmet and the other three pieces must not grant helmet effects");

            // 0b0001 wears only the helmet.
            equip(helper, player, 0b0001, false);
            player.tickCount = 20;
            CreativeArtifactEvents.onPlayerTick(new PlayerTickEvent.Post(player));
            require(helper,
                    player.hasEffect(MobEffects.NIGHT_VISION)
                            && player.hasEffect(MobEffects.WATER_BREATHING),
                    "Helmet alone must grant both native effects");

            // An unchanged duration after the next handler call means the effect was neither
            // refreshed nor removed once the helmet came off.
            equip(helper, player, 0, false);
            int remaining = player.getEffect(MobEffects.NIGHT_VISION).getDuration();
            player.tickCount = 40;
            CreativeArtifactEvents.onPlayerTick(new PlayerTickEvent.Post(player));
            require(helper,
                    player.getEffect(MobEffects.NIGHT_VISION).getDuration() == remaining,
                    "Removing the helmet must stop refreshes without deleting unrelated potion effects");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Fire immunity must come only from worn leggings and must also spare other armor from wear.
     */
    static void leggingsOwnFireImmunity(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            // Carried leggings in hotbar slot 0 must not count.
            player.getInventory().setItem(
                    0,
                    new ItemStack(ModItems.SACRED_LEGGINGS.get()));
            // 0b1011 wears head, chest and feet; a 4-point lava hit must lower health.
            equip(helper, player, 0b1011, false);
            player.hurtServer(helper.getLevel(), player.damageSources().lava(), 4.0F);
            require(helper,
                    player.getHealth() < player.getMaxHealth(),
                    "Chestplate, helmet, boots and carried leggings must not grant fire immunity");

            // 0b0100 wears only the leggings, and health is refilled so any later loss is visible.
            equip(helper, player, 0b0100, false);
            player.setHealth(player.getMaxHealth());
            for (DamageSource fire : new DamageSource[]{
                    player.damageSources().lava(),
                    player.damageSources().onFire(),
                    player.damageSources().inFire()}) {
                // Resetting invulnerability before each source makes each one a real hit rather
                // than one absorbed by the previous hit's cooldown.
                player.invulnerableTime = 0;
                player.hurtServer(helper.getLevel(), fire, 10.0F);
                require(helper,
                        player.getHealth() == player.getMaxHealth(),
                        "Leggings alone must block every fire source");
            }

            // One handler call must clear 100 burning ticks.
            player.setRemainingFireTicks(100);
            CreativeArtifactEvents.onPlayerTick(new PlayerTickEvent.Post(player));
            require(helper,
                    !player.isOnFire(),
                    "Leggings must extinguish the wearer");

            // Swapping a diamond chestplate in while leggings stay worn; the tick picks up the
            // change, and the lava hit must leave its durability untouched, so immunity has to
            // stop the hit before armor wear.
            ItemStack ordinaryChestplate = new ItemStack(Items.DIAMOND_CHESTPLATE);
            player.setItemSlot(EquipmentSlot.CHEST, ordinaryChestplate);
            player.doTick();
            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().lava(), 10.0F);
            require(helper,
                    ordinaryChestplate.getDamageValue() == 0,
                    "Fire immunity must also prevent durability damage to mixed ordinary armor");

            // Health is still at max from the fire checks, so even a 2-point lava hit shows as a
            // loss.
            equip(helper, player, 0, false);
            player.invulnerableTime = 0;
            player.hurtServer(helper.getLevel(), player.damageSources().lava(), 2.0F);
            require(helper,
                    player.getHealth() < player.getMaxHealth(),
                    "Taking off leggings must remove fire immunity");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    // Bit i of the mask equips the piece for SLOTS[i]; vanilla pieces get Protection IV.
    static void equip(GameTestHelper helper, ServerPlayer player, int mask, boolean vanilla) {
        // Without a Protection IV enchantment on the vanilla pieces, the comparison tests would
        // compare against plain netherite.
        Item[] pieces = vanilla ? vanillaItems() : sacredItems();
        for (int i = 0; i < SLOTS.length; i++) {
            // A cleared bit writes an empty stack, so each call replaces all four slots rather
            // than adding to the current loadout.
            ItemStack piece = (mask & (1 << i)) == 0
                    ? ItemStack.EMPTY
                    : new ItemStack(pieces[i]);
            if (vanilla && !piece.isEmpty()) {
                piece.enchant(helper.getLevel()
                        .registryAccess()
                        .getOrThrow(Enchantments.PROTECTION), 4);
            }
            player.setItemSlot(SLOTS[i], piece);
        }
        // Gravity is switched off so ticks add no downward motion, and one tick processes the new
        // equipment before attributes are read.
        player.setNoGravity(true);
        player.doTick();
    }

    /**
     * The three melee labels share one mob-attack source and differ only in amount; "generic" and
     * any unknown label fall through to the generic source.
     */
    private static DamageSource damageSource(ServerPlayer player, String kind) {
        return switch (kind) {
            case "melee_small", "melee", "melee_heavy" -> player.damageSources().mobAttack(player);
            case "fall" -> player.damageSources().fall();
            case "magic" -> player.damageSources().magic();
            case "sonic" -> player.damageSources().sonicBoom(player);
            case "void" -> player.damageSources().fellOutOfWorld();
            default -> player.damageSources().generic();
        };
    }

    /**
     * Returns a fresh array in SLOTS order on each call.
     */
    private static Item[] sacredItems() {
        return new Item[]{
                ModItems.SACRED_HELMET.get(),
                ModItems.SACRED_CHESTPLATE.get(),
                ModItems.SACRED_LEGGINGS.get(),
                ModItems.SACRED_BOOTS.get()
        };
    }

    /**
     * Netherite counterparts in the same SLOTS order, index for index.
     */
    private static Item[] vanillaItems() {
        return new Item[]{
                Items.NETHERITE_HELMET,
                Items.NETHERITE_CHESTPLATE,
                Items.NETHERITE_LEGGINGS,
                Items.NETHERITE_BOOTS
        };
    }

    /**
     * helper.fail throws, so the first failed check ends the test and later checks do not run.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
