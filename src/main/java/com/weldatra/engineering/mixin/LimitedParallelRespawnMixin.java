package com.weldatra.engineering.mixin;

import com.weldatra.engineering.world.LimitedParallelRespawn;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes respawn configuration through LimitedParallelRespawn for players in limited parallel worlds.
 */
@Mixin(ServerPlayer.class)
public abstract class LimitedParallelRespawnMixin {
    /** Set while copyRespawnPosition runs so copied spawns bypass the override. */
    @Unique private boolean etg$copyingOriginalSpawn;

    @Inject(method = "copyRespawnPosition", at = @At("HEAD"))
    private void etg$beginOriginalSpawnCopy(ServerPlayer original, CallbackInfo callback) {
        // While this flag is set, setRespawnPosition writes the vanilla field, so copied spawns
        // skip the override.
        etg$copyingOriginalSpawn = true;
    }

    /**
     * Clearing the flag at RETURN lets later setRespawnPosition calls reach the override again.
     */
    @Inject(method = "copyRespawnPosition", at = @At("RETURN"))
    private void etg$finishOriginalSpawnCopy(ServerPlayer original, CallbackInfo callback) {
        etg$copyingOriginalSpawn = false;
    }

    /** Supplies the parallel-world respawn override, if any. */
    @Inject(method = "getRespawnConfig", at = @At("HEAD"), cancellable = true)
    private void etg$parallelSpawn(CallbackInfoReturnable<ServerPlayer.RespawnConfig> callback) {
        // A null override leaves the vanilla respawn config in place.
        ServerPlayer.RespawnConfig override = LimitedParallelRespawn.getOverride((ServerPlayer) (Object) this);
        if (override != null) {
            callback.setReturnValue(override);
        }
    }

    /** Skips the vanilla respawn field when the override takes the new respawn position. */
    @Inject(method = "setRespawnPosition", at = @At("HEAD"), cancellable = true)
    private void etg$storeParallelSpawn(ServerPlayer.@Nullable RespawnConfig config, boolean showMessage,
                                        CallbackInfo callback) {
        // Cancels only when setOverride reports that it took the position; otherwise the vanilla
        // field is also written.
        if (!etg$copyingOriginalSpawn && LimitedParallelRespawn.setOverride((ServerPlayer) (Object) this, config, showMessage)) {
            callback.cancel();
        }
    }

    /** Lets LimitedParallelRespawn constrain the respawn destination that vanilla chose. */
    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("RETURN"), cancellable = true)
    private void etg$keepRespawnInSession(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition post,
                                          CallbackInfoReturnable<TeleportTransition> callback) {
        // Not reached when the HEAD injection below supplies an expired-visit destination, because
        // that returns early.
        callback.setReturnValue(LimitedParallelRespawn.constrainDestination((ServerPlayer) (Object) this, callback.getReturnValue()));
    }

    /** Uses the expired-visit return destination, when there is one, instead of the vanilla respawn search. */
    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("HEAD"), cancellable = true)
    private void etg$expiredVisitRespawnsOutside(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition post,
                                                 CallbackInfoReturnable<TeleportTransition> callback) {
        // A null result falls through to the vanilla respawn search.
        TeleportTransition destination = LimitedParallelRespawn.expiredReturn((ServerPlayer) (Object) this, post);
        if (destination != null) {
            callback.setReturnValue(destination);
        }
    }
}
