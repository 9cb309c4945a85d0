/*
 * Runs at the end of PlayerList.loadPlayerData. Any loaded player tag passes through
 * LimitedParallelRespawn.recoverLoadedPlayer together with the player's UUID, and the tag it
 * returns replaces the loaded one.
 */
package com.weldatra.engineering.mixin;

import com.weldatra.engineering.world.LimitedParallelRespawn;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Recovers time-limited parallel visitors when their saved player data is loaded. */
@Mixin(PlayerList.class)
public abstract class LimitedParallelLoginMixin {
    @Shadow @Final private MinecraftServer server;

    @Inject(method = "loadPlayerData", at = @At("RETURN"), cancellable = true)
    private void etg$recoverExpiredVisitorBeforeSpawn(
            NameAndId profile,
            CallbackInfoReturnable<Optional<CompoundTag>> callback
    ) {
        // With no overworld level available, the loaded data is returned unchanged.
        if (server.overworld() == null) {
            return;
        }
        // An empty Optional stays empty, so recoverLoadedPlayer runs only when saved data exists.
        callback.setReturnValue(callback.getReturnValue().map(saved ->
                LimitedParallelRespawn.recoverLoadedPlayer(server, profile.id(), saved)));
    }
}
