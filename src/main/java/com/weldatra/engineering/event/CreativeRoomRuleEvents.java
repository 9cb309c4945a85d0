/*
 * Enforces per-room rules for growth and mob spawning inside the void rooms dimension. Every
 * handler asks featureAt for the position's CreativeRoomFeature and does nothing when it is null,
 * which happens outside that dimension or on a level that isn't a server level. Growth events are
 * blocked when the feature disallows growth. Spawning is filtered at each stage: the potential
 * spawn list, the placement and position checks, spawn finalisation and, for any spawn reason, the
 * entity joining the level. Only creature and monster categories can ever be allowed inside a
 * room.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.world.CreativeDoorSavedData;
import com.weldatra.engineering.world.CreativeRoomFeature;
import com.weldatra.engineering.world.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

public final class CreativeRoomRuleEvents {
    private CreativeRoomRuleEvents() {
    }

    /**
     * The three growth handlers use the same rule, each with its own event's way of saying no:
     * crop ticks, sapling and feature growth, and bonemeal.
     */
    public static void onCropGrowPre(CropGrowEvent.Pre event) {
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getPos());
        if (feature != null && !feature.allowsGrowth()) {
            event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
        }
    }

    public static void onBlockGrowFeature(BlockGrowFeatureEvent event) {
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getPos());
        if (feature != null && !feature.allowsGrowth()) {
            event.setCanceled(true);
        }
    }

    public static void onBonemeal(BonemealEvent event) {
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getPos());
        if (feature != null && !feature.allowsGrowth()) {
            event.setSuccessful(false);
        }
    }

    public static void onPotentialSpawns(LevelEvent.PotentialSpawns event) {
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getPos());
        if (feature == null) {
            return;
        }
        // Allowed categories have the fixed lists below added to whatever the level already
        // offers. Every other case is cancelled, for example the creature category in a
        // monsters-only room, and every other category such as ambient or water mobs.
        if (feature.allowsCreatures() && event.getMobCategory() == MobCategory.CREATURE) {
            addCreatureSpawns(event);
        } else if (feature.allowsMonsters() && event.getMobCategory() == MobCategory.MONSTER) {
            addMonsterSpawns(event);
        } else {
            event.setCanceled(true);
        }
    }

    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        // Only natural and chunk-generation spawns are filtered here, so spawners, eggs and
        // commands pass these stages. Creature and monster entities from those sources are still
        // checked in onEntityJoinLevel.
        if (!isNaturalSpawn(event.getSpawnType())) {
            return;
        }
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getPos());
        if (feature == null) {
            return;
        }
        boolean allowed = allowsEntity(feature, event.getEntityType().getCategory());
        if (!allowed) {
            // FAIL blocks disallowed mobs. Allowed creatures get SUCCEED, which overrides the
            // default placement rules. Allowed monsters get DEFAULT, which leaves them to the
            // normal checks.
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        } else if (feature.allowsCreatures()
                && event.getEntityType().getCategory() == MobCategory.CREATURE) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.SUCCEED);
        } else {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT);
        }
    }

    public static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        if (!isNaturalSpawn(event.getSpawnType())) {
            return;
        }
        // Unlike the placement check, the position comes from the entity being spawned.
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getEntity().blockPosition());
        if (feature == null) {
            return;
        }
        boolean allowed = allowsEntity(feature, event.getEntity().getType().getCategory());
        if (!allowed) {
            // Same three-way choice as onSpawnPlacementCheck, applied to the entity's own type.
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        } else if (feature.allowsCreatures()
                && event.getEntity().getType().getCategory() == MobCategory.CREATURE) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.SUCCEED);
        } else {
            event.setResult(MobSpawnEvent.PositionCheck.Result.DEFAULT);
        }
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!isNaturalSpawn(event.getSpawnType())) {
            return;
        }
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getEntity().blockPosition());
        // A last natural-spawn check before the mob is finished, for spawns that reached here
        // without going through the earlier checks.
        if (feature != null && !allowsEntity(feature, event.getEntity().getType().getCategory())) {
            event.setSpawnCancelled(true);
        }
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        MobCategory category = event.getEntity().getType().getCategory();
        // Other categories pass here, so items, projectiles, players and ambient mobs can still
        // enter a room.
        if (category != MobCategory.CREATURE && category != MobCategory.MONSTER) {
            return;
        }
        CreativeRoomFeature feature = featureAt(event.getLevel(), event.getEntity().blockPosition());
        // This applies whatever the spawn reason, so a creature or monster whose category the room
        // disallows cannot join the level there at all.
        if (feature != null && !allowsEntity(feature, category)) {
            event.setCanceled(true);
        }
    }

    /**
     * Weights are relative within the spawn list; among these four, sheep get 12 of 42.
     */
    private static void addCreatureSpawns(LevelEvent.PotentialSpawns event) {
        addSpawn(event, EntityType.SHEEP, 12, 2, 4);
        addSpawn(event, EntityType.COW, 10, 2, 4);
        addSpawn(event, EntityType.CHICKEN, 10, 2, 4);
        addSpawn(event, EntityType.PIG, 10, 2, 4);
    }

    private static void addMonsterSpawns(LevelEvent.PotentialSpawns event) {
        // Zombies take 18 of the 54 weight added here, and each monster spawns in groups of 1 to
        // 4.
        addSpawn(event, EntityType.ZOMBIE, 18, 1, 4);
        addSpawn(event, EntityType.SKELETON, 14, 1, 4);
        addSpawn(event, EntityType.SPIDER, 12, 1, 4);
        addSpawn(event, EntityType.CREEPER, 10, 1, 4);
    }

    private static void addSpawn(LevelEvent.PotentialSpawns event, EntityType<?> type,
            int weight, int min, int max) {
        // SpawnerData carries the group size from min to max, and the Weighted wrapper supplies
        // the selection weight.
        event.addSpawnerData(new Weighted<>(
                new MobSpawnSettings.SpawnerData((EntityType<?>) type, min, max), weight));
    }

    private static boolean isNaturalSpawn(EntitySpawnReason reason) {
        return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
    }

    private static boolean allowsEntity(CreativeRoomFeature feature, MobCategory category) {
        if (category == MobCategory.MONSTER) {
            return feature.allowsMonsters();
        }
        if (category == MobCategory.CREATURE) {
            return feature.allowsCreatures();
        }
        // Any category other than monster or creature is always refused.
        return false;
    }

    /**
     * Returns null outside the void rooms dimension, so callers leave vanilla behaviour alone.
     * Positions inside the dimension but in no recorded room get CreativeRoomFeature.NONE, so the
     * dimension's rules still apply between rooms.
     */
    public static CreativeRoomFeature featureAt(LevelAccessor level, BlockPos pos) {
        ServerLevel serverLevel = serverLevel(level);
        if (serverLevel != null && serverLevel.dimension().equals(ModDimensions.VOID_ROOMS)) {
            CreativeDoorSavedData data = CreativeDoorSavedData.get(serverLevel.getServer());
            return data.roomContaining(pos).map(CreativeDoorSavedData.RoomRecord::feature)
                    .orElse(CreativeRoomFeature.NONE);
        }
        return null;
    }

    private static ServerLevel serverLevel(LevelAccessor level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel;
        }
        // Covers accessors used during world generation that are not a ServerLevel themselves but
        // can supply the one they belong to.
        if (level instanceof ServerLevelAccessor serverLevelAccessor) {
            return serverLevelAccessor.getLevel();
        }
        return null;
    }
}
