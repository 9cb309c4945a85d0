/*
 * Turns two optional claim-protection mods, reached only through reflection so neither has to be
 * installed, into ReasonedContextRule functions that deny a projected block placement inside a
 * claim the actor may not edit. Each entry point first builds an AccessRequest, which filters out
 * contexts that need no check, and a null request means allow. Each adapter resolves its
 * reflective handles lazily, once, into static fields, and switches itself off for good after the
 * first failing call, after which it always allows. An actor in another dimension is replaced by a
 * fake player in the target level before the claim API is asked.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.EtgEngineering;
import com.weldatra.engineering.projection.ProjectionProtection.AccessResult;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jspecify.annotations.Nullable;

final class ProjectionProtectionClaimAdapters {
    /**
     * A fixed face is passed to the block-interaction check because the request carries no clicked
     * face.
     */
    private static final Direction DEFAULT_FACE = Direction.UP;

    private ProjectionProtectionClaimAdapters() {
    }

    static AccessResult openPartiesAndClaims(
            ServerLevel level,
            BlockPos pos,
            ProjectionProtection.Context context
    ) {
        // A null request means the context does not qualify (see AccessRequest.of), so the adapter
        // is skipped and the placement allowed.
        AccessRequest request = AccessRequest.of(level, pos, context, AdapterKind.OPEN_PARTIES_AND_CLAIMS);
        if (request == null) {
            return AccessResult.allow();
        }

        return OpenPartiesAndClaimsAdapter.evaluate(request);
    }

    static AccessResult ftbChunks(
            ServerLevel level,
            BlockPos pos,
            ProjectionProtection.Context context
    ) {
        // Same filtering as above; for this adapter it also requires the EXECUTE phase.
        AccessRequest request = AccessRequest.of(level, pos, context, AdapterKind.FTB_CHUNKS);
        if (request == null) {
            return AccessResult.allow();
        }

        return FtbChunksAdapter.evaluate(request);
    }

    /**
     * Only modify actions with a resolved online player and a task are checked; captures,
     * anonymous actors and modifies without a task always pass. For example, MODIFY with a player
     * and a task in CHECK runs OPEN_PARTIES_AND_CLAIMS but not FTB_CHUNKS, and the same context in
     * EXECUTE runs both.
     */
    static boolean shouldRunAdapter(
            AdapterKind kind,
            ProjectionProtection.Action action,
            ProjectionProtection.EvaluationPhase phase,
            boolean actorResolved,
            boolean taskPresent
    ) {
        if (action != ProjectionProtection.Action.MODIFY || !actorResolved || !taskPresent) {
            return false;
        }

        // FTB Chunks is only consulted when the placement is actually executed.
        return kind != AdapterKind.FTB_CHUNKS || phase == ProjectionProtection.EvaluationPhase.EXECUTE;
    }

    enum AdapterKind {
        OPEN_PARTIES_AND_CLAIMS,
        FTB_CHUNKS
    }

    /**
     * Everything an adapter needs for one placement: the actor is non-null, and replacesBlock is
     * true when a non-air block would be overwritten.
     */
    private record AccessRequest(
            ServerLevel level,
            BlockPos pos,
            ServerPlayer actor,
            BlockState currentState,
            BlockState placementState,
            boolean replacesBlock
    ) {
        private static @Nullable AccessRequest of(
                ServerLevel level,
                BlockPos pos,
                ProjectionProtection.Context context,
                AdapterKind kind
        ) {
            ServerPlayer actor = context.actorPlayer();
            ProjectionTask task = context.task();
            // Once this check passes, actor and task are both non-null, which the dereference of
            // task below relies on.
            if (!shouldRunAdapter(
                    kind,
                    context.action(),
                    context.phase(),
                    actor != null,
                    task != null
            )) {
                return null;
            }

            BlockState placementState = task.placementState();
            // A null or air placement state is not checked, so the request is dropped.
            if (placementState == null || placementState.isAir()) {
                return null;
            }

            BlockState currentState = level.getBlockState(pos);
            // If the target already holds exactly this state nothing would change, so no claim
            // check is made.
            if (currentState.equals(placementState)) {
                return null;
            }

            // The position is copied to an immutable one so later changes to a mutable BlockPos
            // passed in do not affect the request.
            return new AccessRequest(
                    level,
                    pos.immutable(),
                    actor,
                    currentState,
                    placementState,
                    !currentState.isAir()
            );
        }
    }

    // Claim mods check the player's own level, so use a fake player when the actor is in another dimension.
    private static ServerPlayer actorInTargetLevel(AccessRequest request) {
        // Levels are compared by identity; the fake player shares only the actor's game profile,
        // which is why the held item is read from request.actor rather than from this player.
        return request.actor.level() == request.level
                ? request.actor
                : (ServerPlayer) (Object) FakePlayerFactory.get(request.level, request.actor.getGameProfile());
    }

    private static final class OpenPartiesAndClaimsAdapter {
        /**
         * handles is loaded at most once, and initialized records that loading was tried so a
         * missing mod (null handles) is not looked up again on every call; failed is set after the
         * first API failure and never cleared.
         */
        private static @Nullable Handles handles;
        private static boolean initialized;
        private static boolean failed;

        static AccessResult evaluate(AccessRequest request) {
            Handles adapterHandles = handles();
            if (adapterHandles == null || failed) {
                return AccessResult.allow();
            }

            try {
                // getApi is static, hence the null receiver; a null API or chunk-protection object
                // leads to allow.
                Object api = adapterHandles.getApi.invoke(null, request.level.getServer());
                if (api == null) {
                    return AccessResult.allow();
                }

                Object protection = adapterHandles.getChunkProtection.invoke(api);
                if (protection == null) {
                    return AccessResult.allow();
                }

                ServerPlayer actorInTargetLevel = actorInTargetLevel(request);
                // Replacing an existing block is checked first as a block interaction, then every
                // placement is checked as placing a block; either denial yields claim_denied. Only
                // Boolean.TRUE counts as denied, so a null or non-boolean reply allows.
                if (request.replacesBlock && adapterHandles.blockInteractionDenied(protection, request, actorInTargetLevel)) {
                    return AccessResult.denyClaim();
                }

                if (adapterHandles.placeDenied(protection, request, actorInTargetLevel)) {
                    return AccessResult.denyClaim();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                // Any reflective, runtime or linkage failure disables this adapter for the rest of
                // the process, and this call falls through to allow.
                failed = true;
                EtgEngineering.LOGGER.warn(
                        "Disabled Open Parties and Claims projection protection adapter after API failure",
                        exception
                );
            }
            return AccessResult.allow();
        }

        /**
         * Synchronized so that concurrent first calls run Handles.load only once.
         */
        private static synchronized @Nullable Handles handles() {
            if (!initialized) {
                initialized = true;
                handles = Handles.load();
            }
            return handles;
        }

        /**
         * Only one onBlockInteraction handle is used per call: the one with three trailing boolean
         * flags if it was found, otherwise the one with two.
         */
        private record Handles(
                Method getApi,
                Method getChunkProtection,
                @Nullable Method onBlockInteraction,
                @Nullable Method onBlockInteractionLegacy,
                Method onEntityPlaceBlock
        ) {
            /**
             * Returns null, which leaves the adapter off for good, when a class or a required
             * method is missing or neither onBlockInteraction signature exists.
             */
            private static @Nullable Handles load() {
                try {
                    Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
                    Class<?> protectionClass = Class.forName("xaero.pac.common.server.claims.protection.api.IChunkProtectionAPI");
                    Method getApi = apiClass.getMethod("get", MinecraftServer.class);
                    Method getChunkProtection = apiClass.getMethod("getChunkProtection");
                    // The two signatures differ only in the number of trailing boolean parameters;
                    // methodOrNull lets either one be absent.
                    Method onBlockInteraction = methodOrNull(
                            protectionClass,
                            "onBlockInteraction",
                            Entity.class,
                            InteractionHand.class,
                            ItemStack.class,
                            ServerLevel.class,
                            BlockPos.class,
                            Direction.class,
                            boolean.class,
                            boolean.class,
                            boolean.class
                    );
                    Method onBlockInteractionLegacy = methodOrNull(
                            protectionClass,
                            "onBlockInteraction",
                            Entity.class,
                            InteractionHand.class,
                            ItemStack.class,
                            ServerLevel.class,
                            BlockPos.class,
                            Direction.class,
                            boolean.class,
                            boolean.class
                    );
                    // Looked up with getMethod directly, so if it is absent the exception makes
                    // load return null.
                    Method onEntityPlaceBlock = protectionClass.getMethod(
                            "onEntityPlaceBlock",
                            Entity.class,
                            ServerLevel.class,
                            BlockPos.class
                    );
                    if (onBlockInteraction == null && onBlockInteractionLegacy == null) {
                        return null;
                    }
                    return new Handles(
                            getApi,
                            getChunkProtection,
                            onBlockInteraction,
                            onBlockInteractionLegacy,
                            onEntityPlaceBlock
                    );
                } catch (ReflectiveOperationException | LinkageError exception) {
                    return null;
                }
            }

            /**
             * Calls the handle that was found, passing the main hand and the real actor's
             * main-hand item; load makes sure at least one handle is non-null, so the legacy
             * branch is reached only when the legacy handle exists.
             */
            private boolean blockInteractionDenied(Object protection, AccessRequest request, ServerPlayer actorInTargetLevel)
                    throws ReflectiveOperationException {
                if (onBlockInteraction != null) {
                    return Boolean.TRUE.equals(onBlockInteraction.invoke(
                            protection,
                            actorInTargetLevel,
                            InteractionHand.MAIN_HAND,
                            request.actor.getMainHandItem(),
                            request.level,
                            request.pos,
                            DEFAULT_FACE,
                            true,
                            false,
                            true
                    ));
                }

                return Boolean.TRUE.equals(onBlockInteractionLegacy.invoke(
                        protection,
                        actorInTargetLevel,
                        InteractionHand.MAIN_HAND,
                        request.actor.getMainHandItem(),
                        request.level,
                        request.pos,
                        DEFAULT_FACE,
                        true,
                        false
                ));
            }

            /**
             * Asks whether the actor may place a block at the position; as above, only
             * Boolean.TRUE counts as a denial.
             */
            private boolean placeDenied(Object protection, AccessRequest request, ServerPlayer actorInTargetLevel)
                    throws ReflectiveOperationException {
                return Boolean.TRUE.equals(onEntityPlaceBlock.invoke(
                        protection,
                        actorInTargetLevel,
                        request.level,
                        request.pos
                ));
            }
        }
    }

    /**
     * Follows the same lazy-load and fail-once pattern as OpenPartiesAndClaimsAdapter, but makes a
     * single claim-manager check using the EDIT_BLOCK protection value.
     */
    private static final class FtbChunksAdapter {
        private static @Nullable Handles handles;
        private static boolean initialized;
        private static boolean failed;

        static AccessResult evaluate(AccessRequest request) {
            Handles adapterHandles = handles();
            if (adapterHandles == null || failed) {
                return AccessResult.allow();
            }

            try {
                // api() is static; the manager must report itself loaded before getManager is
                // used, otherwise the placement is allowed.
                Object api = adapterHandles.api.invoke(null);
                if (api == null || !Boolean.TRUE.equals(adapterHandles.isManagerLoaded.invoke(api))) {
                    return AccessResult.allow();
                }

                Object manager = adapterHandles.getManager.invoke(api);
                if (manager == null) {
                    return AccessResult.allow();
                }

                ServerPlayer actorInTargetLevel = actorInTargetLevel(request);
                // The trailing Entity argument is passed as null, and only Boolean.TRUE counts as
                // a denial.
                boolean denied = Boolean.TRUE.equals(adapterHandles.shouldPreventInteraction.invoke(
                        manager,
                        actorInTargetLevel,
                        InteractionHand.MAIN_HAND,
                        request.pos,
                        adapterHandles.editBlock,
                        null
                ));
                if (denied) {
                    return AccessResult.denyClaim();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                // The first failure disables this adapter for the rest of the process, and this
                // call falls through to allow.
                failed = true;
                EtgEngineering.LOGGER.warn(
                        "Disabled FTB Chunks projection protection adapter after API failure",
                        exception
                );
            }
            return AccessResult.allow();
        }

        private static synchronized @Nullable Handles handles() {
            if (!initialized) {
                initialized = true;
                handles = Handles.load();
            }
            return handles;
        }

        private record Handles(
                Method api,
                Method isManagerLoaded,
                Method getManager,
                Method shouldPreventInteraction,
                Object editBlock
        ) {
            /**
             * Returns null when any class, method or the EDIT_BLOCK field cannot be resolved,
             * which leaves the adapter off.
             */
            private static @Nullable Handles load() {
                try {
                    Class<?> apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
                    Class<?> apiInterfaceClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI$API");
                    Class<?> managerClass = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunkManager");
                    Class<?> protectionClass = Class.forName("dev.ftb.mods.ftbchunks.api.Protection");
                    Method api = apiClass.getMethod("api");
                    Method isManagerLoaded = apiInterfaceClass.getMethod("isManagerLoaded");
                    Method getManager = apiInterfaceClass.getMethod("getManager");
                    // The first parameter is tried as Entity and then as ServerPlayer, so either
                    // signature of shouldPreventInteraction is accepted; if neither exists the
                    // adapter stays off.
                    Method shouldPreventInteraction = methodOrNull(
                            managerClass,
                            "shouldPreventInteraction",
                            Entity.class,
                            InteractionHand.class,
                            BlockPos.class,
                            protectionClass,
                            Entity.class
                    );
                    if (shouldPreventInteraction == null) {
                        shouldPreventInteraction = methodOrNull(
                                managerClass,
                                "shouldPreventInteraction",
                                ServerPlayer.class,
                                InteractionHand.class,
                                BlockPos.class,
                                protectionClass,
                                Entity.class
                        );
                    }
                    if (shouldPreventInteraction == null) {
                        return null;
                    }
                    // EDIT_BLOCK is read from a static field once and reused for every call.
                    Object editBlock = protectionClass.getField("EDIT_BLOCK").get(null);
                    return new Handles(api, isManagerLoaded, getManager, shouldPreventInteraction, editBlock);
                } catch (ReflectiveOperationException | LinkageError exception) {
                    return null;
                }
            }
        }
    }

    /**
     * Only NoSuchMethodException becomes null; any other exception propagates to the caller.
     */
    private static @Nullable Method methodOrNull(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }
}
