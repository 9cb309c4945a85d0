/*
 * Builds one immutable, paginated page of a blueprint library screen for one of four views: active
 * entries, entries written by the caller, deleted entries, or external blueprint files on the
 * server. The public create overloads differ only in how the actor, server and file limits are
 * supplied, and all of them funnel into createInternal. It resolves file access, looks up an
 * optional audit detail, then hands off to activePage, deletedPage or filesPage. Each of those
 * filters its source list, cuts a window of at most ten rows with pageWindow, maps the rows and
 * builds the record, whose compact constructor clamps counts and replaces nulls. The files view
 * can also inspect one external file and report a failure as an error row rather than throwing.
 */
package com.weldatra.engineering.projection;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Snapshot of one rendered page; only the list matching the view is filled by the builders below,
 * and the others are left empty. Counts describe the whole library, not only the visible rows:
 * totalMatches is the size after filtering, while totalActiveEntries and totalDeletedEntries are
 * the unfiltered library sizes.
 */
public record ProjectionBlueprintLibraryPage(View view,
                                             ProjectionBlueprintLibraryFilter filter,
                                             int page,
                                             int totalPages,
                                             int totalMatches,
                                             int totalActiveEntries,
                                             int totalDeletedEntries,
                                             List<ProjectionBlueprintLibraryView.EntryRow> entries,
                                             List<ProjectionBlueprintLibraryView.DeletedEntryRow> deletedEntries,
                                             List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFiles,
                                             Optional<ProjectionBlueprintLibraryView.ExternalPreviewRow> externalPreview,
                                             Optional<ProjectionBlueprintLibraryView.ExternalPreviewErrorRow> externalPreviewError,
                                             Optional<ProjectionBlueprintLibraryView.ExportPreviewRow> exportPreview,
                                             ProjectionBlueprintLibraryView.FileAccess fileAccess,
                                             Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail) {
    /**
     * Rows per page; pageWindow uses it to compute both the page count and the slice bounds.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Shorter form for callers that only have plain search text; it turns the text into a filter
     * and leaves the file list, both external previews and the export preview empty.
     */
    public ProjectionBlueprintLibraryPage(View view,
                                          String query,
                                          int page,
                                          int totalPages,
                                          int totalMatches,
                                          int totalActiveEntries,
                                          int totalDeletedEntries,
                                          List<ProjectionBlueprintLibraryView.EntryRow> entries,
                                          List<ProjectionBlueprintLibraryView.DeletedEntryRow> deletedEntries,
                                          ProjectionBlueprintLibraryView.FileAccess fileAccess,
                                          Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail) {
        this(
                view,
                ProjectionBlueprintLibraryFilter.text(query),
                page,
                totalPages,
                totalMatches,
                totalActiveEntries,
                totalDeletedEntries,
                entries,
                deletedEntries,
                List.of(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                fileAccess,
                detail
        );
    }

    /**
     * Normalizes every component, so later code can read any list or Optional without null checks;
     * only fileAccess is mandatory and throws NullPointerException when null.
     */
    public ProjectionBlueprintLibraryPage {
        view = view == null ? View.ACTIVE : view;
        filter = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
        // totalPages is clamped before page because the page clamp reads the clamped value; with
        // page 7 and totalPages 0 this yields totalPages 1 and page 1, and the opposite order
        // would leave page at 0.
        totalPages = Math.max(1, totalPages);
        // Keeps page in 1..totalPages even if a caller passes a stale or negative number, e.g.
        // page 9 of 3 becomes 3 and page -2 becomes 1.
        page = Math.max(1, Math.min(page, totalPages));
        // Negative counts are raised to zero so the screen never shows a negative total.
        totalMatches = Math.max(0, totalMatches);
        totalActiveEntries = Math.max(0, totalActiveEntries);
        totalDeletedEntries = Math.max(0, totalDeletedEntries);
        // List.copyOf gives an unmodifiable list and throws NullPointerException on a null
        // element, so a row list with null rows fails here rather than during rendering.
        entries = entries == null ? List.of() : List.copyOf(entries);
        deletedEntries = deletedEntries == null ? List.of() : List.copyOf(deletedEntries);
        externalFiles = externalFiles == null ? List.of() : List.copyOf(externalFiles);
        externalPreview = externalPreview == null ? Optional.empty() : externalPreview;
        externalPreviewError = externalPreviewError == null ? Optional.empty() : externalPreviewError;
        exportPreview = exportPreview == null ? Optional.empty() : exportPreview;
        // Without file access the page cannot decide what file actions to offer, so a missing
        // value fails fast here instead of being defaulted like the other components.
        Objects.requireNonNull(fileAccess, "fileAccess");
        detail = detail == null ? Optional.empty() : detail;
    }

    /**
     * Form used by the page builders below; it leaves only the export preview empty, which
     * withExportPreview can add later.
     */
    public ProjectionBlueprintLibraryPage(View view,
                                          ProjectionBlueprintLibraryFilter filter,
                                          int page,
                                          int totalPages,
                                          int totalMatches,
                                          int totalActiveEntries,
                                          int totalDeletedEntries,
                                          List<ProjectionBlueprintLibraryView.EntryRow> entries,
                                          List<ProjectionBlueprintLibraryView.DeletedEntryRow> deletedEntries,
                                          List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFiles,
                                          Optional<ProjectionBlueprintLibraryView.ExternalPreviewRow> externalPreview,
                                          Optional<ProjectionBlueprintLibraryView.ExternalPreviewErrorRow> externalPreviewError,
                                          ProjectionBlueprintLibraryView.FileAccess fileAccess,
                                          Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail) {
        this(view, filter, page, totalPages, totalMatches, totalActiveEntries,
                totalDeletedEntries, entries, deletedEntries, externalFiles,
                externalPreview, externalPreviewError, Optional.empty(), fileAccess, detail);
    }

    /**
     * Form without any external preview or preview error, delegating to the canonical constructor
     * with three empty Optionals.
     */
    public ProjectionBlueprintLibraryPage(View view,
                                          ProjectionBlueprintLibraryFilter filter,
                                          int page,
                                          int totalPages,
                                          int totalMatches,
                                          int totalActiveEntries,
                                          int totalDeletedEntries,
                                          List<ProjectionBlueprintLibraryView.EntryRow> entries,
                                          List<ProjectionBlueprintLibraryView.DeletedEntryRow> deletedEntries,
                                          List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFiles,
                                          ProjectionBlueprintLibraryView.FileAccess fileAccess,
                                          Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail) {
        this(view, filter, page, totalPages, totalMatches, totalActiveEntries,
                totalDeletedEntries, entries, deletedEntries, externalFiles,
                Optional.empty(), Optional.empty(), Optional.empty(), fileAccess, detail);
    }

    /**
     * Derived from the filter rather than stored, so it always agrees with the filter the page was
     * built from.
     */
    public String query() {
        return filter.text();
    }

    /**
     * Returns a copy that differs only in the export preview, because record components cannot be
     * changed in place; the canonical constructor runs again, so a null argument becomes
     * Optional.empty().
     */
    public ProjectionBlueprintLibraryPage withExportPreview(Optional<ProjectionBlueprintLibraryView.ExportPreviewRow> preview) {
        return new ProjectionBlueprintLibraryPage(
                view,
                filter,
                page,
                totalPages,
                totalMatches,
                totalActiveEntries,
                totalDeletedEntries,
                entries,
                deletedEntries,
                externalFiles,
                externalPreview,
                externalPreviewError,
                preview,
                fileAccess,
                detail
        );
    }

    /**
     * Text-query convenience that converts the query to a filter and calls the server-less filter
     * overload, so the FILES view built through it has no file rows and no preview.
     */
    public static ProjectionBlueprintLibraryPage create(ProjectionBlueprintLibrary library,
                                                        String actor,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                        View view,
                                                        String query,
                                                        int requestedPage,
                                                        String detailId) {
        return create(library, actor, operator, fileAccessMode, view,
                ProjectionBlueprintLibraryFilter.text(query), requestedPage, detailId);
    }

    /**
     * Uses fixed limits for compressed bytes, decompressed bytes and blueprint cells instead of a
     * policy, passes no player object, and requests no external preview.
     */
    public static ProjectionBlueprintLibraryPage create(MinecraftServer server,
                                                        ProjectionBlueprintLibrary library,
                                                        String actor,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId) {
        // The three literal values fill the maxCompressedBytes, maxDecompressedBytes and
        // maxBlueprintCells slots of createInternal; the same values repeat in each overload that
        // takes an access mode instead of a policy.
        return createInternal(
                server,
                library,
                actor,
                null,
                operator,
                fileAccessMode,
                8388608L,
                33554432L,
                262144,
                view,
                filter,
                requestedPage,
                detailId,
                "",
                ""
        );
    }

    /**
     * Player-based variant: the actor name is the player's scoreboard name, or empty when no
     * player is given, and the player object is also passed on for access checks.
     */
    public static ProjectionBlueprintLibraryPage create(MinecraftServer server,
                                                        ProjectionBlueprintLibrary library,
                                                        ServerPlayer actorPlayer,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId) {
        return createInternal(
                server,
                library,
                actorPlayer == null ? "" : actorPlayer.getScoreboardName(),
                actorPlayer,
                operator,
                fileAccessMode,
                8388608L,
                33554432L,
                262144,
                view,
                filter,
                requestedPage,
                detailId,
                "",
                ""
        );
    }

    /**
     * String-actor variant that can also request a preview of one external file by format id and
     * path.
     */
    public static ProjectionBlueprintLibraryPage create(MinecraftServer server,
                                                        ProjectionBlueprintLibrary library,
                                                        String actor,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId,
                                                        String externalFormatId,
                                                        String externalPath) {
        return createInternal(
                server,
                library,
                actor,
                null,
                operator,
                fileAccessMode,
                8388608L,
                33554432L,
                262144,
                view,
                filter,
                requestedPage,
                detailId,
                externalFormatId,
                externalPath
        );
    }

    /**
     * Player-based variant that also carries the external preview request; a null player yields an
     * empty actor name, which later matches no owned entries.
     */
    public static ProjectionBlueprintLibraryPage create(MinecraftServer server,
                                                        ProjectionBlueprintLibrary library,
                                                        ServerPlayer actorPlayer,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId,
                                                        String externalFormatId,
                                                        String externalPath) {
        return createInternal(
                server,
                library,
                actorPlayer == null ? "" : actorPlayer.getScoreboardName(),
                actorPlayer,
                operator,
                fileAccessMode,
                8388608L,
                33554432L,
                262144,
                view,
                filter,
                requestedPage,
                detailId,
                externalFormatId,
                externalPath
        );
    }

    /**
     * Server-less variant; with a null server the FILES view lists no files and skips the preview.
     */
    public static ProjectionBlueprintLibraryPage create(ProjectionBlueprintLibrary library,
                                                        String actor,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId) {
        return createInternal(
                null,
                library,
                actor,
                null,
                operator,
                fileAccessMode,
                8388608L,
                33554432L,
                262144,
                view,
                filter,
                requestedPage,
                detailId,
                "",
                ""
        );
    }

    /**
     * Policy-based form without a preview request; it passes empty format and path strings, which
     * externalPreview treats as no preview.
     */
    public static ProjectionBlueprintLibraryPage create(MinecraftServer server,
                                                        ProjectionBlueprintLibrary library,
                                                        ServerPlayer actorPlayer,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy fileAccessPolicy,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId) {
        return create(
                server,
                library,
                actorPlayer,
                operator,
                fileAccessPolicy,
                view,
                filter,
                requestedPage,
                detailId,
                "",
                ""
        );
    }

    /**
     * Takes mode and all three limits from a policy object, so these are the only overloads where
     * the limits are not the fixed literals.
     */
    public static ProjectionBlueprintLibraryPage create(MinecraftServer server,
                                                        ProjectionBlueprintLibrary library,
                                                        ServerPlayer actorPlayer,
                                                        boolean operator,
                                                        ProjectionBlueprintFileAccessPolicy fileAccessPolicy,
                                                        View view,
                                                        ProjectionBlueprintLibraryFilter filter,
                                                        int requestedPage,
                                                        String detailId,
                                                        String externalFormatId,
                                                        String externalPath) {
        // A null policy is replaced by a freshly constructed one, so its mode and limits act as
        // the defaults here.
        ProjectionBlueprintFileAccessPolicy policy = fileAccessPolicy == null
                ? new ProjectionBlueprintFileAccessPolicy()
                : fileAccessPolicy;
        return createInternal(
                server,
                library,
                actorPlayer == null ? "" : actorPlayer.getScoreboardName(),
                actorPlayer,
                operator,
                policy.mode(),
                policy.maxCompressedBytes(),
                policy.maxDecompressedBytes(),
                policy.maxBlueprintCells(),
                view,
                filter,
                requestedPage,
                detailId,
                externalFormatId,
                externalPath
        );
    }

    /**
     * Shared builder behind every create overload. Only library is required; a null view becomes
     * ACTIVE, a null actor becomes empty, a null filter becomes EMPTY, and a null mode becomes the
     * policy default.
     */
    private static ProjectionBlueprintLibraryPage createInternal(MinecraftServer server,
                                                                 ProjectionBlueprintLibrary library,
                                                                 String actor,
                                                                 ServerPlayer actorPlayer,
                                                                 boolean operator,
                                                                 ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode,
                                                                 long maxCompressedBytes,
                                                                 long maxDecompressedBytes,
                                                                 int maxBlueprintCells,
                                                                 View view,
                                                                 ProjectionBlueprintLibraryFilter filter,
                                                                 int requestedPage,
                                                                 String detailId,
                                                                 String externalFormatId,
                                                                 String externalPath) {
        Objects.requireNonNull(library, "library");
        View normalizedView = view == null ? View.ACTIVE : view;
        String normalizedActor = actor == null ? "" : actor;
        ProjectionBlueprintLibraryFilter normalizedFilter = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = fileAccessMode == null
                ? ProjectionBlueprintFileAccessPolicy.DEFAULT_MODE
                : fileAccessMode;
        // Access is computed once for the whole page and combines the caller's rights with the
        // file limits and the library's retention limits, so the page can show both in one place.
        ProjectionBlueprintLibraryView.FileAccess access = ProjectionBlueprintLibraryView.fileAccess(
                mode,
                normalizedActor,
                operator,
                actorPlayer,
                maxCompressedBytes,
                maxDecompressedBytes,
                maxBlueprintCells,
                library.maxRetainedRevisions(),
                library.maxRetainedHistoryEvents(),
                library.maxRetainedDeletedEntries()
        );
        List<ProjectionBlueprintLibrary.Entry> allEntries = library.entries();
        List<ProjectionBlueprintLibrary.DeletedEntry> allDeletedEntries = library.deletedEntries();
        // The detail is looked up before the view is chosen, so a selected entry's audit row
        // appears on every view, and a deleted entry can be shown while the active list is open.
        Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail = detailRow(
                library,
                normalizedActor,
                operator,
                mode,
                detailId,
                actorPlayer
        );
        // The deleted view drops the block-range part of the filter before matching, and passes
        // the full deleted list so its total can still be reported.
        if (normalizedView == View.DELETED) {
            return deletedPage(normalizedView, normalizedFilter.withoutBlockRange(), requestedPage, allEntries.size(), allDeletedEntries, access, detail);
        }
        // The files view drops entry-only filter parts, since file rows are matched only on the
        // text of the filter.
        if (normalizedView == View.FILES) {
            return filesPage(normalizedView, normalizedFilter.withoutEntryOnlyFilters(), requestedPage, allEntries.size(), allDeletedEntries.size(), server, access, normalizedActor, actorPlayer, operator, mode, detail, externalFormatId, externalPath);
        }
        // ACTIVE and OWNED both end here; OWNED is narrowed inside activePage.
        return activePage(normalizedView, normalizedFilter, requestedPage, allEntries, allDeletedEntries.size(), normalizedActor, actorPlayer, operator, mode, access, detail);
    }

    /**
     * Builds an ACTIVE or OWNED page. Ownership is applied first and the filter second, then one
     * page is sliced from the result; totalMatches reports the narrowed size while
     * totalActiveEntries stays the full library size.
     */
    private static ProjectionBlueprintLibraryPage activePage(View view,
                                                             ProjectionBlueprintLibraryFilter filter,
                                                             int requestedPage,
                                                             List<ProjectionBlueprintLibrary.Entry> allEntries,
                                                             int totalDeletedEntries,
                                                             String actor,
                                                             ServerPlayer actorPlayer,
                                                             boolean operator,
                                                             ProjectionBlueprintFileAccessPolicy.AccessMode mode,
                                                             ProjectionBlueprintLibraryView.FileAccess access,
                                                             Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail) {
        List<ProjectionBlueprintLibrary.Entry> entries = allEntries;
        // With a blank actor the OWNED view becomes empty rather than listing entries whose author
        // is blank.
        if (view == View.OWNED) {
            entries = entries.stream()
                    .filter(entry -> !actor.isBlank() && actor.equals(entry.author()))
                    .toList();
        }
        // A blank filter skips the query step and keeps the list as given.
        if (!filter.isBlank()) {
            entries = filter.activeEntryQuery().filter(entries);
        }
        // The window is computed on the filtered size, so the page count follows the matches; 23
        // matches with page 5 requested gives page 3 showing entries 20 to 22.
        PageWindow window = pageWindow(entries.size(), requestedPage);
        // Only the visible slice is mapped to rows, so per-entry access checks run for at most
        // PAGE_SIZE entries.
        List<ProjectionBlueprintLibraryView.EntryRow> rows = entries.subList(window.start(), window.end()).stream()
                .map(entry -> ProjectionBlueprintLibraryView.entryRow(entry, actor, operator, mode, actorPlayer))
                .toList();
        return new ProjectionBlueprintLibraryPage(
                view,
                filter,
                window.page(),
                window.totalPages(),
                entries.size(),
                allEntries.size(),
                totalDeletedEntries,
                rows,
                List.of(),
                List.of(),
                Optional.empty(),
                Optional.empty(),
                access,
                detail
        );
    }

    /**
     * Builds the DELETED page; filtering uses the deleted-entry match of the filter, and row
     * mapping needs no actor because deleted rows are built from the entry alone.
     */
    private static ProjectionBlueprintLibraryPage deletedPage(View view,
                                                              ProjectionBlueprintLibraryFilter filter,
                                                              int requestedPage,
                                                              int totalActiveEntries,
                                                              List<ProjectionBlueprintLibrary.DeletedEntry> allDeletedEntries,
                                                              ProjectionBlueprintLibraryView.FileAccess access,
                                                              Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail) {
        List<ProjectionBlueprintLibrary.DeletedEntry> deletedEntries = allDeletedEntries;
        // Matching is skipped for a blank filter, keeping every deleted entry.
        if (!filter.isBlank()) {
            deletedEntries = deletedEntries.stream()
                    .filter(filter::matchesDeletedEntry)
                    .toList();
        }
        // totalMatches is the filtered count, while totalDeletedEntries stays the size of the
        // unfiltered deleted list.
        PageWindow window = pageWindow(deletedEntries.size(), requestedPage);
        List<ProjectionBlueprintLibraryView.DeletedEntryRow> rows = deletedEntries.subList(window.start(), window.end()).stream()
                .map(ProjectionBlueprintLibraryView::deletedEntryRow)
                .toList();
        return new ProjectionBlueprintLibraryPage(
                view,
                filter,
                window.page(),
                window.totalPages(),
                deletedEntries.size(),
                totalActiveEntries,
                allDeletedEntries.size(),
                List.of(),
                rows,
                List.of(),
                Optional.empty(),
                Optional.empty(),
                access,
                detail
        );
    }

    /**
     * Builds the FILES page: lists external files with per-file access, narrows them by text,
     * slices one page, and attaches the preview result.
     */
    private static ProjectionBlueprintLibraryPage filesPage(View view,
                                                            ProjectionBlueprintLibraryFilter filter,
                                                            int requestedPage,
                                                            int totalActiveEntries,
                                                            int totalDeletedEntries,
                                                            MinecraftServer server,
                                                            ProjectionBlueprintLibraryView.FileAccess access,
                                                            String actor,
                                                            ServerPlayer actorPlayer,
                                                            boolean operator,
                                                            ProjectionBlueprintFileAccessPolicy.AccessMode mode,
                                                            Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detail,
                                                            String externalFormatId,
                                                            String externalPath) {
        // The listing comes back empty when there is no server, listing is not allowed, or the
        // store throws, so those cases look like an empty folder.
        List<ProjectionBlueprintLibraryView.ExternalFileRow> files = externalFiles(server, access, actor, actorPlayer, operator, mode);
        // Only the text part is checked here, not the whole filter, because files have nothing
        // else to match against.
        if (!filter.text().isBlank()) {
            files = files.stream()
                    .filter(row -> matchesExternalFile(filter.text(), row))
                    .toList();
        }
        // The preview is resolved from its own format id and path, independent of the filter and
        // page, so it can show a file that is not on the visible page.
        ExternalPreviewResult preview = externalPreview(server, access, actor, actorPlayer, operator, mode, externalFormatId, externalPath);
        PageWindow window = pageWindow(files.size(), requestedPage);
        // The stream copies the slice into its own list instead of keeping a subList view backed
        // by the larger list.
        List<ProjectionBlueprintLibraryView.ExternalFileRow> rows = files.subList(window.start(), window.end()).stream()
                .toList();
        return new ProjectionBlueprintLibraryPage(
                view,
                filter,
                window.page(),
                window.totalPages(),
                files.size(),
                totalActiveEntries,
                totalDeletedEntries,
                List.of(),
                List.of(),
                rows,
                preview.row(),
                preview.error(),
                access,
                detail
        );
    }

    /**
     * Inspects one external file and always returns a result instead of throwing: empty when no
     * preview was asked for, a row on success, or an error row carrying a short reason.
     */
    private static ExternalPreviewResult externalPreview(MinecraftServer server,
                                                         ProjectionBlueprintLibraryView.FileAccess access,
                                                         String actor,
                                                         ServerPlayer actorPlayer,
                                                         boolean operator,
                                                         ProjectionBlueprintFileAccessPolicy.AccessMode mode,
                                                         String externalFormatId,
                                                         String externalPath) {
        // Inputs are trimmed so that whitespace-only values count as absent.
        String formatId = externalFormatId == null ? "" : externalFormatId.trim();
        String path = externalPath == null ? "" : externalPath.trim();
        // A missing server, format id or path means no preview at all; neither a row nor an error
        // is produced.
        if (server == null || formatId.isBlank() || path.isBlank()) {
            return ExternalPreviewResult.empty();
        }
        Optional<ProjectionExternalBlueprintPreview.Format> format = ProjectionExternalBlueprintPreview.formatById(formatId);
        // An unknown format is reported with the id as typed, because no canonical id exists for
        // it.
        if (format.isEmpty()) {
            return ExternalPreviewResult.error(formatId, path, "unknown format");
        }
        String relativePath;
        // Path resolution can reject a path by throwing IllegalArgumentException; that error keeps
        // the path as typed, since no relative path was produced.
        try {
            relativePath = format.get().resolveRelativePath(server, path);
        } catch (IllegalArgumentException exception) {
            return ExternalPreviewResult.error(format.get().id(), path, failureMessage(exception));
        }
        // Inspect permission is the gate: without it the file is never read, and the error names
        // the reason id.
        ProjectionBlueprintAccess.AccessResult inspectAccess = ProjectionBlueprintAccess.fileOperationResult(
                actorPlayer,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
                false,
                mode,
                format.get().id(),
                relativePath
        );
        if (!inspectAccess.allowed()) {
            return ExternalPreviewResult.error(format.get().id(), relativePath, "inspect denied: " + inspectAccess.reasonId());
        }
        // Import permission does not block the preview; its result is only passed into inspect and
        // attached to the row, so the screen can show whether an import would be allowed.
        ProjectionBlueprintAccess.AccessResult importAccess = ProjectionBlueprintAccess.fileOperationResult(
                actorPlayer,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
                false,
                mode,
                format.get().id(),
                relativePath
        );
        try {
            return ExternalPreviewResult.row(ProjectionExternalBlueprintPreview.inspect(
                    server,
                    format.get(),
                    relativePath,
                    importAccess.allowed(),
                    null
            ).withImportAccess(importAccess.reasonId()));
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            // A file over the limits gets a reason listing its counts, built by
            // limitFailureMessage.
            return ExternalPreviewResult.error(format.get().id(), relativePath, limitFailureMessage(exception));
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            return ExternalPreviewResult.error(format.get().id(), relativePath, "malformed");
        } catch (NoSuchFileException exception) {
            // NoSuchFileException is an IOException, so it has to be caught before the combined
            // IOException catch or it would fall into the generic message.
            return ExternalPreviewResult.error(format.get().id(), relativePath, "missing");
        } catch (IOException | RuntimeException exception) {
            // Any other I/O or runtime failure is reported by its message, or by its class name
            // when the message is empty.
            return ExternalPreviewResult.error(format.get().id(), relativePath, failureMessage(exception));
        }
    }

    /**
     * Resolves the optional audit detail for a selected entry id. A null or blank id gives no
     * detail; otherwise the active entry wins over a deleted entry with the same id, and an id
     * found in neither gives an empty result.
     */
    private static Optional<ProjectionBlueprintLibraryView.AuditDetailRow> detailRow(ProjectionBlueprintLibrary library,
                                                                                     String actor,
                                                                                     boolean operator,
                                                                                     ProjectionBlueprintFileAccessPolicy.AccessMode mode,
                                                                                     String detailId,
                                                                                     ServerPlayer actorPlayer) {
        String id = detailId == null ? "" : detailId.trim();
        if (id.isBlank()) {
            return Optional.empty();
        }
        Optional<ProjectionBlueprintLibrary.Entry> active = library.find(id);
        if (active.isPresent()) {
            return Optional.of(ProjectionBlueprintLibraryView.auditDetailRow(active.get(), actor, operator, mode, actorPlayer));
        }
        // The deleted-entry variant of the audit row is built without the player object.
        return library.findDeleted(id).map(entry -> ProjectionBlueprintLibraryView.auditDetailRow(entry, actor, operator, mode));
    }

    /**
     * Lists external files when a server exists and the access allows listing; an IOException from
     * the store is swallowed and yields an empty list.
     */
    private static List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFiles(MinecraftServer server,
                                                                                       ProjectionBlueprintLibraryView.FileAccess access,
                                                                                       String actor,
                                                                                       ServerPlayer actorPlayer,
                                                                                       boolean operator,
                                                                                       ProjectionBlueprintFileAccessPolicy.AccessMode mode) {
        if (server == null || !access.canList()) {
            return List.of();
        }
        try {
            return externalFileRows(ProjectionBlueprintFileStore.listExternal(server), actor, actorPlayer, operator, mode);
        } catch (IOException ignored) {
            return List.of();
        }
    }

    /**
     * Package-visible and given an already fetched listing, so rows can be built without a server;
     * a null or empty listing yields an empty list.
     */
    static List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFileRows(List<ProjectionBlueprintFileStore.ExternalFileEntry> entries,
                                                                                 String actor,
                                                                                 ServerPlayer actorPlayer,
                                                                                 boolean operator,
                                                                                 ProjectionBlueprintFileAccessPolicy.AccessMode mode) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        return entries.stream()
                .map(entry -> externalFileRow(entry, actor, actorPlayer, operator, mode))
                .toList();
    }

    /**
     * Runs two separate permission checks, inspect and import, for one file, and stores both
     * allowed flags and both reason ids, so the row can explain each action on its own.
     */
    private static ProjectionBlueprintLibraryView.ExternalFileRow externalFileRow(ProjectionBlueprintFileStore.ExternalFileEntry entry,
                                                                                   String actor,
                                                                                   ServerPlayer actorPlayer,
                                                                                   boolean operator,
                                                                                   ProjectionBlueprintFileAccessPolicy.AccessMode mode) {
        ProjectionBlueprintAccess.AccessResult inspectAccess = ProjectionBlueprintAccess.fileOperationResult(
                actorPlayer,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
                false,
                mode,
                entry.formatId(),
                entry.relativePath()
        );
        ProjectionBlueprintAccess.AccessResult importAccess = ProjectionBlueprintAccess.fileOperationResult(
                actorPlayer,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
                false,
                mode,
                entry.formatId(),
                entry.relativePath()
        );
        return ProjectionBlueprintLibraryView.externalFileRow(
                entry,
                inspectAccess.allowed(),
                importAccess.allowed(),
                inspectAccess.reasonId(),
                importAccess.reasonId()
        );
    }

    /**
     * A file matches if the query occurs in its format id, relative path or display name; a null
     * field simply does not match.
     */
    private static boolean matchesExternalFile(String query,
                                               ProjectionBlueprintLibraryView.ExternalFileRow row) {
        return contains(row.formatId(), query)
                || contains(row.relativePath(), query)
                || contains(row.displayName(), query);
    }

    /**
     * Only the value is lowercased, with Locale.ROOT so the result does not depend on the server
     * locale; the query is compared exactly as passed in.
     */
    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Falls back to the exception's simple class name, e.g. IllegalStateException, when the
     * message is null or blank, so an error row never has an empty reason.
     */
    private static String failureMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * For 120 blocks over a volume of 300000 cells with a limit of 262144, this gives "too_large
     * blocks=120 cells=300000 limit=262144".
     */
    private static String limitFailureMessage(ProjectionExternalBlueprintPreview.LimitExceededException exception) {
        return "too_large blocks=" + exception.blockCount()
                + " cells=" + exception.cellVolume()
                + " limit=" + exception.maxBlueprintCells();
    }

    /**
     * Turns a match count and a requested page into subList bounds. The page count rounds up and
     * is at least 1; for 0 matches this gives page 1 with start and end 0, an empty but valid
     * slice. For 23 matches the page count is (23 + 9) / 10 = 3; asking for page 5 clamps to 3, so
     * start = 20 and end = min(23, 30) = 23.
     */
    private static PageWindow pageWindow(int total, int requestedPage) {
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        // Both bounds are capped at total, so subList never goes past the end, even on the last,
        // partly filled page.
        int start = Math.min(total, (page - 1) * PAGE_SIZE);
        int end = Math.min(total, start + PAGE_SIZE);
        return new PageWindow(start, end, page, totalPages);
    }

    /**
     * start is inclusive and end is exclusive, matching subList; page and totalPages are already
     * clamped.
     */
    private record PageWindow(int start, int end, int page, int totalPages) {
    }

    /**
     * Pairs the two preview outcomes so externalPreview returns them together; the factories below
     * set at most one of them, and both stay empty when no preview was requested.
     */
    private record ExternalPreviewResult(Optional<ProjectionBlueprintLibraryView.ExternalPreviewRow> row,
                                         Optional<ProjectionBlueprintLibraryView.ExternalPreviewErrorRow> error) {
        private static ExternalPreviewResult empty() {
            return new ExternalPreviewResult(Optional.empty(), Optional.empty());
        }

        private static ExternalPreviewResult row(ProjectionBlueprintLibraryView.ExternalPreviewRow row) {
            return new ExternalPreviewResult(Optional.of(row), Optional.empty());
        }

        /**
         * Wraps the reason in an error row keyed by format id and path, leaving the preview row
         * empty.
         */
        private static ExternalPreviewResult error(String formatId, String relativePath, String reason) {
            return new ExternalPreviewResult(
                    Optional.empty(),
                    Optional.of(new ProjectionBlueprintLibraryView.ExternalPreviewErrorRow(formatId, relativePath, reason))
            );
        }
    }

    /**
     * Selects which list a page shows; a null view is treated as ACTIVE by both the builder and
     * the record constructor.
     */
    public enum View {
        ACTIVE,
        /**
         * Same source as ACTIVE, narrowed to entries whose author equals the actor name.
         */
        OWNED,
        DELETED,
        /**
         * Lists external blueprint files from the server rather than library entries.
         */
        FILES
    }
}
