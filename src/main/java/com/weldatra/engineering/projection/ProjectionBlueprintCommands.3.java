package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;

public final class ProjectionBlueprintCommands {

    private static int setFileLimits(CommandSourceStack source, long maxCompressedBytes, long maxDecompressedBytes) {
        // Changing limits requires admin command permission. The read-only commands that show the
        // current values skip this check.
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.file_limits_permission_denied"));
            return 0;
        }
        if (!ProjectionBlueprintFileAccessPolicy.isValidMaxCompressedBytes(maxCompressedBytes)
                || !ProjectionBlueprintFileAccessPolicy.isValidMaxDecompressedBytes(maxDecompressedBytes)) {
            // Accepted ranges: compressed min/max, then decompressed min/max.
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_limits_invalid",
                    maxCompressedBytes,
                    maxDecompressedBytes,
                    65536L,
                    67108864L,
                    262144L,
                    268435456L));
            return 0;
        }

        // Validation finishes before the policy is touched, so an invalid pair leaves both limits
        // unchanged rather than applying half of them.
        ProjectionBlueprintFileAccessPolicy.get(source.getServer()).setLimits(maxCompressedBytes, maxDecompressedBytes);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_limits_updated",
                maxCompressedBytes,
                maxDecompressedBytes), true);
        return 1;
    }

    private static int fileBlueprintLimit(CommandSourceStack source) {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_blueprint_limit",
                policy.maxBlueprintCells(),
                1,
                16777216), false);
        return 1;
    }

    private static int setFileBlueprintLimit(CommandSourceStack source, int maxBlueprintCells) {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.file_blueprint_limit_permission_denied"));
            return 0;
        }
        if (!ProjectionBlueprintFileAccessPolicy.isValidMaxBlueprintCells(maxBlueprintCells)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_blueprint_limit_invalid",
                    maxBlueprintCells,
                    1,
                    16777216));
            return 0;
        }

        ProjectionBlueprintFileAccessPolicy.get(source.getServer()).setMaxBlueprintCells(maxBlueprintCells);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_blueprint_limit_updated",
                maxBlueprintCells), true);
        return 1;
    }

    private static int retentionLimits(CommandSourceStack source) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.retention_limits",
                library.maxRetainedRevisions(),
                library.maxRetainedHistoryEvents(),
                library.maxRetainedDeletedEntries(),
                1,
                16,
                1,
                64,
                0,
                128), false);
        return 1;
    }

    private static int setRetentionLimits(
            CommandSourceStack source,
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries
    ) {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.retention_limits_permission_denied"));
            return 0;
        }
        if (!ProjectionBlueprintLibrary.isValidMaxRetainedRevisions(maxRetainedRevisions)
                || !ProjectionBlueprintLibrary.isValidMaxRetainedHistoryEvents(maxRetainedHistoryEvents)
                || !ProjectionBlueprintLibrary.isValidMaxRetainedDeletedEntries(maxRetainedDeletedEntries)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                    maxRetainedRevisions,
                    maxRetainedHistoryEvents,
                    maxRetainedDeletedEntries,
                    1,
                    16,
                    1,
                    64,
                    0,
                    128));
            return 0;
        }

        // Applying new limits prunes existing data right away. The report gives how many items
        // were removed so the admin can see the effect.
        ProjectionBlueprintLibrary.RetentionPruneReport report = ProjectionBlueprintLibrary.get(source.getServer())
                .setRetentionLimits(maxRetainedRevisions, maxRetainedHistoryEvents, maxRetainedDeletedEntries);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.retention_limits_updated",
                maxRetainedRevisions,
                maxRetainedHistoryEvents,
                maxRetainedDeletedEntries,
                report.prunedRevisions(),
                report.prunedHistoryEvents(),
                report.prunedDeletedEntries()), true);
        return 1;
    }

    private static int previewRetentionLimits(
            CommandSourceStack source,
            int maxRetainedRevisions,
            int maxRetainedHistoryEvents,
            int maxRetainedDeletedEntries
    ) {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.retention_limits_permission_denied"));
            return 0;
        }
        if (!ProjectionBlueprintLibrary.isValidMaxRetainedRevisions(maxRetainedRevisions)
                || !ProjectionBlueprintLibrary.isValidMaxRetainedHistoryEvents(maxRetainedHistoryEvents)
                || !ProjectionBlueprintLibrary.isValidMaxRetainedDeletedEntries(maxRetainedDeletedEntries)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.retention_limits_invalid",
                    maxRetainedRevisions,
                    maxRetainedHistoryEvents,
                    maxRetainedDeletedEntries,
                    1,
                    16,
                    1,
                    64,
                    0,
                    128));
            return 0;
        }

        // This runs the same validation as setRetentionLimits but only computes what would be
        // pruned. It is not broadcast to admins because nothing changes.
        ProjectionBlueprintLibrary.RetentionPruneReport report = ProjectionBlueprintLibrary.get(source.getServer())
                .previewRetentionPrune(maxRetainedRevisions, maxRetainedHistoryEvents, maxRetainedDeletedEntries);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.retention_limits_preview",
                maxRetainedRevisions,
                maxRetainedHistoryEvents,
                maxRetainedDeletedEntries,
                report.prunedRevisions(),
                report.prunedHistoryEvents(),
                report.prunedDeletedEntries()), false);
        return 1;
    }

    /**
     * Overloads without a page show page 1 with the unpaged header, and those with a page show the
     * paged header. The same pattern is used for every filter and for anchor candidates.
     */
    private static int searchEntries(CommandSourceStack source, String query) {
        return searchEntries(source, query, 1, false);
    }

    private static int searchEntries(CommandSourceStack source, String query, int page) {
        return searchEntries(source, query, page, true);
    }

    private static int searchEntries(CommandSourceStack source, String query, int page, boolean paged) {
        String normalizedQuery = normalizeSearch(query);
        if (normalizedQuery.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.search_blank"));
            return 0;
        }

        // Blank is checked on the normalized form, but the raw query is what gets passed to the
        // filter and echoed back (trimmed) in messages. Whatever normalization the filter itself
        // applies is separate from normalizeSearch.
        List<ProjectionBlueprintLibrary.Entry> entries = ProjectionBlueprintQuery.text(query)
                .filter(ProjectionBlueprintLibrary.get(source.getServer()).entries());
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.search_empty",
                    query.trim()), false);
            // An empty result is sent as a success message but returns 0, so command chaining
            // treats it like a failure.
            return 0;
        }

        // Pages hold 8 entries. pageWindow decides how an out-of-range page is handled, and
        // subList relies on it returning 0 <= start <= end <= size.
        PageWindow window = pageWindow(entries.size(), 8, page);
        List<ProjectionBlueprintLibrary.Entry> displayedEntries = entries.subList(window.start(), window.end());
        int displayed = displayedEntries.size();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.search_header_page",
                    query.trim(),
                    entries.size(),
                    window.page(),
                    window.totalPages(),
                    displayed), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.search_header",
                    query.trim(),
                    entries.size(),
                    displayed), false);
        }
        for (ProjectionBlueprintLibrary.Entry entry : displayedEntries) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_row",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author()),
                    displayRevision(entry.revision()),
                    entry.data().blockCount(),
                    displayChecksum(entry.checksum())), false);
        }
        // The result is the number of rows shown on this page, not the total match count, so
        // /execute store sees at most 8.
        return displayed;
    }

    private static int filterContains(CommandSourceStack source, ProjectionBlueprintQuery.Field field, String value) {
        return filterContains(source, field, value, 1, false);
    }

    private static int filterContains(CommandSourceStack source, ProjectionBlueprintQuery.Field field, String value, int page) {
        return filterContains(source, field, value, page, true);
    }

    private static int filterContains(CommandSourceStack source, ProjectionBlueprintQuery.Field field, String value, int page, boolean paged) {
        // A null value is treated as blank. The trimmed text is used both for matching and for
        // display.
        String displayValue = value == null ? "" : value.trim();
        if (displayValue.isBlank()) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.filter_blank",
                    field.label()));
            return 0;
        }
        return filterEntries(source, ProjectionBlueprintQuery.contains(field, displayValue), field.label(), displayValue, page, paged);
    }

    private static int filterRevision(CommandSourceStack source, int revision) {
        return filterRevision(source, revision, 1, false);
    }

    private static int filterRevision(CommandSourceStack source, int revision, int page) {
        return filterRevision(source, revision, page, true);
    }

    private static int filterRevision(CommandSourceStack source, int revision, int page, boolean paged) {
        // Revision and block filters take any int without a blank check. Labels here are plain
        // English literals, not translation keys.
        return filterEntries(source, ProjectionBlueprintQuery.revision(revision), "revision", Integer.toString(revision), page, paged);
    }

    private static int filterMinBlocks(CommandSourceStack source, int blocks) {
        return filterMinBlocks(source, blocks, 1, false);
    }

    private static int filterMinBlocks(CommandSourceStack source, int blocks, int page) {
        return filterMinBlocks(source, blocks, page, true);
    }

    private static int filterMinBlocks(CommandSourceStack source, int blocks, int page, boolean paged) {
        return filterEntries(source, ProjectionBlueprintQuery.minBlocks(blocks), "min blocks", Integer.toString(blocks), page, paged);
    }

    private static int filterMaxBlocks(CommandSourceStack source, int blocks) {
        return filterMaxBlocks(source, blocks, 1, false);
    }

    private static int filterMaxBlocks(CommandSourceStack source, int blocks, int page) {
        return filterMaxBlocks(source, blocks, page, true);
    }

    private static int filterMaxBlocks(CommandSourceStack source, int blocks, int page, boolean paged) {
        return filterEntries(source, ProjectionBlueprintQuery.maxBlocks(blocks), "max blocks", Integer.toString(blocks), page, paged);
    }

    private static int filterEntries(
            CommandSourceStack source,
            ProjectionBlueprintQuery query,
            String label,
            String value,
            int page,
            boolean paged
    ) {
        List<ProjectionBlueprintLibrary.Entry> entries = query.filter(ProjectionBlueprintLibrary.get(source.getServer()).entries());
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.filter_empty",
                    label,
                    value), false);
            return 0;
        }

        PageWindow window = pageWindow(entries.size(), 8, page);
        List<ProjectionBlueprintLibrary.Entry> displayedEntries = entries.subList(window.start(), window.end());
        int displayed = displayedEntries.size();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.filter_header_page",
                    label,
                    value,
                    entries.size(),
                    window.page(),
                    window.totalPages(),
                    displayed), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.filter_header",
                    label,
                    value,
                    entries.size(),
                    displayed), false);
        }
        for (ProjectionBlueprintLibrary.Entry entry : displayedEntries) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_row",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author()),
                    displayRevision(entry.revision()),
                    entry.data().blockCount(),
                    displayChecksum(entry.checksum())), false);
        }
        return displayed;
    }

    private static int anchorCandidates(CommandSourceStack source, int x1, int y1, int z1, int x2, int y2, int z2) {
        return anchorCandidates(source, x1, y1, z1, x2, y2, z2, 1, false);
    }

    private static int anchorCandidates(CommandSourceStack source, int x1, int y1, int z1, int x2, int y2, int z2, int page) {
        return anchorCandidates(source, x1, y1, z1, x2, y2, z2, page, true);
    }

    private static int anchorCandidates(CommandSourceStack source, int x1, int y1, int z1, int x2, int y2, int z2, int page, boolean paged) {
        ServerLevel level = source.getLevel();
        ProjectionVolume volume = ProjectionVolume.between(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
        long blockCount = volume.blockCount();
        // The size check runs before any resolution work so an oversized box is rejected without
        // scanning the level. The volume is inclusive of both corners, so 0,0,0 to 63,63,63 is
        // 64*64*64 = 262144 cells. The 262144 passed to the message is only for display and must
        // match what ProjectionCapacity accepts.
        if (!ProjectionCapacity.acceptsCellCount(blockCount)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_too_large",
                    blockCount,
                    262144));
            return 0;
        }
        ProjectionAnchorResolver.Resolution resolution = ProjectionAnchorResolver.resolveDefaultAnchor(level, volume);
        List<ProjectionAnchorResolver.Candidate> candidates = resolution.candidates();
        // With no candidates the resolution still carries a fallback anchor, which is reported,
        // and the command returns 0 so callers see it as producing no rows.
        if (candidates.isEmpty()) {
            BlockPos fallback = resolution.anchor();
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_empty",
                    fallback.getX(),
                    fallback.getY(),
                    fallback.getZ()), false);
            return 0;
        }

        // The preview goes to the player before any chat rows and before paging, so every page
        // request re-sends the full candidate preview, not just the displayed slice. A console or
        // other non-player source gets the chat rows only.
        sendAnchorCandidatePreview(source, level, volume, resolution);

        // Candidates page with forwardPageWindow while the entry lists use pageWindow, and the row
        // numbers and the remaining count below rely on window.start() and window.end() from this
        // helper. Both share a page size of 8, so page 2 of 20 candidates covers indexes 8 to 15.
        PageWindow window = forwardPageWindow(candidates.size(), 8, page);
        List<ProjectionAnchorResolver.Candidate> displayedCandidates = candidates.subList(window.start(), window.end());
        int displayed = displayedCandidates.size();
        BlockPos anchor = resolution.anchor();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_header_page",
                    candidates.size(),
                    resolution.anchorBlockCount(),
                    resolution.machineControllerCount(),
                    anchor.getX(),
                    anchor.getY(),
                    anchor.getZ(),
                    window.page(),
                    window.totalPages(),
                    displayed), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_header",
                    candidates.size(),
                    resolution.anchorBlockCount(),
                    resolution.machineControllerCount(),
                    anchor.getX(),
                    anchor.getY(),
                    anchor.getZ(),
                    displayed), false);
        }
        for (int index = 0; index < displayed; index++) {
            ProjectionAnchorResolver.Candidate candidate = displayedCandidates.get(index);
            BlockPos pos = candidate.pos();
            // Row numbers are 1-based and count across pages, so with 8 per page the first row of
            // page 3 is 17, not 1.
            int row = window.start() + index + 1;
            int total = candidates.size();
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_row",
                    row,
                    total,
                    candidate.displayName(),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    candidate.kind().id(),
                    candidate.detailIdOrUnknown(),
                    candidate.priority()), false);
        }
        // This counts every candidate not shown on the current page, including those on earlier
        // pages. On page 2 of 20 candidates with 8 shown, it reports 12 more.
        int remaining = candidates.size() - displayed;
        if (remaining > 0) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_more",
                    remaining), false);
        }
        return displayed;
    }

    private static void sendAnchorCandidatePreview(
            CommandSourceStack source,
            ServerLevel level,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution
    ) {
        // Only player sources receive the in-world preview. It is tagged with the COMMAND owner so
        // it can be told apart from previews from other sources.
        playerFromSource(source).ifPresent(player -> ProjectionPreviewSync.sendTo(
                player,
                ProjectionPreviewUpdate.Owner.COMMAND,
                ProjectionAnchorPreview.fromResolution(level, volume, resolution)));
    }

    private static int showAnchorName(CommandSourceStack source, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        ProjectionAnchorBlockEntity anchor = projectionAnchorAt(source, pos);
        if (anchor == null) {
            return failMissingProjectionAnchor(source, pos);
        }

        if (anchor.hasLabel()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_name_show_named",
                    anchor.displayName(),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ()), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_name_show_unnamed",
                    pos.getX(),
                    pos.getY(),
                    pos.getZ()), false);
        }
        return 1;
    }

    private static int setAnchorName(CommandSourceStack source, int x, int y, int z, String name) {
        BlockPos pos = new BlockPos(x, y, z);
        ProjectionAnchorBlockEntity anchor = projectionAnchorAt(source, pos);
        if (anchor == null) {
            return failMissingProjectionAnchor(source, pos);
        }

        // Blankness is judged after normalizeLabel, so a name that normalizes to nothing is
        // rejected instead of silently clearing the label. clearAnchorName is the explicit way to
        // clear it.
        String normalized = ProjectionAnchorBlockEntity.normalizeLabel(name);
        if (normalized.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.anchor_name_empty"));
            return 0;
        }

        // The displayName in the message is read after setLabel, so it reflects the stored,
        // normalized label.
        anchor.setLabel(normalized);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.anchor_name_set",
                anchor.displayName(),
                pos.getX(),
                pos.getY(),
                pos.getZ()), true);
        return 1;
    }

    private static int clearAnchorName(CommandSourceStack source, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        ProjectionAnchorBlockEntity anchor = projectionAnchorAt(source, pos);
        if (anchor == null) {
            return failMissingProjectionAnchor(source, pos);
        }

        // An empty label is the unnamed state, the same one hasLabel reports as absent in
        // showAnchorName.
        anchor.setLabel("");
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.anchor_name_cleared",
                pos.getX(),
                pos.getY(),
                pos.getZ()), true);
        return 1;
    }

    private static ProjectionAnchorBlockEntity projectionAnchorAt(CommandSourceStack source, BlockPos pos) {
        // A position with no block entity, or with a different kind of block entity, both give
        // null, and callers report either case as a missing anchor.
        return source.getLevel().getBlockEntity(pos) instanceof ProjectionAnchorBlockEntity anchor ? anchor : null;
    }

    private static int failMissingProjectionAnchor(CommandSourceStack source, BlockPos pos) {
        source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.anchor_name_missing",
                pos.getX(),
                pos.getY(),
                pos.getZ()));
        return 0;
    }

    /**
     * start is inclusive and end is exclusive, as used by subList. page is the 1-based page
     * actually shown, which can differ from the page requested.
     */
    private record PageWindow(int start, int end, int page, int totalPages) {
    }
}
