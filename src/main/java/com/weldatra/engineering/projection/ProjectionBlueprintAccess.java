/*
 * Decides whether an actor may mutate or export a blueprint library entry, or run a blueprint file
 * operation. Each decision first computes a base outcome and a reason id: from ownership for
 * mutation, from the entry's export policy for export, and from the file access mode for file
 * operations. evaluate then consults the registered rules in registration order. Any DENY ends the
 * check as denied, any ALLOW overrides the base, and if every rule passes the base result stands.
 * Rules live in one static list shared by all callers and are removed by closing the Registration
 * returned from register.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/**
 * External access point for blueprint mutation and export decisions.
 */
public final class ProjectionBlueprintAccess {
    public static final String REASON_OPERATOR = "operator";
    public static final String REASON_OWNER = "owner";
    public static final String REASON_OWNERLESS = "ownerless";
    public static final String REASON_PUBLIC = "public";
    public static final String REASON_LOCKED = "locked";
    public static final String REASON_FOREIGN_OWNER = "foreign_owner";
    public static final String REASON_DISABLED = "disabled";
    public static final String REASON_OPERATORS_ONLY = "operators_only";
    public static final String REASON_EXPORT_ALLOWED = "export_allowed";
    public static final String REASON_EXPORT_FORBIDDEN = "export_forbidden";
    public static final String REASON_FILE_POLICY_ALLOWED = "file_policy_allowed";
    public static final String REASON_RULE_ALLOWED = "permission_rule_allowed";
    public static final String REASON_RULE_DENIED = "permission_rule_denied";
    public static final String REASON_BLOCKED = "blocked";

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a rule registered or closed while evaluate
     * is running does not affect that evaluation.
     */
    private static final CopyOnWriteArrayList<Rule> RULES = new CopyOnWriteArrayList<>();

    private ProjectionBlueprintAccess() {
    }

    /**
     * Rejects null. Closing the returned Registration removes one occurrence of this rule
     * instance, and a rule registered twice is consulted twice.
     */
    public static Registration register(Rule rule) {
        Objects.requireNonNull(rule, "rule");
        RULES.add(rule);
        return () -> RULES.remove(rule);
    }

    /**
     * Overloads without a ServerPlayer pass null, so rules can receive a Context whose actorPlayer
     * is null.
     */
    public static AccessResult mutationResult(String actor, boolean operator, ProjectionBlueprintLibrary.Entry entry) {
        return mutationResult(null, actor, operator, entry);
    }

    public static AccessResult mutationResult(
        ServerPlayer actorPlayer,
        String actor,
        boolean operator,
        ProjectionBlueprintLibrary.Entry entry
    ) {
        Objects.requireNonNull(entry, "entry");
        // Allowed for operators, for entries with a blank author, or when the actor equals the
        // author.
        boolean baseAllowed = operator || entry.author().isBlank() || isOwner(actor, entry.author());
        String baseReason = mutationBaseReason(actor, operator, entry);
        return evaluate(Context.forEntry(Action.MUTATE_ENTRY, actorPlayer, actor, operator, entry), baseAllowed, baseReason);
    }

    public static AccessResult exportResult(String actor, boolean operator, ProjectionBlueprintLibrary.Entry entry) {
        return exportResult(null, actor, operator, entry);
    }

    public static AccessResult exportResult(
        ServerPlayer actorPlayer,
        String actor,
        boolean operator,
        ProjectionBlueprintLibrary.Entry entry
    ) {
        Objects.requireNonNull(entry, "entry");
        // The base outcome comes from the export policy's canExport. The reason is worked out
        // separately by exportBaseReason.
        boolean baseAllowed = entry.exportPolicy().canExport(actor, operator, entry.author());
        String baseReason = exportBaseReason(actor, operator, entry);
        return evaluate(Context.forEntry(Action.EXPORT_ENTRY, actorPlayer, actor, operator, entry), baseAllowed, baseReason);
    }

    public static AccessResult fileOperationResult(
        String actor,
        boolean operator,
        ProjectionBlueprintFileAccessPolicy.FileOperation operation,
        boolean exportAllowed,
        ProjectionBlueprintFileAccessPolicy.AccessMode mode
    ) {
        return fileOperationResult(null, actor, operator, operation, exportAllowed, mode);
    }

    public static AccessResult fileOperationResult(
        String actor,
        boolean operator,
        ProjectionBlueprintFileAccessPolicy.FileOperation operation,
        boolean exportAllowed,
        ProjectionBlueprintFileAccessPolicy.AccessMode mode,
        String fileFormatId,
        String filePath
    ) {
        return fileOperationResult(null, actor, operator, operation, exportAllowed, mode, fileFormatId, filePath);
    }

    public static AccessResult fileOperationResult(
        ServerPlayer actorPlayer,
        String actor,
        boolean operator,
        ProjectionBlueprintFileAccessPolicy.FileOperation operation,
        boolean exportAllowed,
        ProjectionBlueprintFileAccessPolicy.AccessMode mode
    ) {
        return fileOperationResult(actorPlayer, actor, operator, operation, exportAllowed, mode, "", "");
    }

    public static AccessResult fileOperationResult(
        ServerPlayer actorPlayer,
        String actor,
        boolean operator,
        ProjectionBlueprintFileAccessPolicy.FileOperation operation,
        boolean exportAllowed,
        ProjectionBlueprintFileAccessPolicy.AccessMode mode,
        String fileFormatId,
        String filePath
    ) {
        // A null mode falls back to DEFAULT_MODE. A DISABLED mode and a null operation both return
        // before evaluate, so no registered rule can allow them.
        ProjectionBlueprintFileAccessPolicy.AccessMode normalizedMode = mode == null
            ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
            : mode;
        if (normalizedMode == ProjectionBlueprintFileAccessPolicy.AccessMode.DISABLED) {
            return new AccessResult(false, REASON_DISABLED);
        }
        if (operation == null) {
            return new AccessResult(false, REASON_BLOCKED);
        }

        boolean baseAllowed = normalizedMode.permits(operation, operator, exportAllowed);
        String baseReason = fileBaseReason(normalizedMode, operation, operator, exportAllowed, baseAllowed);
        return evaluate(Context.forFileOperation(actionFor(operation), actorPlayer, actor, operator, normalizedMode, fileFormatId, filePath), baseAllowed, baseReason);
    }

    /**
     * Example: rules answering [PASS, ALLOW, DENY] give denied with permission_rule_denied. Rules
     * answering [ALLOW, PASS] give allowed with permission_rule_allowed, even when the base
     * outcome was false. With no rules, or only PASS answers, the base outcome and base reason are
     * returned.
     */
    private static AccessResult evaluate(Context context, boolean baseAllowed, String baseReason) {
        boolean ruleAllowed = false;
        for (Rule rule : RULES) {
            Decision decision = rule.decide(context);
            if (decision == Decision.DENY) {
                return new AccessResult(false, REASON_RULE_DENIED);
            }
            if (decision == Decision.ALLOW) {
                ruleAllowed = true;
            }
        }
        if (ruleAllowed) {
            return new AccessResult(true, REASON_RULE_ALLOWED);
        }
        return new AccessResult(baseAllowed, baseReason);
    }

    /**
     * Checks in the same order as the base outcome: operator, then blank author, then ownership.
     * For example, actor "a" against author "b" without operator gives foreign_owner.
     */
    private static String mutationBaseReason(String actor, boolean operator, ProjectionBlueprintLibrary.Entry entry) {
        if (operator) {
            return REASON_OPERATOR;
        }
        if (entry.author().isBlank()) {
            return REASON_OWNERLESS;
        }
        return isOwner(actor, entry.author()) ? REASON_OWNER : REASON_FOREIGN_OWNER;
    }

    private static String exportBaseReason(String actor, boolean operator, ProjectionBlueprintLibrary.Entry entry) {
        // An operator gets the operator reason whatever the export policy is.
        if (operator) {
            return REASON_OPERATOR;
        }
        // This switch expression names every policy with no default, so a new policy constant
        // needs its own case here.
        return switch (entry.exportPolicy()) {
            case PUBLIC -> REASON_PUBLIC;
            case LOCKED -> REASON_LOCKED;
            case OWNER_ONLY -> entry.author().isBlank()
                ? REASON_OWNERLESS
                : (isOwner(actor, entry.author()) ? REASON_OWNER : REASON_FOREIGN_OWNER);
        };
    }

    /**
     * Checks run in priority order. The operator reason is given only when the operation was
     * allowed. A forbidden export reports export_forbidden before anything else is considered. For
     * example, a non-operator running LIST with the base refused under OPERATORS_ONLY gets
     * operators_only, and a refusal under any other mode gets blocked.
     */
    private static String fileBaseReason(
        ProjectionBlueprintFileAccessPolicy.AccessMode mode,
        ProjectionBlueprintFileAccessPolicy.FileOperation operation,
        boolean operator,
        boolean exportAllowed,
        boolean baseAllowed
    ) {
        if (operator && baseAllowed) {
            return REASON_OPERATOR;
        }
        if (operation == ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT && !exportAllowed) {
            return REASON_EXPORT_FORBIDDEN;
        }
        if (baseAllowed && operation == ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT) {
            return REASON_EXPORT_ALLOWED;
        }
        if (baseAllowed) {
            return REASON_FILE_POLICY_ALLOWED;
        }
        if (mode == ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY) {
            return REASON_OPERATORS_ONLY;
        }
        return REASON_BLOCKED;
    }

    /**
     * Maps each file operation to its rule action. The switch has no default, so a new operation
     * needs a case here.
     */
    private static Action actionFor(ProjectionBlueprintFileAccessPolicy.FileOperation operation) {
        return switch (operation) {
            case EXPORT -> Action.FILE_EXPORT;
            case IMPORT -> Action.FILE_IMPORT;
            case LIST -> Action.FILE_LIST;
            case INSPECT -> Action.FILE_INSPECT;
        };
    }

    /**
     * Null values count as empty strings, and a blank owner counts as owned by anyone. For
     * example, owner "" and actor "x" give true.
     */
    private static boolean isOwner(String actor, String owner) {
        actor = actor == null ? "" : actor;
        owner = owner == null ? "" : owner;
        return owner.isBlank() || owner.equals(actor);
    }

    public enum Action {
        MUTATE_ENTRY,
        EXPORT_ENTRY,
        FILE_EXPORT,
        FILE_IMPORT,
        FILE_LIST,
        FILE_INSPECT
    }

    public enum Decision {
        PASS,
        ALLOW,
        DENY
    }

    /**
     * Every string field is turned from null into an empty string, so rules can compare strings
     * without null checks. Only action is required, and actorPlayer may stay null.
     */
    public record Context(
        Action action,
        ServerPlayer actorPlayer,
        String actor,
        boolean operator,
        String entryId,
        String owner,
        String exportPolicy,
        String fileAccessMode,
        String fileFormatId,
        String filePath
    ) {
        public Context {
            Objects.requireNonNull(action, "action");
            actor = actor == null ? "" : actor;
            entryId = entryId == null ? "" : entryId;
            owner = owner == null ? "" : owner;
            exportPolicy = exportPolicy == null ? "" : exportPolicy;
            fileAccessMode = fileAccessMode == null ? "" : fileAccessMode;
            fileFormatId = fileFormatId == null ? "" : fileFormatId;
            filePath = filePath == null ? "" : filePath;
        }

        /**
         * Fills the entry fields and leaves the file fields empty.
         */
        private static Context forEntry(
            Action action,
            ServerPlayer actorPlayer,
            String actor,
            boolean operator,
            ProjectionBlueprintLibrary.Entry entry
        ) {
            return new Context(
                action,
                actorPlayer,
                actor,
                operator,
                entry.id(),
                entry.author(),
                entry.exportPolicy().id(),
                "",
                "",
                ""
            );
        }

        /**
         * Fills the file fields and leaves the entry id, owner and export policy empty.
         */
        private static Context forFileOperation(
            Action action,
            ServerPlayer actorPlayer,
            String actor,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
            String fileFormatId,
            String filePath
        ) {
            return new Context(
                action,
                actorPlayer,
                actor,
                operator,
                "",
                "",
                "",
                mode.id(),
                fileFormatId,
                filePath
            );
        }
    }

    /**
     * A null or blank reason is stored as blocked, so every result has a reason id.
     */
    public record AccessResult(boolean allowed, String reasonId) {
        public AccessResult {
            reasonId = reasonId == null || reasonId.isBlank() ? REASON_BLOCKED : reasonId;
        }
    }

    @FunctionalInterface
    public interface Rule {
        Decision decide(Context context);
    }

    @FunctionalInterface
    public interface Registration extends AutoCloseable {
        @Override
        void close();
    }
}
