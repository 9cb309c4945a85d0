/*
 * Decides whether a projection may capture or modify the block at a position by running every
 * registered rule and returning the first denial as an AccessResult with a reason id. The public
 * overloads all lead to captureResult or modifyResult, which build a Context (looking up the
 * online player for the actor UUID) and pass it to accessResult. Rules live in three static lists
 * shared by all callers, and each register method returns a Registration whose close removes that
 * rule again. Evaluation order is fixed: plain Rules, then ContextRules, then
 * ReasonedContextRules, each list in registration order.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class ProjectionProtection {
    /**
     * Reason ids carried by AccessResult; deny accepts any string, so rules are not limited to
     * these constants.
     */
    public static final String REASON_ALLOWED = "allowed";
    /**
     * Reported whenever a plain Rule refuses, because that rule shape returns only a boolean and
     * cannot give its own reason.
     */
    public static final String REASON_LEGACY_RULE_DENIED = "legacy_rule_denied";
    public static final String REASON_CONTEXT_RULE_DENIED = "context_rule_denied";
    /**
     * Fallback reason for a denial whose reason id is null or blank.
     */
    public static final String REASON_RULE_DENIED = "rule_denied";
    public static final String REASON_CLAIM_DENIED = "claim_denied";
    public static final String REASON_TEAM_DENIED = "team_denied";
    public static final String REASON_ADMIN_REGION_DENIED = "admin_region_denied";
    public static final String REASON_SPAWN_PROTECTION_DENIED = "spawn_protection_denied";
    public static final String REASON_ACTOR_MISSING = "actor_missing";
    public static final String REASON_PROJECTOR_CONTEXT_MISSING = "projector_context_missing";

    /**
     * Copy-on-write lists let rules be added or removed while accessResult iterates them on
     * another thread; each loop walks a snapshot taken when it starts. Duplicates are kept, so
     * registering one rule twice makes it run twice.
     */
    private static final CopyOnWriteArrayList<Rule> RULES = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ContextRule> CONTEXT_RULES = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ReasonedContextRule> REASONED_CONTEXT_RULES = new CopyOnWriteArrayList<>();

    private ProjectionProtection() {
    }

    /**
     * Closing the returned Registration removes one occurrence of this rule; closing it again
     * removes nothing more unless the same instance was registered more than once.
     */
    public static Registration register(Rule rule) {
        Objects.requireNonNull(rule, "rule");
        RULES.add(rule);
        return () -> RULES.remove(rule);
    }

    public static Registration registerContextRule(ContextRule rule) {
        Objects.requireNonNull(rule, "rule");
        CONTEXT_RULES.add(rule);
        return () -> CONTEXT_RULES.remove(rule);
    }

    public static Registration registerReasonedContextRule(ReasonedContextRule rule) {
        Objects.requireNonNull(rule, "rule");
        REASONED_CONTEXT_RULES.add(rule);
        return () -> REASONED_CONTEXT_RULES.remove(rule);
    }

    /**
     * Shorthand with no task, no actor and no projector, evaluated in the CHECK phase.
     */
    public static boolean canModify(ServerLevel level, BlockPos pos) {
        return canModify(level, pos, null);
    }

    /**
     * Capture with no actor, so any rule that needs a resolved player treats the actor as missing.
     */
    public static boolean canCapture(ServerLevel level, BlockPos pos) {
        return canCapture(level, pos, null);
    }

    public static boolean canCapture(ServerLevel level, BlockPos pos, @Nullable UUID actorId) {
        return captureResult(level, pos, actorId).allowed();
    }

    /**
     * Overloads without a phase default to CHECK.
     */
    public static AccessResult captureResult(ServerLevel level, BlockPos pos, @Nullable UUID actorId) {
        return captureResult(level, pos, actorId, EvaluationPhase.CHECK);
    }

    public static AccessResult captureResult(
            ServerLevel level,
            BlockPos pos,
            @Nullable UUID actorId,
            EvaluationPhase phase
    ) {
        // Capture contexts carry no task, and the task argument to accessResult is null because
        // capture calls canCapture on plain Rules instead of canModify.
        return accessResult(level, pos, Context.capture(actorId, actorPlayer(level, actorId), phase), null);
    }

    public static boolean canModify(ServerLevel level, BlockPos pos, @Nullable ProjectionTask task) {
        return canModify(level, pos, task, null, null);
    }

    public static boolean canModify(
            ServerLevel level,
            BlockPos pos,
            @Nullable ProjectionTask task,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos
    ) {
        return canModify(level, pos, task, actorId, projectorPos, EvaluationPhase.CHECK);
    }

    public static boolean canModify(
            ServerLevel level,
            BlockPos pos,
            @Nullable ProjectionTask task,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            EvaluationPhase phase
    ) {
        // Returns only the allowed flag; the reason id is dropped.
        return modifyResult(level, pos, task, actorId, projectorPos, phase).allowed();
    }

    public static AccessResult modifyResult(
            ServerLevel level,
            BlockPos pos,
            @Nullable ProjectionTask task,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos
    ) {
        return modifyResult(level, pos, task, actorId, projectorPos, EvaluationPhase.CHECK);
    }

    public static AccessResult modifyResult(
            ServerLevel level,
            BlockPos pos,
            @Nullable ProjectionTask task,
            @Nullable UUID actorId,
            @Nullable BlockPos projectorPos,
            EvaluationPhase phase
    ) {
        // The task is passed twice: inside the Context for context rules and separately for the
        // canModify call on plain Rules.
        return accessResult(
                level,
                pos,
                Context.modify(actorId, actorPlayer(level, actorId), projectorPos, task, phase),
                task
        );
    }

    private static AccessResult accessResult(
            ServerLevel level,
            BlockPos pos,
            Context context,
            @Nullable ProjectionTask task
    ) {
        // All three arguments are required; a null throws before any rule runs.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(context, "context");

        // The first refusal ends evaluation, so later lists are not consulted; for example, if a
        // plain Rule denies, the reasoned rules such as the claim adapters never run.
        for (Rule rule : RULES) {
            // Plain Rules see only the action type: capture calls canCapture, which by default
            // delegates to canModify with a null task.
            boolean allowed = context.action() == Action.CAPTURE
                    ? rule.canCapture(level, pos)
                    : rule.canModify(level, pos, task);
            if (!allowed) {
                return AccessResult.deny(REASON_LEGACY_RULE_DENIED);
            }
        }
        for (ContextRule rule : CONTEXT_RULES) {
            if (!rule.canAccess(level, pos, context)) {
                return AccessResult.deny(REASON_CONTEXT_RULE_DENIED);
            }
        }
        // A reasoned rule that returns null or an allowing result counts as no objection; only a
        // denial stops the loop, and that result is returned with its own reason id.
        for (ReasonedContextRule rule : REASONED_CONTEXT_RULES) {
            AccessResult result = rule.canAccess(level, pos, context);
            if (result != null && !result.allowed()) {
                return result;
            }
        }
        return AccessResult.allow();
    }

    /**
     * Returns null when there is no actor id or the player is not online on this server, so rules
     * that need a player see the actor as unresolved.
     */
    private static @Nullable ServerPlayer actorPlayer(ServerLevel level, @Nullable UUID actorId) {
        if (actorId == null) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(actorId);
    }

    /**
     * Oldest rule shape: a yes/no answer without a Context, so it cannot see the actor, projector
     * or phase.
     */
    @FunctionalInterface
    public interface Rule {
        boolean canModify(ServerLevel level, BlockPos pos, @Nullable ProjectionTask task);

        /**
         * Makes capture follow the same answer as a modify with no task; override it to treat
         * capture differently.
         */
        default boolean canCapture(ServerLevel level, BlockPos pos) {
            return canModify(level, pos, null);
        }
    }

    @FunctionalInterface
    public interface ContextRule {
        /**
         * A false answer is reported as context_rule_denied.
         */
        boolean canAccess(ServerLevel level, BlockPos pos, Context context);
    }

    @FunctionalInterface
    public interface ReasonedContextRule {
        AccessResult canAccess(ServerLevel level, BlockPos pos, Context context);
    }

    /**
     * Narrows AutoCloseable.close to throw no checked exception, so a Registration can be closed
     * from try-with-resources or a lambda without a catch.
     */
    @FunctionalInterface
    public interface Registration extends AutoCloseable {
        @Override
        void close();
    }

    public enum Action {
        CAPTURE,
        MODIFY
    }

    /**
     * CHECK is the default in every overload that takes no phase; EXECUTE is what the FtbChunks
     * claim adapter waits for before it runs.
     */
    public enum EvaluationPhase {
        CHECK,
        EXECUTE
    }

    public record AccessResult(boolean allowed, String reasonId) {
        /**
         * Replaces a null or blank reason id with the default for the flag, so reasonId is never
         * blank: new AccessResult(false, "  ") ends with rule_denied and new AccessResult(true,
         * null) with allowed, while a non-blank custom reason is kept.
         */
        public AccessResult {
            reasonId = normalizeReasonId(reasonId, allowed ? REASON_ALLOWED : REASON_RULE_DENIED);
        }

        public static AccessResult allow() {
            return new AccessResult(true, REASON_ALLOWED);
        }

        public static AccessResult deny(String reasonId) {
            return new AccessResult(false, reasonId);
        }

        public static AccessResult denyClaim() {
            return deny(REASON_CLAIM_DENIED);
        }

        public static AccessResult denyTeam() {
            return deny(REASON_TEAM_DENIED);
        }

        public static AccessResult denyAdminRegion() {
            return deny(REASON_ADMIN_REGION_DENIED);
        }

        public static AccessResult denySpawnProtection() {
            return deny(REASON_SPAWN_PROTECTION_DENIED);
        }

        public static AccessResult denyActorMissing() {
            return deny(REASON_ACTOR_MISSING);
        }

        public static AccessResult denyProjectorContextMissing() {
            return deny(REASON_PROJECTOR_CONTEXT_MISSING);
        }
    }

    public record Context(
            Action action,
            EvaluationPhase phase,
            @Nullable UUID actorId,
            @Nullable ServerPlayer actorPlayer,
            @Nullable BlockPos projectorPos,
            @Nullable ProjectionTask task
    ) {
        /**
         * Normalises the fields: a null phase becomes CHECK, a missing actor id is taken from the
         * player when one is given, and the projector position is made immutable so later changes
         * to a mutable BlockPos passed in cannot shift the context.
         */
        public Context {
            Objects.requireNonNull(action, "action");
            phase = phase == null ? EvaluationPhase.CHECK : phase;
            // An explicit actorId is kept even when it differs from the player's UUID.
            if (actorId == null && actorPlayer != null) {
                actorId = actorPlayer.getUUID();
            }
            projectorPos = projectorPos == null ? null : projectorPos.immutable();
        }

        public static Context capture(@Nullable UUID actorId) {
            return capture(actorId, null);
        }

        public static Context capture(@Nullable UUID actorId, @Nullable ServerPlayer actorPlayer) {
            return capture(actorId, actorPlayer, EvaluationPhase.CHECK);
        }

        public static Context capture(@Nullable UUID actorId, @Nullable ServerPlayer actorPlayer, EvaluationPhase phase) {
            // Capture contexts never carry a projector position or task.
            return new Context(Action.CAPTURE, phase, actorId, actorPlayer, null, null);
        }

        /**
         * Builds a modify context without a player, so rules that need one treat the actor as
         * unresolved even when actorId is set.
         */
        public static Context modify(@Nullable UUID actorId, @Nullable BlockPos projectorPos, @Nullable ProjectionTask task) {
            return modify(actorId, null, projectorPos, task);
        }

        public static Context modify(
                @Nullable UUID actorId,
                @Nullable ServerPlayer actorPlayer,
                @Nullable BlockPos projectorPos,
                @Nullable ProjectionTask task
        ) {
            return modify(actorId, actorPlayer, projectorPos, task, EvaluationPhase.CHECK);
        }

        public static Context modify(
                @Nullable UUID actorId,
                @Nullable ServerPlayer actorPlayer,
                @Nullable BlockPos projectorPos,
                @Nullable ProjectionTask task,
                EvaluationPhase phase
        ) {
            return new Context(Action.MODIFY, phase, actorId, actorPlayer, projectorPos, task);
        }
    }


    /**
     * Trims surrounding whitespace, so " claim_denied " becomes claim_denied, while null, empty or
     * whitespace-only input yields the fallback.
     */
    private static String normalizeReasonId(String reasonId, String fallback) {
        String normalized = reasonId == null ? "" : reasonId.trim();
        return normalized.isBlank() ? fallback : normalized;
    }
}
