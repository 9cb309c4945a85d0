/*
 * Moves projection blueprints between items a player holds and files on the server, in both
 * directions, and reports each outcome as a Result with a success flag and a translatable message.
 * Upload takes a recorded blueprint item and turns it into an export package, either through the
 * library (for reference items) or from embedded data. It puts the package under an "imports/"
 * path, checks EXPORT file access, and writes only if nothing exists there yet. Download resolves
 * a format and path, checks IMPORT access, runs the external import and writes the resulting
 * reference into a blank blueprint. Most failures come back as failure Results; a null server,
 * library or player throws NullPointerException instead.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.registry.ModItems;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only entry points; chat commands or screens pass in the server, library, player and an
 * operator flag, and get back a Result to show.
 */
public final class ProjectionBlueprintFileTransferService {
    private ProjectionBlueprintFileTransferService() {
    }

    /**
     * Searches the main hand, then the offhand, then every inventory slot, and uploads the first
     * recorded blueprint found; requestedPath may be null or blank, in which case the file name
     * comes from the package name.
     */
    public static Result uploadFirstRecordedBlueprint(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            ServerPlayer player,
            boolean operator,
            String requestedPath
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(library, "library");
        Objects.requireNonNull(player, "player");
        BlueprintSource source = firstRecordedBlueprint(player).orElse(null);
        if (source == null) {
            return Result.failure(Component.translatable("message.etg_engineering.projection_blueprint.library_upload_no_recorded"));
        }
        return uploadRecordedBlueprint(server, library, player, operator, source.stack(), requestedPath);
    }

    /**
     * Uploads a specific stack, so slot-based callers can choose the item; a blank blueprint or
     * any other item is rejected with the slot-specific message before any library or file work
     * happens.
     */
    public static Result uploadRecordedBlueprint(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            ServerPlayer player,
            boolean operator,
            ItemStack blueprint,
            String requestedPath
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(library, "library");
        Objects.requireNonNull(player, "player");
        if (!isRecordedBlueprint(blueprint)) {
            return Result.failure(Component.translatable("message.etg_engineering.projection_blueprint.library_upload_slot_no_recorded"));
        }
        // The scoreboard name is the actor for both the library export and the file-access check,
        // so both see the same identity.
        String actor = player.getScoreboardName();
        // Empty either when the library refuses to export the referenced blueprint or when the
        // item has no decodable embedded data; both cases share the "unavailable" message.
        ProjectionBlueprintExportPackage exportPackage = exportPackageFor(library, player, actor, operator, blueprint).orElse(null);
        if (exportPackage == null) {
            return Result.failure(Component.translatable("message.etg_engineering.projection_blueprint.library_upload_unavailable"));
        }
        // Computed before the access check so the policy judges the exact path that will be
        // written; for example a null request with package name "My Tower!" becomes
        // "imports/my_tower".
        String targetPath = exchangeRequestedPath(requestedPath, exportPackage.name());
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        ProjectionBlueprintAccess.AccessResult fileAccess = ProjectionBlueprintAccess.fileOperationResult(
                player,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
                true,
                policy.mode(),
                "native",
                targetPath
        );
        // The denial message names the operation, the policy mode id and a localized reason
        // derived from the access result's reason id.
        if (!fileAccess.allowed()) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                    Component.translatable("command.etg_engineering.projection_blueprint.file_access.export"),
                    policy.mode().id(),
                    auditAccessReason(fileAccess.reasonId())
            ));
        }
        try {
            // Refuses to overwrite: an existing file at the target makes the upload fail instead
            // of replacing it.
            if (ProjectionBlueprintFileStore.exists(server, targetPath)) {
                return Result.failure(Component.translatable(
                        "message.etg_engineering.projection_blueprint.library_upload_exists",
                        targetPath
                ));
            }
            // The success message reports the store's relative path and the package's block count
            // and x, y, z sizes.
            ProjectionBlueprintFileStore.StoredPackage stored =
                    ProjectionBlueprintFileStore.write(server, exportPackage, targetPath);
            return Result.success(Component.translatable(
                    "message.etg_engineering.projection_blueprint.library_upload_written",
                    exportPackage.name(),
                    stored.relativePath(),
                    exportPackage.data().blockCount(),
                    exportPackage.data().xSize(),
                    exportPackage.data().ySize(),
                    exportPackage.data().zSize()
            ));
        } catch (IllegalArgumentException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_path_invalid",
                    targetPath,
                    failureMessage(exception)
            ));
        } catch (IOException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_write_failed",
                    targetPath,
                    failureMessage(exception)
            ));
        }
    }

    /**
     * Finds the first blank blueprint in main hand, offhand, then inventory, and imports into it;
     * the target remembers that hand or slot so the result is written back to the same place.
     */
    public static Result downloadExternalFileToBlankBlueprint(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            ServerPlayer player,
            boolean operator,
            String formatId,
            String externalPath,
            String name,
            ProjectionExternalBlueprintImport.ReviewExpectation reviewExpectation
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(library, "library");
        Objects.requireNonNull(player, "player");
        BlankBlueprintTarget target = firstBlankBlueprint(player).orElse(null);
        if (target == null) {
            return Result.failure(Component.translatable("message.etg_engineering.projection_blueprint.library_download_no_blank"));
        }
        // The stack is read now only for the blank check; the target re-reads its hand or slot
        // when it stores the result.
        return downloadExternalFileToBlankBlueprintStack(
                server,
                library,
                player,
                operator,
                target.stack(player),
                target,
                formatId,
                externalPath,
                name,
                reviewExpectation
        );
    }

    /**
     * Variant for callers that already know the stack and supply their own write-back callback;
     * server, library and player are null-checked in the shared method.
     */
    public static Result downloadExternalFileToBlankBlueprintSlot(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            ServerPlayer player,
            boolean operator,
            ItemStack blankBlueprint,
            BlueprintReferenceStore target,
            String formatId,
            String externalPath,
            String name,
            ProjectionExternalBlueprintImport.ReviewExpectation reviewExpectation
    ) {
        Objects.requireNonNull(target, "target");
        return downloadExternalFileToBlankBlueprintStack(
                server,
                library,
                player,
                operator,
                blankBlueprint,
                target,
                formatId,
                externalPath,
                name,
                reviewExpectation
        );
    }

    /**
     * Steps run in a fixed order: blank check, format lookup, path resolution, access check,
     * import, then store, so no file is read before access is granted and no item changes unless
     * the import succeeded.
     */
    private static Result downloadExternalFileToBlankBlueprintStack(
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            ServerPlayer player,
            boolean operator,
            ItemStack blankBlueprint,
            BlueprintReferenceStore target,
            String formatId,
            String externalPath,
            String name,
            ProjectionExternalBlueprintImport.ReviewExpectation reviewExpectation
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(library, "library");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(target, "target");
        if (!ProjectionBlueprintItem.isBlankBlueprint(blankBlueprint)) {
            return Result.failure(Component.translatable("message.etg_engineering.projection_blueprint.library_download_slot_no_blank"));
        }
        // An unknown id yields a message listing every known format id joined by ", ".
        Optional<ProjectionExternalBlueprintPreview.Format> format = ProjectionExternalBlueprintPreview.formatById(formatId);
        if (format.isEmpty()) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_unknown_format",
                    formatId,
                    String.join(", ", ProjectionExternalBlueprintPreview.formatIds())
            ));
        }

        // Path resolution is per format; its IllegalArgumentException becomes an empty result, so
        // this message carries the fixed text "invalid path" instead of the exception's message.
        ProjectionBlueprintExternalRequest normalized = normalizeExternalRequest(server, format.get(), externalPath).orElse(null);
        if (normalized == null) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_path_invalid",
                    format.get().id(),
                    externalPath,
                    "invalid path"
            ));
        }

        String actor = player.getScoreboardName();
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        // The access check uses the resolved relative path and the format's id, not the raw path
        // the caller gave.
        ProjectionBlueprintAccess.AccessResult access = ProjectionBlueprintAccess.fileOperationResult(
                player,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
                false,
                policy.mode(),
                format.get().id(),
                normalized.relativePath()
        );
        if (!access.allowed()) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                    Component.translatable("command.etg_engineering.projection_blueprint.file_access.import"),
                    policy.mode().id(),
                    auditAccessReason(access.reasonId())
            ));
        }

        try {
            // A null reviewExpectation is replaced with ReviewExpectation.none() before the
            // import.
            ProjectionExternalBlueprintImport.Result imported = ProjectionExternalBlueprintImport.importExternal(
                    server,
                    library,
                    actor,
                    format.get(),
                    normalized.relativePath(),
                    null,
                    name,
                    reviewExpectation == null
                            ? ProjectionExternalBlueprintImport.ReviewExpectation.none()
                            : reviewExpectation
            );
            // The store runs inside the try, so a runtime exception from it is reported through
            // the generic read-failure message below.
            target.store(player, imported.reference());
            return Result.success(Component.translatable(
                    "message.etg_engineering.projection_blueprint.library_download_written",
                    imported.reference().name(),
                    imported.relativePath(),
                    imported.data().blockCount(),
                    imported.data().xSize(),
                    imported.data().ySize(),
                    imported.data().zSize()
            ));
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_read_failed",
                    format.get().id(),
                    normalized.relativePath(),
                    limitFailureMessage(exception)
            ));
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_read_failed",
                    format.get().id(),
                    normalized.relativePath(),
                    "malformed"
            ));
        } catch (NoSuchFileException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_missing_file",
                    format.get().id(),
                    normalized.relativePath()
            ));
        } catch (ProjectionExternalBlueprintImport.ReviewMismatchException exception) {
            // Shows expected against actual checksum, block count and warning count; a blank
            // checksum shows "none" and a negative count "unknown".
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_preview_changed",
                    format.get().id(),
                    normalized.relativePath(),
                    displayChecksum(exception.expectedChecksum()),
                    displayChecksum(exception.actualChecksum()),
                    displayReviewNumber(exception.expectedBlockCount()),
                    displayReviewNumber(exception.actualBlockCount()),
                    displayReviewNumber(exception.expectedWarningCount()),
                    displayReviewNumber(exception.actualWarningCount())
            ));
        } catch (IllegalArgumentException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_path_invalid",
                    format.get().id(),
                    normalized.relativePath(),
                    failureMessage(exception)
            ));
        } catch (IOException | RuntimeException exception) {
            return Result.failure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_read_failed",
                    format.get().id(),
                    normalized.relativePath(),
                    failureMessage(exception)
            ));
        }
    }

    /**
     * Trims, turns backslashes into slashes and forces an "imports/" prefix; e.g. "sub\a.bp" gives
     * "imports/sub/a.bp", "imports/x" is kept, and a blank request with fallback "!!!" sanitizes
     * to empty and becomes "imports/projection_blueprint".
     */
    static String exchangeRequestedPath(String requestedPath, String fallbackName) {
        String normalized = requestedPath == null ? "" : requestedPath.trim().replace('\\', '/');
        if (normalized.isBlank()) {
            normalized = safeFileName(fallbackName);
        }
        if (normalized.isBlank()) {
            normalized = "projection_blueprint";
        }
        // The prefix test runs after backslash conversion, so "imports\x" is also treated as
        // already prefixed.
        if (normalized.startsWith("imports/")) {
            return normalized;
        }
        return "imports/" + normalized;
    }

    /**
     * Builds the package to upload from an item, preferring a stored library reference over
     * embedded data.
     */
    private static Optional<ProjectionBlueprintExportPackage> exportPackageFor(
            ProjectionBlueprintLibrary library,
            ServerPlayer player,
            String actor,
            boolean operator,
            ItemStack stack
    ) {
        // A present reference wins: if the library export fails, the embedded data on the same
        // item is not tried.
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isPresent()) {
            ProjectionBlueprintLibrary.ExportResult export = library.exportReference(reference.get(), player, actor, operator);
            if (export.status() == ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
                return export.exportPackage();
            }
            return Optional.empty();
        }
        return ProjectionBlueprintCodec.read(stack)
                .map(data -> embeddedExportPackage(data, stack, actor));
    }

    /**
     * Builds a package straight from the item's data, with an id of "embedded_" plus the data
     * checksum, the item's hover name, the actor in both actor slots, OWNER_ONLY export policy and
     * a single "exported_embedded" history event.
     */
    private static ProjectionBlueprintExportPackage embeddedExportPackage(
            ProjectionBlueprintData data,
            ItemStack stack,
            String actor
    ) {
        String checksum = ProjectionBlueprintReference.checksum(data);
        String name = stack.getHoverName().getString();
        // A blank hover name falls back to "Projection Blueprint", so the package name and the
        // derived file name are never empty.
        if (name == null || name.isBlank()) {
            name = "Projection Blueprint";
        }
        return new ProjectionBlueprintExportPackage(
                1,
                "embedded_" + checksum,
                name,
                actor,
                1,
                checksum,
                actor,
                ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY,
                data,
                List.of(new ProjectionBlueprintLibrary.HistoryEvent(
                        1,
                        "exported_embedded",
                        actor,
                        "from held item"
                ))
        );
    }

    /**
     * Returns the stack itself, not a copy; the upload only reads it.
     */
    private static Optional<BlueprintSource> firstRecordedBlueprint(ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        if (isRecordedBlueprint(mainHand)) {
            return Optional.of(new BlueprintSource(mainHand));
        }
        ItemStack offhand = player.getOffhandItem();
        if (isRecordedBlueprint(offhand)) {
            return Optional.of(new BlueprintSource(offhand));
        }
        Inventory inventory = player.getInventory();
        // The loop covers every container slot, including ones already checked as hands, but those
        // were already found not to match, so only other slots can succeed here.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (isRecordedBlueprint(stack)) {
                return Optional.of(new BlueprintSource(stack));
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a location-bound target rather than a stack, so the imported reference is written
     * back to the hand or slot where the blank was found.
     */
    private static Optional<BlankBlueprintTarget> firstBlankBlueprint(ServerPlayer player) {
        if (ProjectionBlueprintItem.isBlankBlueprint(player.getMainHandItem())) {
            return Optional.of(BlankBlueprintTarget.hand(InteractionHand.MAIN_HAND));
        }
        if (ProjectionBlueprintItem.isBlankBlueprint(player.getOffhandItem())) {
            return Optional.of(BlankBlueprintTarget.hand(InteractionHand.OFF_HAND));
        }
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (ProjectionBlueprintItem.isBlankBlueprint(inventory.getItem(slot))) {
                return Optional.of(BlankBlueprintTarget.inventory(slot));
            }
        }
        return Optional.empty();
    }

    /**
     * A recorded blueprint is the projection blueprint item with a payload; blank ones fail the
     * payload check.
     */
    private static boolean isRecordedBlueprint(ItemStack stack) {
        return stack.getItem() == ModItems.PROJECTION_BLUEPRINT.get() && ProjectionBlueprintItem.hasBlueprintPayload(stack);
    }

    /**
     * Wraps the format's path resolution; only IllegalArgumentException is turned into an empty
     * result, other exceptions propagate.
     */
    private static Optional<ProjectionBlueprintExternalRequest> normalizeExternalRequest(
            MinecraftServer server,
            ProjectionExternalBlueprintPreview.Format format,
            String externalPath
    ) {
        try {
            return Optional.of(new ProjectionBlueprintExternalRequest(format.resolveRelativePath(server, externalPath)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Lowercases, turns each run of other characters into "_", collapses repeated underscores and
     * trims them from the ends; dots, dashes and slashes are kept, so "A/B c" becomes "a/b_c".
     */
    private static String safeFileName(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        normalized = normalized.replaceAll("[^a-z0-9._/-]+", "_");
        normalized = normalized.replaceAll("_+", "_");
        normalized = normalized.replaceAll("^_+|_+$", "");
        return normalized;
    }

    /**
     * A null or blank reason id uses the "blocked" key suffix; otherwise the id is appended to the
     * audit_access key prefix.
     */
    private static Component auditAccessReason(String accessId) {
        String normalizedId = accessId == null || accessId.isBlank() ? "blocked" : accessId;
        return Component.translatable("command.etg_engineering.projection_blueprint.audit_access." + normalizedId);
    }

    /**
     * E.g. 5000 blocks in 1000000 cells against a limit of 262144 gives "too large: blocks 5000,
     * cells 1000000, limit 262144".
     */
    private static String limitFailureMessage(ProjectionExternalBlueprintPreview.LimitExceededException exception) {
        return "too large: blocks " + exception.blockCount()
                + ", cells " + exception.cellVolume()
                + ", limit " + exception.maxBlueprintCells();
    }

    /**
     * Falls back to the exception's simple class name, such as "NoSuchFileException", when it has
     * no usable message.
     */
    private static String failureMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private static String displayChecksum(String checksum) {
        return checksum == null || checksum.isBlank() ? "none" : checksum;
    }

    /**
     * Negative values mean the count was not known and are shown as "unknown".
     */
    private static String displayReviewNumber(long value) {
        return value >= 0L ? Long.toString(value) : "unknown";
    }

    /**
     * Outcome of one transfer; the factories are private, so code outside this class builds
     * Results through the constructor.
     */
    public record Result(boolean success, Component message) {
        public Result {
            // A null message becomes an empty component, so callers can always display message().
            message = message == null ? Component.empty() : message;
        }

        private static Result success(Component message) {
            return new Result(true, message);
        }

        private static Result failure(Component message) {
            return new Result(false, message);
        }
    }

    /**
     * Holds the recorded stack found on the player for upload.
     */
    private record BlueprintSource(ItemStack stack) {
    }

    /**
     * Holds the format-resolved relative path that the access check, the import and every message
     * use.
     */
    private record ProjectionBlueprintExternalRequest(String relativePath) {
    }

    /**
     * Writes a downloaded reference into the player's item; callers of the slot variant supply one
     * bound to their own slot.
     */
    @FunctionalInterface
    public interface BlueprintReferenceStore {
        void store(ServerPlayer player, ProjectionBlueprintReference reference);
    }

    /**
     * Pairs a reader and a writer for one hand or slot; both lambdas look up the location again on
     * each call instead of keeping a stack.
     */
    private record BlankBlueprintTarget(TargetStack stackProvider, BlueprintReferenceStore store) implements BlueprintReferenceStore {
        /**
         * The writer passes the current hand stack to replaceBlankStack and sets that same hand to
         * the recorded item.
         */
        static BlankBlueprintTarget hand(InteractionHand hand) {
            return new BlankBlueprintTarget(
                    player -> player.getItemInHand(hand),
                    (player, reference) -> replaceBlankStack(
                            player,
                            player.getItemInHand(hand),
                            reference,
                            recorded -> player.setItemInHand(hand, recorded)
                    )
            );
        }

        /**
         * Same as hand but for one inventory slot index.
         */
        static BlankBlueprintTarget inventory(int slot) {
            return new BlankBlueprintTarget(
                    player -> player.getInventory().getItem(slot),
                    (player, reference) -> replaceBlankStack(
                            player,
                            player.getInventory().getItem(slot),
                            reference,
                            recorded -> player.getInventory().setItem(slot, recorded)
                    )
            );
        }

        /**
         * Delegates to the wrapped writer, so a target can be passed wherever a
         * BlueprintReferenceStore is expected.
         */
        @Override
        public void store(ServerPlayer player, ProjectionBlueprintReference reference) {
            store.store(player, reference);
        }

        ItemStack stack(ServerPlayer player) {
            return stackProvider.stack(player);
        }
    }

    /**
     * Reads the stack at a target's location for a given player.
     */
    private interface TargetStack {
        ItemStack stack(ServerPlayer player);
    }

    /**
     * Writes a stack into a target's location.
     */
    private interface StackSetter {
        void set(ItemStack stack);
    }

    // Puts the recorded blueprint in place of the blank one; any further blanks go back to the inventory or are dropped.
    private static void replaceBlankStack(
            ServerPlayer player,
            ItemStack blankStack,
            ProjectionBlueprintReference reference,
            StackSetter setter
    ) {
        // The recorded item is a fresh single stack carrying the downloaded reference, not the
        // blank stack changed in place.
        ItemStack recorded = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintItem.storeDownloadedReference(recorded, reference);
        // With one blank (or fewer), the slot is simply replaced by the recorded item.
        if (blankStack.getCount() <= 1) {
            setter.set(recorded);
            player.getInventory().setChanged();
            return;
        }

        // E.g. a stack of 16 blanks leaves 15 to rehome: the slot takes the recorded item and the
        // 15 blanks go back to the inventory.
        ItemStack remainingBlank = blankStack.copyWithCount(blankStack.getCount() - 1);
        // Set before adding the leftovers; if add ran first, the blanks could merge into this same
        // slot and then be overwritten by the recorded item.
        setter.set(recorded);
        // If the inventory cannot take the leftover blanks, they are dropped at the player so none
        // are lost.
        if (!player.getInventory().add(remainingBlank)) {
            player.drop(remainingBlank, false);
        }
        // Marks the inventory changed after either branch so the swap is saved and synced.
        player.getInventory().setChanged();
    }
}
