/*
 * Adds on-demand creation of parallel-dimension levels to MinecraftServer, exposed through
 * LimitedParallelLevelFactory. It also routes the level stem of each ServerLevel built in
 * createLevels through LimitedParallelWorlds.mirrorStem. The factory method rebuilds one parallel
 * level from its registered stem, using the shadowed executor and storage access. The redirect
 * replaces only the stem argument of each constructor call in createLevels.
 */
package com.weldatra.engineering.mixin;

import com.weldatra.engineering.world.LimitedParallelLevelFactory;
import com.weldatra.engineering.world.LimitedParallelWorlds;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Creates parallel levels on demand and passes every level stem through LimitedParallelWorlds.mirrorStem.
 */
@Mixin(MinecraftServer.class)
public abstract class LimitedParallelSpaceWorldTypeMixin implements LimitedParallelLevelFactory {
    /**
     * Shadowed so that levels created on demand share the executor and save storage the server
     * passes to its own levels.
     */
    @Shadow @Final private Executor executor;
    @Shadow @Final protected LevelStorageSource.LevelStorageAccess storageSource;

    @Override
    public ServerLevel etg$createParallelLevel(ResourceKey<Level> dimension) {
        // Non-parallel dimensions are rejected with IllegalArgumentException before any registry
        // lookup.
        if (!LimitedParallelWorlds.isParallel(dimension)) {
            throw new IllegalArgumentException("Refusing to recreate a non-parallel dimension: " + dimension);
        }
        MinecraftServer server = (MinecraftServer) (Object) this;
        var lookup = server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
        // The stem is looked up under the dimension's identifier, and getValueOrThrow throws if
        // none is registered.
        LevelStem stem = lookup.getValueOrThrow(ResourceKey.create(Registries.LEVEL_STEM, dimension.identifier()));
        return new ServerLevel(server, executor, storageSource,
                new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData()), dimension,
                LimitedParallelWorlds.mirrorStem(server, dimension, stem), server.getWorldData().isDebugWorld(),
                BiomeManager.obfuscateSeed(server.getWorldGenSettings().options().seed()), List.of(), false);
    }

    /**
     * require = 2 makes applying the mixin fail unless at least two ServerLevel constructions in
     * createLevels are redirected.
     */
    @Redirect(method = "createLevels",
            at = @At(value = "NEW", target = "net.minecraft.server.level.ServerLevel"),
            require = 2)
    private ServerLevel etg$createLevelWithSaveGenerator(MinecraftServer server, Executor executor,
                                                         LevelStorageSource.LevelStorageAccess storageSource,
                                                         ServerLevelData levelData, ResourceKey<Level> dimension,
                                                         LevelStem requestedStem, boolean isDebug, long biomeZoomSeed,
                                                         List<CustomSpawner> customSpawners, boolean tickTime) {
        // Only the stem changes; every other argument from the original call is passed through as
        // given.
        LevelStem stem = LimitedParallelWorlds.mirrorStem(server, dimension, requestedStem);
        return new ServerLevel(server, executor, storageSource, levelData, dimension, stem,
                isDebug, biomeZoomSeed, customSpawners, tickTime);
    }
}
