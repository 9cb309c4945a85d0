package com.weldatra.engineering.projection;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Command handlers for a held projection blueprint and the library behind it. Every handler
 * returns 0 on failure and a positive count on success, and each one that reads the item checks
 * the same things in the same order: a player source, then a held blueprint, then a readable
 * reference.
 */
public final class ProjectionBlueprintCommands {

    /**
     * Half-open slice of a list for one page: start is inclusive, end is exclusive, and page and
     * totalPages are the numbers shown in the paged header.
     */
    private record PageWindow(int start, int end, int page, int totalPages) {}

    private static int inspectHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference ref = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(ref);
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            // A reference whose entry is gone is still reported as a success when the id sits
            // among the deleted entries, so inspecting a blueprint of a removed design returns 1
            // rather than failing.
            ProjectionBlueprintLibrary.DeletedEntry deleted = library.findDeleted(ref.id()).orElse(null);
            if (deleted != null) {
                source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.inspect_deleted",
                    deleted.name(),
                    deleted.id(),
                    displayRevision(deleted.revision()),
                    displayChecksum(deleted.checksum())), false);
                return 1;
            }
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.inspect_missing",
                ref.name(),
                ref.id()));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry current = lookup.entry().orElseThrow();
        if (stale(lookup.status())) {
            // A stale lookup may carry no matching revision, so the entry's current revision
            // stands in for the server side of the comparison shown to the player.
            ProjectionBlueprintLibrary.Revision serverRevision = lookup.revision().orElse(current.currentRevision());
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.inspect_stale",
                ref.name(),
                ref.id(),
                displayRevision(ref.revision()),
                displayChecksum(ref.checksum()),
                displayRevision(serverRevision.revision()),
                displayChecksum(serverRevision.checksum())), false);
            return 1;
        }

        ProjectionBlueprintLibrary.Revision revision = lookup.revision().orElseThrow();
        // A non-stale, non-missing lookup can still resolve to an older revision that the item
        // names exactly; comparing against the entry's current revision number separates a
        // historical match from a current one.
        if (revision.revision() != current.revision()) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.inspect_historical",
                ref.name(),
                ref.id(),
                displayRevision(revision.revision()),
                displayChecksum(revision.checksum()),
                displayRevision(current.revision()),
                displayChecksum(current.checksum())), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.inspect_current",
            ref.name(),
            ref.id(),
            ref.xSize(),
            ref.ySize(),
            ref.zSize(),
            ref.blockCount(),
            displayRevision(revision.revision()),
            displayChecksum(revision.checksum())), false);
        return 1;
    }

    private static int historyEntry(CommandSourceStack source, String rawId) {
        return historyEntry(source, rawId, 1, false);
    }

    private static int historyEntry(CommandSourceStack source, String rawId, int requestedPage) {
        return historyEntry(source, rawId, requestedPage, true);
    }

    /**
     * Looks up the normalized id among live entries first, so a live entry hides a deleted one
     * that has the same id. explicitPage only picks the header form; the default page is 1 in both
     * cases.
     */
    private static int historyEntry(CommandSourceStack source, String rawId, int requestedPage, boolean explicitPage) {
        String target = normalizeSearch(rawId);
        // A blank id after normalizing is rejected before the library is touched, so it never
        // counts as a lookup miss.
        if (target.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.history_id_blank"));
            return 0;
        }
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(target).orElse(null);
        if (entry != null) {
            return sendHistory(source,
                "command.etg_engineering.projection_blueprint.history_header",
                "command.etg_engineering.projection_blueprint.history_header_page",
                entry.name(),
                entry.id(),
                entry.history(),
                requestedPage,
                explicitPage);
        }

        ProjectionBlueprintLibrary.DeletedEntry deleted = library.findDeleted(target).orElse(null);
        if (deleted != null) {
            return sendHistory(source,
                "command.etg_engineering.projection_blueprint.history_deleted_header",
                "command.etg_engineering.projection_blueprint.history_deleted_header_page",
                deleted.name(),
                deleted.id(),
                deleted.history(),
                requestedPage,
                explicitPage);
        }

        // The failure message shows the normalized id, which can differ from what was typed.
        source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.history_id_missing", target));
        return 0;
    }

    private static int historyHeld(CommandSourceStack source) {
        return historyHeld(source, 1, false);
    }

    private static int historyHeld(CommandSourceStack source, int requestedPage) {
        return historyHeld(source, requestedPage, true);
    }

    /**
     * Follows the id stored on the item, not its revision. The history is therefore shown even
     * when the item is stale, and a deleted entry's history is used when the live entry is gone.
     */
    private static int historyHeld(CommandSourceStack source, int requestedPage, boolean explicitPage) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference ref = reference.get();
        ProjectionBlueprintLibrary.Entry entry = ProjectionBlueprintLibrary.get(source.getServer())
            .find(ref.id())
            .orElse(null);
        if (entry == null) {
            ProjectionBlueprintLibrary.DeletedEntry deleted = ProjectionBlueprintLibrary.get(source.getServer())
                .findDeleted(ref.id())
                .orElse(null);
            if (deleted == null) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.history_missing", ref.name(), ref.id()));
                return 0;
            }
            return sendHistory(source,
                "command.etg_engineering.projection_blueprint.history_deleted_header",
                "command.etg_engineering.projection_blueprint.history_deleted_header_page",
                deleted.name(),
                deleted.id(),
                deleted.history(),
                requestedPage,
                explicitPage);
        }
        return sendHistory(source,
            "command.etg_engineering.projection_blueprint.history_header",
            "command.etg_engineering.projection_blueprint.history_header_page",
            entry.name(),
            entry.id(),
            entry.history(),
            requestedPage,
            explicitPage);
    }

    /**
     * Writes one header and then one row per visible event. The return value is the number of rows
     * sent, so an empty history returns 0 even though it sends a success message.
     */
    private static int sendHistory(CommandSourceStack source,
                                   String headerKey,
                                   String pagedHeaderKey,
                                   String name,
                                   String id,
                                   List<ProjectionBlueprintLibrary.HistoryEvent> history,
                                   int requestedPage,
                                   boolean explicitPage) {
        if (history.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.history_empty", name, id), false);
            return 0;
        }
        // 8 history rows per page
        PageWindow window = pageWindow(history.size(), 8, requestedPage);
        // This is a view backed by history, not a copy, and it is only read within this call.
        List<ProjectionBlueprintLibrary.HistoryEvent> visible = history.subList(window.start(), window.end());
        if (explicitPage) {
            source.sendSuccess(() -> Component.translatable(pagedHeaderKey,
                name,
                id,
                history.size(),
                window.page(),
                window.totalPages(),
                visible.size()), false);
        } else {
            source.sendSuccess(() -> Component.translatable(headerKey, name, id, history.size(), visible.size()), false);
        }
        for (ProjectionBlueprintLibrary.HistoryEvent event : visible) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.history_row",
                displayRevision(event.revision()),
                event.action(),
                displayActor(event.actor()),
                displayDetail(event.detail())), false);
        }
        return visible.size();
    }

    private static int deleteHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference ref = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(ref);
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.delete_missing", ref.name(), ref.id()));
            return 0;
        }
        // A delete goes ahead only when the item matches the server's revision, so nobody removes
        // a design they have not seen in its latest form.
        if (stale(lookup.status())) {
            ProjectionBlueprintLibrary.Entry current = lookup.entry().orElseThrow();
            ProjectionBlueprintLibrary.Revision serverRevision = lookup.revision().orElse(current.currentRevision());
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.delete_stale",
                ref.name(),
                ref.id(),
                displayRevision(ref.revision()),
                displayChecksum(ref.checksum()),
                displayRevision(serverRevision.revision()),
                displayChecksum(serverRevision.checksum())));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry current = lookup.entry().orElseThrow();
        // Permission is checked against the live entry's author, not against what the item claims.
        if (!canMutateEntry(source, player.get(), current)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.mutation_forbidden",
                current.name(),
                current.id(),
                displayActor(current.author())));
            return 0;
        }
        // The library can still refuse the removal after the checks above, and that case is
        // reported the same way as a missing entry.
        if (!library.remove(current.id(), player.get().getScoreboardName())) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.delete_missing", ref.name(), ref.id()));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.delete_removed", current.name(), current.id()), false);
        return 1;
    }

    private static int clearHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        // clearHeldRecording does its own held-item checks and messaging; this method only maps
        // its result to 1 or 0.
        return ProjectionBlueprintItem.clearHeldRecording(player.get()) ? 1 : 0;
    }

    private static int refreshHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference ref = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(ref);
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.refresh_missing", ref.name(), ref.id()));
            return 0;
        }

        // Refresh ignores staleness on purpose, since its job is to move a stale item onto the
        // entry's current reference.
        ProjectionBlueprintLibrary.Entry current = lookup.entry().orElseThrow();
        ProjectionBlueprintReference currentRef = current.reference();
        // Whether a store is needed depends on equality of the whole reference, so any difference
        // in a field such as the revision or checksum triggers a rewrite.
        if (currentRef.equals(ref)) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.refresh_current", currentRef.name(), currentRef.id()), false);
            return 1;
        }

        // This overwrites the reference data on the held item itself.
        ProjectionBlueprintReference.store(stack, currentRef);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.refresh_updated",
            currentRef.name(),
            currentRef.id(),
            displayRevision(currentRef.revision()),
            displayChecksum(currentRef.checksum())), false);
        return 1;
    }

    /**
     * Unlike the other handlers, this does not read or need an existing reference on the item,
     * does not normalize rawId, and runs no author check, because it only changes the item and
     * never the library.
     */
    private static int rebindHeld(CommandSourceStack source, String rawId) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        ProjectionBlueprintLibrary.Entry entry = ProjectionBlueprintLibrary.get(source.getServer())
            .find(rawId)
            .orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rebind_missing", rawId));
            return 0;
        }

        ProjectionBlueprintReference reference = entry.reference();
        ProjectionBlueprintReference.store(stack, reference);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.rebind_updated",
            reference.name(),
            reference.id(),
            displayRevision(reference.revision()),
            displayChecksum(reference.checksum())), false);
        return 1;
    }

    private static int rerecordHeldInto(CommandSourceStack source, String rawTargetId) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> sourceReferenceOptional = ProjectionBlueprintReference.read(stack);
        if (sourceReferenceOptional.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference sourceReference = sourceReferenceOptional.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.LookupResult sourceLookup = library.resolve(sourceReference);
        if (sourceLookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_source_missing",
                sourceReference.name(),
                sourceReference.id()));
            return 0;
        }
        // The source must be the current revision. Copying from an outdated snapshot would
        // overwrite the target with data the player has not been shown to be up to date.
        if (stale(sourceLookup.status())) {
            ProjectionBlueprintLibrary.Entry current = sourceLookup.entry().orElseThrow();
            ProjectionBlueprintLibrary.Revision serverRevision = sourceLookup.revision().orElse(current.currentRevision());
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_source_stale",
                sourceReference.name(),
                sourceReference.id(),
                displayRevision(sourceReference.revision()),
                displayChecksum(sourceReference.checksum()),
                displayRevision(serverRevision.revision()),
                displayChecksum(serverRevision.checksum())));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry target = library.find(rawTargetId).orElse(null);
        if (target == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_target_missing", rawTargetId));
            return 0;
        }
        if (!canMutateEntry(source, player.get(), target)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.mutation_forbidden",
                target.name(),
                target.id(),
                displayActor(target.author())));
            return 0;
        }

        // Re-recording from the target's own current revision would add a revision with no change,
        // so it is refused. A historical revision of the same id can still be copied back as a new
        // revision.
        ProjectionBlueprintLibrary.Revision sourceRevision = sourceLookup.revision().orElseThrow();
        if (target.id().equals(sourceReference.id())
            && target.currentRevision().revision() == sourceRevision.revision()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_same_current",
                target.name(),
                target.id(),
                displayRevision(target.revision())));
            return 0;
        }

        // The history detail records where the data came from. Its example shape is "from <id> rev
        // <revision>".
        String detail = "from " + sourceReference.id() + " rev " + displayRevision(sourceRevision.revision());
        // The replace is expected to succeed here because the target was found and the author
        // check passed just before; an empty result throws instead of failing quietly.
        ProjectionBlueprintReference updated = library.replace(target.id(),
                sourceRevision.data(),
                player.get().getScoreboardName(),
                detail)
            .orElseThrow();
        // The held item is moved to the new revision at once, so it is not stale straight after
        // its own edit.
        ProjectionBlueprintReference.store(stack, updated);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.rerecord_updated",
            updated.name(),
            updated.id(),
            displayRevision(updated.revision()),
            displayChecksum(updated.checksum()),
            sourceReference.name(),
            sourceReference.id(),
            displayRevision(sourceRevision.revision())), false);
        return 1;
    }

    private static int rerecordNextHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference sourceReference = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(sourceReference);
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_next_missing",
                sourceReference.name(),
                sourceReference.id()));
            return 0;
        }
        if (stale(lookup.status())) {
            ProjectionBlueprintLibrary.Entry current = lookup.entry().orElseThrow();
            ProjectionBlueprintLibrary.Revision serverRevision = lookup.revision().orElse(current.currentRevision());
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_next_stale",
                sourceReference.name(),
                sourceReference.id(),
                displayRevision(sourceReference.revision()),
                displayChecksum(sourceReference.checksum()),
                displayRevision(serverRevision.revision()),
                displayChecksum(serverRevision.checksum())));
            return 0;
        }

        // Arming targets the entry the item already points to, and only after the same non-stale
        // check and author check as a direct replace. The actual rewrite happens later, through
        // the armed item.
        ProjectionBlueprintLibrary.Entry target = lookup.entry().orElseThrow();
        if (!canMutateEntry(source, player.get(), target)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.mutation_forbidden",
                target.name(),
                target.id(),
                displayActor(target.author())));
            return 0;
        }
        ProjectionBlueprintReference targetReference = target.reference();
        ProjectionBlueprintItem.armRerecord(stack, targetReference);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.rerecord_next_armed",
            targetReference.name(),
            targetReference.id(),
            displayRevision(targetReference.revision()),
            displayChecksum(targetReference.checksum())), false);
        return 1;
    }
}
