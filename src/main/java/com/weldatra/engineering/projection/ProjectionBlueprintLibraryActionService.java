/*
 * Runs the actions that a blueprint library page or command can request: renaming, deleting and
 * setting export policy on one library entry, exporting an entry to a file or previewing that
 * export, and operator-only changes to file access mode, file size limits, blueprint cell limit
 * and retention limits. execute is the single entry point. It normalizes the inputs, sends the
 * five settings actions to handlers that need no entry, then looks up the entry and dispatches the
 * rest. Each handler returns a Result that says which page view to refresh and which entry to
 * focus. The export value string carries an optional "overwrite:" prefix and a
 * "review:revision|checksum|path" fingerprint; a preview builds that string and a later export
 * parses it to refuse a write when the entry changed in between.
 */
package com.weldatra.engineering.projection;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ProjectionBlueprintLibraryActionService {
    /**
     * Entry ids longer than this are cut to their first 128 characters after trimming, before
     * lookup.
     */
    public static final int MAX_ENTRY_ID_LENGTH = 128;
    /**
     * Caps the free-text value of every action after trimming. A reviewed export value longer than
     * 512 characters loses its tail, and the tail is the path part.
     */
    public static final int MAX_VALUE_LENGTH = 512;
    /**
     * Matched case-insensitively at the very start of an export value. It must come before any
     * review prefix, because exportTarget strips it first and only then looks for "review:".
     */
    public static final String EXPORT_OVERWRITE_PREFIX = "overwrite:";
    /**
     * Marks an export value that carries a revision and checksum fingerprint before the path. It
     * is matched case-insensitively, and only after any overwrite prefix has been removed.
     */
    private static final String EXPORT_REVIEW_PREFIX = "review:";
    private static final String EXPORT_REVIEW_SEPARATOR = "|";

    private ProjectionBlueprintLibraryActionService() {
    }

    /**
     * Builds the value string that exportTarget parses back. For revision 3, checksum " abc ",
     * path "plans/a" and overwrite true the result is "overwrite:review:3|abc|plans/a". A negative
     * revision is written as 0, which matches never rejects on, and a null checksum or path
     * becomes empty text.
     */
    public static String reviewedExportActionValue(int revision, String checksum, String path, boolean overwrite) {
        String normalizedChecksum = checksum == null ? "" : checksum.trim();
        String normalizedPath = path == null ? "" : path.trim();
        String reviewed = EXPORT_REVIEW_PREFIX + Math.max(0, revision) + EXPORT_REVIEW_SEPARATOR + normalizedChecksum + EXPORT_REVIEW_SEPARATOR + normalizedPath;
        return overwrite ? EXPORT_OVERWRITE_PREFIX + reviewed : reviewed;
    }

    /**
     * Only the overwrite flag of the parsed target is used, so the empty default path has no
     * effect on the result.
     */
    public static boolean exportActionRequestsOverwrite(String value) {
        return exportTarget("", value).overwrite();
    }

    /**
     * Returns the path part of the value after removing any overwrite and review prefixes. It
     * falls back to defaultPath when that part is blank, so "overwrite:" alone yields defaultPath.
     */
    public static String exportActionPathOrDefault(String defaultPath, String value) {
        return exportTarget(defaultPath, value).path();
    }

    /**
     * Exposes a parsed review as a public fingerprint. A review with no revision becomes revision
     * 0. A value without a well-formed "review:" part gives empty.
     */
    public static Optional<ExportReviewFingerprint> exportActionReview(String value) {
        ExportReview review = exportTarget("", value).review();
        return review.isPresent()
                ? Optional.of(new ExportReviewFingerprint(review.revisionOrUnknown(), review.checksum()))
                : Optional.empty();
    }

    /**
     * An empty review counts as a match, so a plain path or a malformed review never blocks.
     * "review:4|x|p" matches only revision 4 with checksum "x". "review:0||p" matches any revision
     * and checksum.
     */
    static boolean exportActionReviewMatches(String value, int revision, String checksum) {
        return exportActionReview(value)
                .map(review -> review.matches(revision, checksum))
                .orElse(true);
    }

    /**
     * Same as the full overload with no player object, so the access checks further down get only
     * the actor name and operator flag.
     */
    public static Result execute(MinecraftServer server,
                                 ProjectionBlueprintLibrary library,
                                 String actor,
                                 boolean operator,
                                 ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                 Action action,
                                 String entryId,
                                 String value) {
        return execute(server, library, null, actor, operator, fileAccessMode, action, entryId, value);
    }

    /**
     * Takes raw caller input. A null action becomes EXPORT_FILE, and null ids or values become
     * empty strings. Only library must be non-null; a null server is reported as a failure inside
     * the handlers that need it.
     */
    public static Result execute(MinecraftServer server,
                                 ProjectionBlueprintLibrary library,
                                 ServerPlayer actorPlayer,
                                 String actor,
                                 boolean operator,
                                 ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                 Action action,
                                 String entryId,
                                 String value) {
        Objects.requireNonNull(library, "library");
        Action normalizedAction = action == null ? Action.EXPORT_FILE : action;
        String normalizedId = trimToLength(entryId, MAX_ENTRY_ID_LENGTH);
        String normalizedValue = trimToLength(value, MAX_VALUE_LENGTH);

        // The five settings actions use the value alone and need no entry. They return here,
        // before the blank-id and lookup checks, so an empty entry id does not block them.
        if (normalizedAction == Action.SET_FILE_POLICY) {
            return setFilePolicy(server, operator, normalizedValue);
        }
        if (normalizedAction == Action.SET_FILE_LIMITS) {
            return setFileLimits(server, operator, normalizedValue);
        }
        if (normalizedAction == Action.SET_FILE_BLUEPRINT_LIMIT) {
            return setFileBlueprintLimit(server, operator, normalizedValue);
        }
        if (normalizedAction == Action.SET_RETENTION_LIMITS) {
            return setRetentionLimits(library, operator, normalizedValue);
        }
        if (normalizedAction == Action.PREVIEW_RETENTION_LIMITS) {
            return previewRetentionLimits(library, operator, normalizedValue);
        }

        // Every remaining action works on one existing entry. A blank id or an unknown id fails
        // with an empty detailId and refreshes the ACTIVE view.
        if (normalizedId.isBlank()) {
            return Result.failure(ProjectionBlueprintLibraryPage.View.ACTIVE, "", idBlankMessage(normalizedAction));
        }

        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry == null) {
            return Result.failure(ProjectionBlueprintLibraryPage.View.ACTIVE, "", missingMessage(normalizedAction, normalizedId));
        }

        // The settings cases repeat the early returns above; listing every constant keeps this
        // enum switch expression exhaustive without a default branch.
        return switch (normalizedAction) {
            case RENAME -> rename(library, actorPlayer, actor, operator, entry, normalizedValue);
            case DELETE -> delete(library, actorPlayer, actor, operator, entry);
            case SET_EXPORT_POLICY -> setExportPolicy(library, actorPlayer, actor, operator, entry, normalizedValue);
            case SET_FILE_POLICY -> setFilePolicy(server, operator, normalizedValue);
            case SET_FILE_LIMITS -> setFileLimits(server, operator, normalizedValue);
            case EXPORT_FILE -> exportFile(server, library, actorPlayer, actor, operator, fileAccessMode, entry, normalizedValue);
            case SET_FILE_BLUEPRINT_LIMIT -> setFileBlueprintLimit(server, operator, normalizedValue);
            case SET_RETENTION_LIMITS -> setRetentionLimits(library, operator, normalizedValue);
            case PREVIEW_RETENTION_LIMITS -> previewRetentionLimits(library, operator, normalizedValue);
            case PREVIEW_EXPORT_FILE -> previewExportFile(server, library, actorPlayer, actor, operator, fileAccessMode, entry, normalizedValue);
        };
    }

    /**
     * Checks run in this order: operator rights, then the mode id, then server presence. A
     * non-operator therefore gets only the permission message, even for an unknown mode. The mode
     * is stored on the server-wide policy object, not on the library.
     */
    private static Result setFilePolicy(MinecraftServer server, boolean operator, String modeId) {
        if (!operator) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable("command.etg_engineering.projection_blueprint.file_policy_permission_denied")
            );
        }

        // The failure message lists every id from AccessMode.ids() so the caller can see the
        // accepted spellings.
        Optional<ProjectionBlueprintFileAccessPolicy.AccessMode> mode = ProjectionBlueprintFileAccessPolicy.AccessMode.byId(modeId);
        if (mode.isEmpty()) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_policy_unknown",
                            modeId,
                            availableFileAccessModes()
                    )
            );
        }

        if (server == null) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_policy_update_failed",
                            modeId,
                            "missing server"
                    )
            );
        }

        // Only reached with a known mode and a live server, so get(server) and mode.get() are both
        // backed by the checks above.
        ProjectionBlueprintFileAccessPolicy.get(server).setMode(mode.get());
        return Result.success(
                ProjectionBlueprintLibraryPage.View.FILES,
                "",
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.file_policy_updated",
                        mode.get().id()
                )
        );
    }

    /**
     * Expects two numbers, compressed bytes and then decompressed bytes. Each is checked by the
     * policy's own validators before anything is stored.
     */
    private static Result setFileLimits(MinecraftServer server, boolean operator, String limitsText) {
        if (!operator) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable("command.etg_engineering.projection_blueprint.file_limits_permission_denied")
            );
        }

        // Parsing and range checking are combined: text that does not parse, or either limit
        // rejected by the policy, both lead to the same invalid-limits message.
        Optional<FileLimits> limits = parseFileLimits(limitsText);
        if (limits.isEmpty()
                || !ProjectionBlueprintFileAccessPolicy.isValidMaxCompressedBytes(limits.get().maxCompressedBytes())
                || !ProjectionBlueprintFileAccessPolicy.isValidMaxDecompressedBytes(limits.get().maxDecompressedBytes())) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_limits_invalid",
                            displayLimit(limits.map(FileLimits::maxCompressedBytes).orElse(0L)),
                            displayLimit(limits.map(FileLimits::maxDecompressedBytes).orElse(0L)),
                            65536L,
                            67108864L,
                            262144L,
                            268435456L
                    )
            );
        }

        // The server check comes after validation, so bad input is reported even when no server is
        // available. In that case the raw text is echoed in the message.
        if (server == null) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_policy_update_failed",
                            limitsText,
                            "missing server"
                    )
            );
        }

        FileLimits parsedLimits = limits.get();
        // Both limits are set in one call, so the policy never holds a new compressed limit beside
        // an old decompressed one.
        ProjectionBlueprintFileAccessPolicy.get(server).setLimits(
                parsedLimits.maxCompressedBytes(),
                parsedLimits.maxDecompressedBytes()
        );
        return Result.success(
                ProjectionBlueprintLibraryPage.View.FILES,
                "",
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.file_limits_updated",
                        parsedLimits.maxCompressedBytes(),
                        parsedLimits.maxDecompressedBytes()
                )
        );
    }

    /**
     * Expects one integer. parsePositiveInt accepts any int, including zero or negative numbers;
     * the range is decided by isValidMaxBlueprintCells.
     */
    private static Result setFileBlueprintLimit(MinecraftServer server, boolean operator, String limitText) {
        if (!operator) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable("command.etg_engineering.projection_blueprint.file_blueprint_limit_permission_denied")
            );
        }

        // A value of "0" or "-5" parses but is then rejected by the policy check, and displayLimit
        // shows such a value as blank in the message.
        Optional<Integer> limit = parsePositiveInt(limitText);
        if (limit.isEmpty() || !ProjectionBlueprintFileAccessPolicy.isValidMaxBlueprintCells(limit.get())) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_blueprint_limit_invalid",
                            displayLimit(limit.map(Integer::longValue).orElse(0L)),
                            1,
                            16777216
                    )
            );
        }

        if (server == null) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_policy_update_failed",
                            limitText,
                            "missing server"
                    )
            );
        }

        int parsedLimit = limit.get();
        ProjectionBlueprintFileAccessPolicy.get(server).setMaxBlueprintCells(parsedLimit);
        return Result.success(
                ProjectionBlueprintLibraryPage.View.FILES,
                "",
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.file_blueprint_limit_updated",
                        parsedLimit
                )
        );
    }

    /**
     * Applies three limits to the library, not the server: retained revisions, history events and
     * deleted entries. It needs no server, so there is no server-null branch here.
     */
    private static Result setRetentionLimits(ProjectionBlueprintLibrary library, boolean operator, String limitsText) {
        if (!operator) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable("command.etg_engineering.projection_blueprint.retention_limits_permission_denied")
            );
        }

        // The three numbers are validated with the library's own static validators. This
        // validation block matches the one in previewRetentionLimits, so the preview accepts
        // exactly what the apply would accept.
        Optional<RetentionLimits> limits = parseRetentionLimits(limitsText);
        if (limits.isEmpty()
                || !ProjectionBlueprintLibrary.isValidMaxRetainedRevisions(limits.get().revisions())
                || !ProjectionBlueprintLibrary.isValidMaxRetainedHistoryEvents(limits.get().historyEvents())
                || !ProjectionBlueprintLibrary.isValidMaxRetainedDeletedEntries(limits.get().deletedEntries())) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                            displayLimit(limits.map(RetentionLimits::revisions).orElse(0)),
                            displayLimit(limits.map(RetentionLimits::historyEvents).orElse(0)),
                            displayLimit(limits.map(RetentionLimits::deletedEntries).orElse(-1)),
                            1,
                            16,
                            1,
                            64,
                            0,
                            128
                    )
            );
        }

        RetentionLimits parsedLimits = limits.get();
        // Applying the limits prunes at once. The returned report counts what was removed in each
        // category, and those counts go into the success message after the new limits.
        ProjectionBlueprintLibrary.RetentionPruneReport report = library.setRetentionLimits(
                parsedLimits.revisions(),
                parsedLimits.historyEvents(),
                parsedLimits.deletedEntries()
        );
        return Result.success(
                ProjectionBlueprintLibraryPage.View.FILES,
                "",
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.retention_limits_updated",
                        parsedLimits.revisions(),
                        parsedLimits.historyEvents(),
                        parsedLimits.deletedEntries(),
                        report.prunedRevisions(),
                        report.prunedHistoryEvents(),
                        report.prunedDeletedEntries()
                )
        );
    }

    /**
     * Same input rules and message layout as setRetentionLimits. It calls previewRetentionPrune,
     * so the report gives the counts that the apply would remove, using a separate translation
     * key.
     */
    private static Result previewRetentionLimits(ProjectionBlueprintLibrary library, boolean operator, String limitsText) {
        if (!operator) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable("command.etg_engineering.projection_blueprint.retention_limits_permission_denied")
            );
        }

        Optional<RetentionLimits> limits = parseRetentionLimits(limitsText);
        if (limits.isEmpty()
                || !ProjectionBlueprintLibrary.isValidMaxRetainedRevisions(limits.get().revisions())
                || !ProjectionBlueprintLibrary.isValidMaxRetainedHistoryEvents(limits.get().historyEvents())
                || !ProjectionBlueprintLibrary.isValidMaxRetainedDeletedEntries(limits.get().deletedEntries())) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.FILES,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                            displayLimit(limits.map(RetentionLimits::revisions).orElse(0)),
                            displayLimit(limits.map(RetentionLimits::historyEvents).orElse(0)),
                            displayLimit(limits.map(RetentionLimits::deletedEntries).orElse(-1)),
                            1,
                            16,
                            1,
                            64,
                            0,
                            128
                    )
            );
        }

        RetentionLimits parsedLimits = limits.get();
        ProjectionBlueprintLibrary.RetentionPruneReport report = library.previewRetentionPrune(
                parsedLimits.revisions(),
                parsedLimits.historyEvents(),
                parsedLimits.deletedEntries()
        );
        return Result.success(
                ProjectionBlueprintLibraryPage.View.FILES,
                "",
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.retention_limits_preview",
                        parsedLimits.revisions(),
                        parsedLimits.historyEvents(),
                        parsedLimits.deletedEntries(),
                        report.prunedRevisions(),
                        report.prunedHistoryEvents(),
                        report.prunedDeletedEntries()
                )
        );
    }

    /**
     * Access is checked before the name, so a caller without mutation rights learns nothing about
     * whether the name was valid. The actor string is passed to the library so the change is
     * recorded under that name.
     */
    private static Result rename(ProjectionBlueprintLibrary library,
                                 ServerPlayer actorPlayer,
                                 String actor,
                                 boolean operator,
                                 ProjectionBlueprintLibrary.Entry entry,
                                 String name) {
        ProjectionBlueprintAccess.AccessResult access = ProjectionBlueprintAccess.mutationResult(actorPlayer, actor, operator, entry);
        if (!access.allowed()) {
            return mutationForbidden(entry);
        }
        if (name == null || name.isBlank()) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.rename_blank",
                            entry.name(),
                            entry.id()
                    )
            );
        }
        // A false result means the library no longer has the entry, for example after a removal
        // between lookup and rename. detailId is empty so the page does not focus a missing entry.
        if (!library.rename(entry.id(), name, actor)) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.rename_missing",
                            entry.name(),
                            entry.id()
                    )
            );
        }

        // The entry is read again after the rename so that the message shows the stored name,
        // revision and checksum rather than the pre-rename copy. orElseThrow relies on a
        // successful rename leaving the entry present.
        ProjectionBlueprintLibrary.Entry updated = library.find(entry.id()).orElseThrow();
        return Result.success(
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                updated.id(),
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.rename_updated",
                        updated.name(),
                        updated.id(),
                        displayRevision(updated.revision()),
                        displayChecksum(updated.checksum())
                )
        );
    }

    /**
     * After a successful removal the DELETED view is refreshed with the old id as detail, so the
     * page can show the entry among deleted ones.
     */
    private static Result delete(ProjectionBlueprintLibrary library,
                                 ServerPlayer actorPlayer,
                                 String actor,
                                 boolean operator,
                                 ProjectionBlueprintLibrary.Entry entry) {
        ProjectionBlueprintAccess.AccessResult access = ProjectionBlueprintAccess.mutationResult(actorPlayer, actor, operator, entry);
        if (!access.allowed()) {
            return mutationForbidden(entry);
        }
        // remove returns false when the entry is already gone. That case refreshes ACTIVE with no
        // detail, as in rename.
        if (!library.remove(entry.id(), actor)) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    "",
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.delete_missing",
                            entry.name(),
                            entry.id()
                    )
            );
        }

        return Result.success(
                ProjectionBlueprintLibraryPage.View.DELETED,
                entry.id(),
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.delete_removed",
                        entry.name(),
                        entry.id()
                )
        );
    }

    /**
     * The policy id is checked before access, which is the reverse of rename and delete. An
     * unknown policy is therefore reported even to a caller who may not change this entry.
     */
    private static Result setExportPolicy(ProjectionBlueprintLibrary library,
                                          ServerPlayer actorPlayer,
                                          String actor,
                                          boolean operator,
                                          ProjectionBlueprintLibrary.Entry entry,
                                          String policyId) {
        Optional<ProjectionBlueprintLibrary.ExportPolicy> policy = ProjectionBlueprintLibrary.ExportPolicy.byId(policyId);
        if (policy.isEmpty()) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_policy_unknown",
                            policyId,
                            String.join(", ", ProjectionBlueprintLibrary.ExportPolicy.ids())
                    )
            );
        }

        ProjectionBlueprintAccess.AccessResult access = ProjectionBlueprintAccess.mutationResult(actorPlayer, actor, operator, entry);
        if (!access.allowed()) {
            return mutationForbidden(entry);
        }
        // The library's return value is not checked here; the read that follows throws if the
        // entry is gone.
        library.setExportPolicy(entry.id(), policy.get(), actor);

        // Re-read so the message shows the policy actually stored, both as a translated name and
        // as its raw id.
        ProjectionBlueprintLibrary.Entry updated = library.find(entry.id()).orElseThrow();
        return Result.success(
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                updated.id(),
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_policy_updated",
                        updated.name(),
                        updated.id(),
                        exportPolicyName(updated.exportPolicy()),
                        updated.exportPolicy().id()
                )
        );
    }

    /**
     * Steps run in this order: the library export check, the review fingerprint check against the
     * package just built, the file access check on the target path, server presence, the
     * existing-file check, and the write. Each failure returns at once and writes nothing.
     */
    private static Result exportFile(MinecraftServer server,
                                     ProjectionBlueprintLibrary library,
                                     ServerPlayer actorPlayer,
                                     String actor,
                                     boolean operator,
                                     ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                     ProjectionBlueprintLibrary.Entry entry,
                                     String requestedPath) {
        // exportReference applies the library's own rules for the entry's reference: permission,
        // revision, checksum and presence. Any status other than EXPORTED is turned into a message
        // by exportFailure.
        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(entry.reference(), actorPlayer, actor, operator);
        if (result.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
            return exportFailure(entry.reference(), result);
        }

        // A null mode from the caller falls back to the policy's default mode instead of failing.
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        // The default path is the entry id. So "overwrite:" or "review:3|abc|" with an empty path
        // writes to a file named after the entry.
        ExportTarget target = exportTarget(entry, requestedPath);
        ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
        // A reviewed value carries the revision and checksum seen at preview time. If the freshly
        // built package differs, the export stops with both fingerprints shown, so an entry that
        // changed after the preview is not written unseen.
        if (target.review().isPresent() && !target.review().matches(exportPackage.sourceRevision(), exportPackage.sourceChecksum())) {
            return reviewedExportStale(entry, target.review(), exportPackage);
        }
        // The access check sees the operation, the "native" format tag and the target path. It can
        // therefore refuse based on the path as well as on the actor and mode.
        ProjectionBlueprintAccess.AccessResult fileAccess = ProjectionBlueprintAccess.fileOperationResult(
                actorPlayer,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
                true,
                mode,
                "native",
                target.path()
        );
        if (!fileAccess.allowed()) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                            Component.translatable(ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT.translationKey()),
                            mode.id(),
                            auditAccessReason(fileAccess.reasonId())
                    )
            );
        }

        // The message names the default path, not the requested one, because nothing about the
        // target has been resolved yet.
        if (server == null) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_write_failed",
                            defaultExportPath(entry),
                            "missing server"
                    )
            );
        }

        try {
            // An existing file is not replaced without an explicit overwrite flag. The failure
            // message includes the exact value to send back to confirm.
            if (!target.overwrite() && ProjectionBlueprintFileStore.exists(server, target.path())) {
                // For a reviewed request the confirm value is rebuilt from the current package's
                // revision and checksum with overwrite set, so the follow-up still passes the
                // stale check. A plain request gets just "overwrite:" plus the path.
                String overwriteAction = target.review().isPresent()
                        ? reviewedExportActionValue(exportPackage.sourceRevision(), exportPackage.sourceChecksum(), target.path(), true)
                        : EXPORT_OVERWRITE_PREFIX + target.path();
                return Result.failure(
                        ProjectionBlueprintLibraryPage.View.ACTIVE,
                        entry.id(),
                        Component.translatable(
                                "command.etg_engineering.projection_blueprint.export_overwrite_required",
                                target.path(),
                                overwriteAction
                        )
                );
            }

            // The file store returns the stored relative path, and the message uses that path
            // rather than the requested text.
            ProjectionBlueprintFileStore.StoredPackage storedPackage = ProjectionBlueprintFileStore.write(server, exportPackage, target.path());
            return Result.success(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_written",
                            exportPackage.name(),
                            exportPackage.sourceId(),
                            storedPackage.relativePath(),
                            displayRevision(exportPackage.sourceRevision()),
                            displayChecksum(exportPackage.sourceChecksum()),
                            exportPackage.data().blockCount()
                    )
            );
        } catch (IllegalArgumentException exception) {
            // IllegalArgumentException from the file store is reported as an invalid path.
            // IOException is reported as a write failure. Both keep the requested path in the
            // message and fall back to the exception class name when there is no message text.
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_path_invalid",
                            target.path(),
                            failureMessage(exception)
                    )
            );
        } catch (IOException exception) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_write_failed",
                            target.path(),
                            failureMessage(exception)
                    )
            );
        }
    }

    /**
     * Runs the same library and file access checks as exportFile but writes nothing. A review
     * prefix in the value is parsed here yet never compared, so a preview is never refused as
     * stale.
     */
    private static Result previewExportFile(MinecraftServer server,
                                            ProjectionBlueprintLibrary library,
                                            ServerPlayer actorPlayer,
                                            String actor,
                                            boolean operator,
                                            ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                            ProjectionBlueprintLibrary.Entry entry,
                                            String requestedPath) {
        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(entry.reference(), actorPlayer, actor, operator);
        if (result.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
            return exportFailure(entry.reference(), result);
        }

        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        ExportTarget target = exportTarget(entry, requestedPath);
        ProjectionBlueprintAccess.AccessResult fileAccess = ProjectionBlueprintAccess.fileOperationResult(
                actorPlayer,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
                true,
                mode,
                "native",
                target.path()
        );
        if (!fileAccess.allowed()) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                            Component.translatable(ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT.translationKey()),
                            mode.id(),
                            auditAccessReason(fileAccess.reasonId())
                    )
            );
        }

        if (server == null) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_write_failed",
                            defaultExportPath(entry),
                            "missing server"
                    )
            );
        }

        ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
        try {
            // The requested path is resolved to the store's relative form first, and that form is
            // used for the existence check, the reviewed action and the preview row. Then a later
            // export that sends back the action names the same file.
            ProjectionBlueprintFileStore.ResolvedPath resolved = ProjectionBlueprintFileStore.resolve(server, target.path());
            boolean exists = ProjectionBlueprintFileStore.exists(server, resolved.relativePath());
            // The overwrite flag of the built action equals whether the file exists now. Sending
            // it back as an EXPORT_FILE value therefore replaces an existing file, or creates a
            // new one, only while revision and checksum still match.
            String reviewedWriteAction = reviewedExportActionValue(
                    exportPackage.sourceRevision(),
                    exportPackage.sourceChecksum(),
                    resolved.relativePath(),
                    exists
            );
            // The structured row goes back in Result.exportPreview alongside the text message and
            // always carries the reviewed action, whether or not the file exists.
            ProjectionBlueprintLibraryView.ExportPreviewRow preview = ProjectionBlueprintLibraryView.exportPreviewRow(
                    entry.id(),
                    exportPackage.name(),
                    resolved.relativePath(),
                    exportPackage.sourceRevision(),
                    exportPackage.sourceChecksum(),
                    exportPackage.data().blockCount(),
                    exists,
                    target.overwrite(),
                    reviewedWriteAction
            );
            return Result.success(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_preview",
                            exportPackage.name(),
                            exportPackage.sourceId(),
                            resolved.relativePath(),
                            displayRevision(exportPackage.sourceRevision()),
                            displayChecksum(exportPackage.sourceChecksum()),
                            exportPackage.data().blockCount(),
                            yesNo(exists),
                            yesNo(target.overwrite()),
                            exists && !target.overwrite() ? reviewedWriteAction : "-"
                    ),
                    preview
            );
        } catch (IllegalArgumentException exception) {
            return Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    entry.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_path_invalid",
                            target.path(),
                            failureMessage(exception)
                    )
            );
        }
    }

    /**
     * Shared refusal for rename, delete and export policy changes. It names the entry's author, or
     * "unknown" when that is blank, and keeps the entry focused.
     */
    private static Result mutationForbidden(ProjectionBlueprintLibrary.Entry entry) {
        return Result.failure(
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                entry.id(),
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.mutation_forbidden",
                        entry.name(),
                        entry.id(),
                        displayActor(entry.author())
                )
        );
    }

    /**
     * Shows the reviewed fingerprint next to the package's current one. A review with no revision
     * is shown as "unknown" because revisionOrUnknown gives 0.
     */
    private static Result reviewedExportStale(ProjectionBlueprintLibrary.Entry entry,
                                              ExportReview review,
                                              ProjectionBlueprintExportPackage exportPackage) {
        return Result.failure(
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                entry.id(),
                Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_stale",
                        entry.name(),
                        entry.id(),
                        displayRevision(review.revisionOrUnknown()),
                        displayChecksum(review.checksum()),
                        displayRevision(exportPackage.sourceRevision()),
                        displayChecksum(exportPackage.sourceChecksum())
                )
        );
    }

    /**
     * Both callers pass only results whose status is not EXPORTED, so the message comes from one
     * of the first three cases.
     */
    private static Result exportFailure(ProjectionBlueprintReference reference, ProjectionBlueprintLibrary.ExportResult result) {
        return switch (result.status()) {
            case FORBIDDEN -> {
                ProjectionBlueprintLibrary.Entry entry = result.entry().orElse(null);
                yield Result.failure(
                        ProjectionBlueprintLibraryPage.View.ACTIVE,
                        reference.id(),
                        Component.translatable(
                                "command.etg_engineering.projection_blueprint.export_forbidden",
                                reference.name(),
                                reference.id(),
                                entry == null ? reference.id() : exportPolicyName(entry.exportPolicy())
                        )
                );
            }
            case REVISION_MISMATCH, CHECKSUM_MISMATCH -> {
                ProjectionBlueprintLibrary.Entry entry = result.entry().orElse(null);
                // The stale message compares the reference's revision and checksum with the server
                // entry's current revision. Without an entry, both server-side fields read
                // "unknown".
                ProjectionBlueprintLibrary.Revision serverRevision = entry == null ? null : entry.currentRevision();
                yield Result.failure(
                        ProjectionBlueprintLibraryPage.View.ACTIVE,
                        reference.id(),
                        Component.translatable(
                                "command.etg_engineering.projection_blueprint.export_stale",
                                reference.name(),
                                reference.id(),
                                displayRevision(reference.revision()),
                                displayChecksum(reference.checksum()),
                                serverRevision == null ? "unknown" : displayRevision(serverRevision.revision()),
                                serverRevision == null ? "unknown" : displayChecksum(serverRevision.checksum())
                        )
                );
            }
            case MISSING -> Result.failure(
                    ProjectionBlueprintLibraryPage.View.ACTIVE,
                    reference.id(),
                    Component.translatable(
                            "command.etg_engineering.projection_blueprint.export_missing_reference",
                            reference.name(),
                            reference.id()
                    )
            );
            // Listing EXPORTED keeps the switch exhaustive; it yields a success with an empty
            // message.
            case EXPORTED -> Result.success(ProjectionBlueprintLibraryPage.View.ACTIVE, reference.id(), Component.empty());
        };
    }

    /**
     * Picks the blank-id message for each action. Rename and delete share the inspect key, and
     * export and preview share one key. The other actions reuse their invalid-input keys with
     * empty fields.
     */
    private static Component idBlankMessage(Action action) {
        return switch (action) {
            case RENAME, DELETE -> Component.translatable("command.etg_engineering.projection_blueprint.inspect_id_blank");
            case SET_EXPORT_POLICY -> Component.translatable("command.etg_engineering.projection_blueprint.export_policy_id_blank");
            case SET_FILE_POLICY -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_policy_unknown",
                    "",
                    availableFileAccessModes()
            );
            case SET_FILE_LIMITS -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_limits_invalid",
                    "",
                    "",
                    65536L,
                    67108864L,
                    262144L,
                    268435456L
            );
            case EXPORT_FILE, PREVIEW_EXPORT_FILE -> Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank");
            case SET_FILE_BLUEPRINT_LIMIT -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_blueprint_limit_invalid",
                    "",
                    1,
                    16777216
            );
            case SET_RETENTION_LIMITS -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                    "",
                    "",
                    "",
                    1,
                    16,
                    1,
                    64,
                    0,
                    128
            );
            case PREVIEW_RETENTION_LIMITS -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                    "",
                    "",
                    "",
                    1,
                    16,
                    1,
                    64,
                    0,
                    128
            );
        };
    }

    /**
     * Picks the entry-not-found message for each action. The rename and delete keys take a name
     * and an id, and no name is known for a missing entry, so the id is passed for both.
     */
    private static Component missingMessage(Action action, String id) {
        return switch (action) {
            case RENAME -> Component.translatable("command.etg_engineering.projection_blueprint.rename_missing", id, id);
            case DELETE -> Component.translatable("command.etg_engineering.projection_blueprint.delete_missing", id, id);
            case SET_EXPORT_POLICY -> Component.translatable("command.etg_engineering.projection_blueprint.export_policy_missing", id);
            case SET_FILE_POLICY -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_policy_unknown",
                    id,
                    availableFileAccessModes()
            );
            case SET_FILE_LIMITS -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_limits_invalid",
                    id,
                    "",
                    65536L,
                    67108864L,
                    262144L,
                    268435456L
            );
            case EXPORT_FILE, PREVIEW_EXPORT_FILE -> Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id);
            case SET_FILE_BLUEPRINT_LIMIT -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_blueprint_limit_invalid",
                    id,
                    1,
                    16777216
            );
            case SET_RETENTION_LIMITS -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                    id,
                    "",
                    "",
                    1,
                    16,
                    1,
                    64,
                    0,
                    128
            );
            case PREVIEW_RETENTION_LIMITS -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                    id,
                    "",
                    "",
                    1,
                    16,
                    1,
                    64,
                    0,
                    128
            );
        };
    }

    /**
     * An export with no usable path is named after the entry id; the store is left to resolve and
     * check it.
     */
    private static String defaultExportPath(ProjectionBlueprintLibrary.Entry entry) {
        return entry.id();
    }

    private static ExportTarget exportTarget(ProjectionBlueprintLibrary.Entry entry, String requestedPath) {
        return exportTarget(defaultExportPath(entry), requestedPath);
    }

    /**
     * Parses an export value in a fixed order: trim, strip a leading "overwrite:"
     * case-insensitively, then parse an optional review part. "OVERWRITE: review:2|c1|a/b" gives
     * path "a/b", overwrite true and a review of revision 2 with checksum "c1".
     */
    private static ExportTarget exportTarget(String defaultPath, String requestedPath) {
        String normalized = requestedPath == null ? "" : requestedPath.trim();
        boolean overwrite = startsWithPrefix(normalized, EXPORT_OVERWRITE_PREFIX);
        if (overwrite) {
            normalized = normalized.substring(EXPORT_OVERWRITE_PREFIX.length()).trim();
        }

        ExportReview review = ExportReview.none();
        Optional<ReviewedExportPath> reviewedPath = reviewedExportPath(normalized);
        if (reviewedPath.isPresent()) {
            review = reviewedPath.get().review();
            normalized = reviewedPath.get().path();
        }

        // A blank path after the prefixes are removed falls back to defaultPath, so the flag and
        // the review still apply to the default file.
        return new ExportTarget(normalized.isBlank() ? defaultPath : normalized, overwrite, review);
    }

    /**
     * Returns empty unless the value starts with "review:" and its revision parses as an int. In
     * that case exportTarget keeps the whole text, including the "review:" prefix, as the path.
     */
    private static Optional<ReviewedExportPath> reviewedExportPath(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!startsWithPrefix(normalized, EXPORT_REVIEW_PREFIX)) {
            return Optional.empty();
        }

        String payload = normalized.substring(EXPORT_REVIEW_PREFIX.length());
        // The separator is quoted because "|" is a regex metacharacter. The limit of 3 keeps any
        // further "|" inside the path: "4|ab|x|y" gives revision 4, checksum "ab" and path "x|y".
        String[] parts = payload.split("\\Q" + EXPORT_REVIEW_SEPARATOR + "\\E", 3);
        // With fewer than two separators the payload cannot hold revision, checksum and path, so
        // the text is not treated as a review.
        if (parts.length != 3) {
            return Optional.empty();
        }

        try {
            int revision = Integer.parseInt(parts[0].trim());
            return Optional.of(new ReviewedExportPath(new ExportReview(revision, parts[1].trim()), parts[2].trim()));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Compares case-insensitively, so "Overwrite:" and "REVIEW:" also match. regionMatches returns
     * false when the value is shorter than the prefix, so no length check is needed.
     */
    private static boolean startsWithPrefix(String value, String prefix) {
        String normalized = value == null ? "" : value;
        return normalized.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * The translation key is built from the policy id, so every policy id needs a matching key
     * ending with that id.
     */
    private static Component exportPolicyName(ProjectionBlueprintLibrary.ExportPolicy policy) {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy." + policy.id());
    }

    private static Component yesNo(boolean value) {
        return Component.translatable(
                "command.etg_engineering.projection_blueprint.boolean." + (value ? "yes" : "no")
        );
    }

    private static String availableFileAccessModes() {
        return String.join(", ", ProjectionBlueprintFileAccessPolicy.AccessMode.ids());
    }

    /**
     * A null or blank reason id maps to the "blocked" key, so a refusal always has a translatable
     * reason.
     */
    private static Component auditAccessReason(String accessId) {
        String normalizedId = accessId != null && !accessId.isBlank() ? accessId : "blocked";
        return Component.translatable("command.etg_engineering.projection_blueprint.audit_access." + normalizedId);
    }

    private static String displayChecksum(String checksum) {
        return checksum != null && !checksum.isBlank() ? checksum : "none";
    }

    /**
     * Zero and negative revisions read as "unknown". This covers both an absent review revision
     * and the clamped value 0.
     */
    private static String displayRevision(int revision) {
        return revision > 0 ? Integer.toString(revision) : "unknown";
    }

    private static String displayActor(String actor) {
        return actor != null && !actor.isBlank() ? actor : "unknown";
    }

    /**
     * Falls back to the exception class name, such as "IOException", when the message is null or
     * blank, so the message never has an empty reason.
     */
    private static String failureMessage(Exception exception) {
        String message = exception.getMessage();
        return message != null && !message.isBlank() ? message : exception.getClass().getSimpleName();
    }

    /**
     * Accepts two numbers separated by spaces, "/" or ",". "65536, 262144" becomes "65536
     * 262144", and \s+ splits it into two parts. Negative numbers parse and are left for the
     * caller's range checks.
     */
    private static Optional<FileLimits> parseFileLimits(String limitsText) {
        String normalized = limitsText == null ? "" : limitsText.trim();
        if (normalized.isBlank()) {
            return Optional.empty();
        }

        // Separators are replaced after trimming, so a leading separator such as "/1 2" leaves an
        // empty first part; that gives three parts and is rejected.
        String[] parts = normalized.replace('/', ' ').replace(',', ' ').split("\\s+");
        if (parts.length != 2) {
            return Optional.empty();
        }

        try {
            return Optional.of(new FileLimits(Long.parseLong(parts[0]), Long.parseLong(parts[1])));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Any text Integer.parseInt accepts is returned, including "+7", "0" and "-3". Blank text,
     * text out of int range and non-digits give empty.
     */
    private static Optional<Integer> parsePositiveInt(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(Integer.parseInt(normalized));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Same separator rules as parseFileLimits, but it needs exactly three ints, in order:
     * revisions, history events, deleted entries. "4/32/16" gives (4, 32, 16).
     */
    private static Optional<RetentionLimits> parseRetentionLimits(String limitsText) {
        String normalized = limitsText == null ? "" : limitsText.trim();
        if (normalized.isBlank()) {
            return Optional.empty();
        }

        String[] parts = normalized.replace('/', ' ').replace(',', ' ').split("\\s+");
        if (parts.length != 3) {
            return Optional.empty();
        }

        try {
            return Optional.of(new RetentionLimits(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])
            ));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Zero and negative values are shown as empty text in invalid-input messages, the same as
     * values that did not parse.
     */
    private static String displayLimit(long limit) {
        return limit > 0L ? Long.toString(limit) : "";
    }

    /**
     * Trims before measuring, so surrounding spaces never use up the limit. A 130-character id
     * keeps its first 128 characters, which can turn it into a different id for lookup.
     */
    private static String trimToLength(String value, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * The order of constants is not used by this class; dispatch is by identity in execute and the
     * message switches.
     */
    public enum Action {
        RENAME,
        DELETE,
        SET_EXPORT_POLICY,
        SET_FILE_POLICY,
        SET_FILE_LIMITS,
        EXPORT_FILE,
        SET_FILE_BLUEPRINT_LIMIT,
        SET_RETENTION_LIMITS,
        PREVIEW_RETENTION_LIMITS,
        PREVIEW_EXPORT_FILE
    }

    /**
     * Outcome sent back to the page. refreshView chooses the view to reload, detailId the entry to
     * focus (empty for none), message the text to show, and exportPreview a row filled only by a
     * successful preview.
     */
    public record Result(boolean success,
                         ProjectionBlueprintLibraryPage.View refreshView,
                         String detailId,
                         Component message,
                         Optional<ProjectionBlueprintLibraryView.ExportPreviewRow> exportPreview) {
        /**
         * Null arguments become ACTIVE, "", an empty component and an empty Optional, so readers
         * of a Result never see null fields.
         */
        public Result {
            refreshView = refreshView == null ? ProjectionBlueprintLibraryPage.View.ACTIVE : refreshView;
            detailId = detailId == null ? "" : detailId;
            message = message == null ? Component.empty() : message;
            exportPreview = exportPreview == null ? Optional.empty() : exportPreview;
        }

        public Result(boolean success, ProjectionBlueprintLibraryPage.View refreshView, String detailId, Component message) {
            this(success, refreshView, detailId, message, Optional.empty());
        }

        private static Result success(ProjectionBlueprintLibraryPage.View refreshView, String detailId, Component message) {
            return new Result(true, refreshView, detailId, message, Optional.empty());
        }

        private static Result success(ProjectionBlueprintLibraryPage.View refreshView,
                                      String detailId,
                                      Component message,
                                      ProjectionBlueprintLibraryView.ExportPreviewRow exportPreview) {
            // ofNullable lets a null preview row become an empty Optional instead of throwing.
            return new Result(true, refreshView, detailId, message, Optional.ofNullable(exportPreview));
        }

        private static Result failure(ProjectionBlueprintLibraryPage.View refreshView, String detailId, Component message) {
            return new Result(false, refreshView, detailId, message, Optional.empty());
        }
    }

    private record ReviewedExportPath(ExportReview review, String path) {
    }

    /**
     * Revision is optional so that none() can stand for no review at all. A review parsed from
     * text always has a revision, clamped to at least 0, so isPresent is true for every parsed
     * review.
     */
    private record ExportReview(Optional<Integer> revision, String checksum) {
        private ExportReview(int revision, String checksum) {
            this(Optional.of(Math.max(0, revision)), checksum);
        }

        private ExportReview {
            revision = revision == null ? Optional.empty() : revision;
            checksum = checksum == null ? "" : checksum;
        }

        private static ExportReview none() {
            return new ExportReview(Optional.<Integer>empty(), "");
        }

        private boolean isPresent() {
            return this.revision.isPresent() || !this.checksum.isBlank();
        }

        /**
         * A revision of 0 or an absent revision matches any current revision. A blank checksum
         * matches any checksum; otherwise the comparison is exact and case-sensitive, with a null
         * current checksum treated as empty.
         */
        private boolean matches(int currentRevision, String currentChecksum) {
            if (this.revision.isPresent() && this.revision.get() > 0 && this.revision.get() != currentRevision) {
                return false;
            }
            return this.checksum.isBlank() || this.checksum.equals(currentChecksum == null ? "" : currentChecksum);
        }

        /**
         * 0 doubles as "no revision recorded", which displayRevision shows as "unknown".
         */
        private int revisionOrUnknown() {
            return this.revision.orElse(0);
        }
    }

    /**
     * Public form of a parsed review for callers outside this class. Its matches gives the same
     * answers as ExportReview.matches for the same revision and checksum.
     */
    public record ExportReviewFingerprint(int revision, String checksum) {
        public ExportReviewFingerprint {
            // Negative revisions become 0 and so act as a wildcard in matches.
            revision = Math.max(0, revision);
            checksum = checksum == null ? "" : checksum;
        }

        public boolean matches(int currentRevision, String currentChecksum) {
            if (this.revision > 0 && this.revision != currentRevision) {
                return false;
            }
            return this.checksum.isBlank() || this.checksum.equals(currentChecksum == null ? "" : currentChecksum);
        }
    }

    /**
     * Kept as long, and range checked by the file access policy, not here.
     */
    private record FileLimits(long maxCompressedBytes, long maxDecompressedBytes) {
    }

    private record RetentionLimits(int revisions, int historyEvents, int deletedEntries) {
    }

    /**
     * Result of parsing an export value: the path to use (never blank once a default is given),
     * whether an existing file may be replaced, and the optional review fingerprint.
     */
    private record ExportTarget(String path, boolean overwrite, ExportReview review) {
    }
}
