package com.weldatra.engineering.projection;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

public final class ProjectionBlueprintCommands {

    private record PageWindow(int start, int end, int page, int totalPages) {
    }

    /**
     * Both anchor forms share one handler. With no anchor, null is passed; with an anchor, all
     * three coordinates must be given, since only the anchor_z node executes.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectSchematicCommand() {
        // The anchor_z node is built first so its executes clause can read anchor_x and anchor_y.
        // Those arguments are declared as its parents in the tree below.
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectSpongeSchematic(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")
                ));
        return Commands.literal("inspect_schematic")
                .then(Commands.argument("file", StringArgumentType.string())
                        .executes(context -> inspectSpongeSchematic(
                                context.getSource(), StringArgumentType.getString(context, "file"), null
                        ))
                        .then(Commands.literal("anchor")
                                .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                .then(anchorZArgument)))));
    }

    /**
     * The import variant accepts an optional anchor and an optional display name. When no name is
     * given, an empty string is passed rather than null.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> importLitematicCommand() {
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> importLitematic(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                        ""
                ))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> importLitematic(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                                StringArgumentType.getString(context, "name")
                        )));
        // The name branch sits beside the "anchor" literal under "file", which allows "file name"
        // without any coordinates.
        return Commands.literal("import_litematic")
                .then(Commands.argument("file", StringArgumentType.string())
                        .executes(context -> importLitematic(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                null,
                                ""
                        ))
                        .then(Commands.literal("anchor")
                                .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                .then(anchorZArgument))))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> importLitematic(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "file"),
                                        null,
                                        StringArgumentType.getString(context, "name")
                                ))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> inspectLitematicCommand() {
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectLitematic(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")
                ));
        return Commands.literal("inspect_litematic")
                .then(Commands.argument("file", StringArgumentType.string())
                        .executes(context -> inspectLitematic(
                                context.getSource(), StringArgumentType.getString(context, "file"), null
                        ))
                        .then(Commands.literal("anchor")
                                .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                .then(anchorZArgument)))));
    }

    /**
     * The format is a single word, so it cannot contain spaces. The file argument is a string, so
     * it can be quoted to include them.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectExternalCommand() {
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectExternal(
                        context.getSource(),
                        StringArgumentType.getString(context, "format"),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")
                ));
        return Commands.literal("inspect_external")
                .then(Commands.argument("format", StringArgumentType.word())
                        .then(Commands.argument("file", StringArgumentType.string())
                                .executes(context -> inspectExternal(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "format"),
                                        StringArgumentType.getString(context, "file"),
                                        null
                                ))
                                .then(Commands.literal("anchor")
                                        .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                                .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                        .then(anchorZArgument))))));
    }

    /**
     * This mirrors import_litematic with an extra leading format word. The anchor and name are
     * optional in the same combinations.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> importExternalCommand() {
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> importExternal(
                        context.getSource(),
                        StringArgumentType.getString(context, "format"),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                        ""
                ))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> importExternal(
                                context.getSource(),
                                StringArgumentType.getString(context, "format"),
                                StringArgumentType.getString(context, "file"),
                                commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                                StringArgumentType.getString(context, "name")
                        )));
        return Commands.literal("import_external")
                .then(Commands.argument("format", StringArgumentType.word())
                        .then(Commands.argument("file", StringArgumentType.string())
                                .executes(context -> importExternal(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "format"),
                                        StringArgumentType.getString(context, "file"),
                                        null,
                                        ""
                                ))
                                .then(Commands.literal("anchor")
                                        .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                                .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                        .then(anchorZArgument))))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(context -> importExternal(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "format"),
                                                StringArgumentType.getString(context, "file"),
                                                null,
                                                StringArgumentType.getString(context, "name")
                                        )))));
    }

    /**
     * Each text field uses a greedy query that takes the rest of the line. The numeric filters
     * reject values below 1 at parse time.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> filterCommand() {
        return Commands.literal("filter")
                .then(containsFilterArgument("id", ProjectionBlueprintQuery.Field.ID))
                .then(containsFilterArgument("name", ProjectionBlueprintQuery.Field.NAME))
                .then(containsFilterArgument("owner", ProjectionBlueprintQuery.Field.OWNER))
                .then(containsFilterArgument("checksum", ProjectionBlueprintQuery.Field.CHECKSUM))
                .then(containsFilterArgument("export_policy", ProjectionBlueprintQuery.Field.EXPORT_POLICY))
                .then(Commands.literal("revision")
                        .then(Commands.argument("revision", IntegerArgumentType.integer(1))
                                .executes(context -> filterRevision(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "revision")
                                ))))
                .then(Commands.literal("min_blocks")
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(1))
                                .executes(context -> filterMinBlocks(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "blocks")
                                ))))
                .then(Commands.literal("max_blocks")
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(1))
                                .executes(context -> filterMaxBlocks(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "blocks")
                                ))));
    }

    /**
     * The page number comes before the field name here, because the greedy query has to be the
     * final argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> filterPageCommand() {
        return Commands.literal("filter_page")
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .then(containsPagedFilterArgument("id", ProjectionBlueprintQuery.Field.ID))
                        .then(containsPagedFilterArgument("name", ProjectionBlueprintQuery.Field.NAME))
                        .then(containsPagedFilterArgument("owner", ProjectionBlueprintQuery.Field.OWNER))
                        .then(containsPagedFilterArgument("checksum", ProjectionBlueprintQuery.Field.CHECKSUM))
                        .then(containsPagedFilterArgument(
                                "export_policy", ProjectionBlueprintQuery.Field.EXPORT_POLICY
                        ))
                        .then(Commands.literal("revision")
                                .then(Commands.argument("revision", IntegerArgumentType.integer(1))
                                        .executes(context -> filterRevision(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "revision"),
                                                IntegerArgumentType.getInteger(context, "page")
                                        ))))
                        .then(Commands.literal("min_blocks")
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(1))
                                        .executes(context -> filterMinBlocks(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "blocks"),
                                                IntegerArgumentType.getInteger(context, "page")
                                        ))))
                        .then(Commands.literal("max_blocks")
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(1))
                                        .executes(context -> filterMaxBlocks(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "blocks"),
                                                IntegerArgumentType.getInteger(context, "page")
                                        )))));
    }

    /**
     * Builds "<field> <query...>" for the unpaged filter. The field enum is captured by the
     * lambda, so one helper serves every text field.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> containsFilterArgument(
            String name, ProjectionBlueprintQuery.Field field
    ) {
        return Commands.literal(name)
                .then(Commands.argument("query", StringArgumentType.greedyString())
                        .executes(context -> filterContains(
                                context.getSource(),
                                field,
                                StringArgumentType.getString(context, "query")
                        )));
    }

    /**
     * Same as the unpaged helper, but it reads "page" from a parent node. It is only valid when
     * attached beneath the page argument in filterPageCommand.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> containsPagedFilterArgument(
            String name, ProjectionBlueprintQuery.Field field
    ) {
        return Commands.literal(name)
                .then(Commands.argument("query", StringArgumentType.greedyString())
                        .executes(context -> filterContains(
                                context.getSource(),
                                field,
                                StringArgumentType.getString(context, "query"),
                                IntegerArgumentType.getInteger(context, "page")
                        )));
    }

    private static int listEntries(CommandSourceStack source, boolean mineOnly) {
        return listEntries(source, mineOnly, 1, false);
    }

    private static int listEntries(CommandSourceStack source, boolean mineOnly, int page) {
        return listEntries(source, mineOnly, page, true);
    }

    /**
     * Shared body for the paged and unpaged list forms. The page size is fixed at 8 rows, and the
     * return value is the number of rows shown, so an empty result yields 0.
     */
    private static int listEntries(CommandSourceStack source, boolean mineOnly, int page, boolean paged) {
        // The player is looked up only for the "mine" form. The unpaged and paged "all entries"
        // forms still work from a console or other non-player source.
        Optional<Player> player = mineOnly ? playerFromSource(source) : Optional.empty();
        // Without a player there is no name to match authors against, so the command fails rather
        // than listing nothing.
        if (mineOnly && player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        List<ProjectionBlueprintLibrary.Entry> entries = ProjectionBlueprintLibrary.get(source.getServer()).entries();
        if (mineOnly) {
            // Ownership is an exact, case-sensitive match between the scoreboard name and the
            // stored author string. An entry saved under a different name form is not counted as
            // "mine".
            var actor = player.get().getScoreboardName();
            entries = entries.stream().filter(entry -> entry.author().equals(actor)).toList();
        }
        // Reported as a success message with result 0, not as a failure, so an empty library is
        // not treated as an error.
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(mineOnly
                            ? "command.etg_engineering.projection_blueprint.list_mine_empty"
                            : "command.etg_engineering.projection_blueprint.list_empty"),
                    false);
            return 0;
        }
        // The window is computed only after the empty check, so pageWindow never sees a size of 0
        // from here. Its start and end are used directly as subList bounds and must stay within
        // 0..entries.size().
        var window = pageWindow(entries.size(), 8, page);
        var displayedEntries = entries.subList(window.start(), window.end());
        var displayed = displayedEntries.size();
        var total = entries.size();
        // The paged and unpaged headers take different argument lists. Each translation key must
        // keep the argument order given here: total, page, totalPages, displayed versus total,
        // displayed.
        if (paged) {
            var header = mineOnly
                    ? "command.etg_engineering.projection_blueprint.list_mine_header_page"
                    : "command.etg_engineering.projection_blueprint.list_header_page";
            source.sendSuccess(() -> Component.translatable(
                            header, total, window.page(), window.totalPages(), displayed
                    ),
                    false);
        } else {
            var header = mineOnly
                    ? "command.etg_engineering.projection_blueprint.list_mine_header"
                    : "command.etg_engineering.projection_blueprint.list_header";
            source.sendSuccess(() -> Component.translatable(header, total, displayed), false);
        }
        for (var entry : displayedEntries) {
            source.sendSuccess(() -> Component.translatable(
                            "command.etg_engineering.projection_blueprint.list_row",
                            entry.name(),
                            entry.id(),
                            displayActor(entry.author()),
                            displayRevision(entry.revision()),
                            entry.data().blockCount(),
                            displayChecksum(entry.checksum())
                    ),
                    false);
        }
        // The row count becomes the command result, so callers such as command blocks can read how
        // many entries were printed.
        return displayed;
    }

    private static int listBlueprintFiles(CommandSourceStack source) {
        return listBlueprintFiles(source, 1, false);
    }

    private static int listBlueprintFiles(CommandSourceStack source, int page) {
        return listBlueprintFiles(source, page, true);
    }

    /**
     * The permission check runs before any file-system access, so a denied source never triggers a
     * directory listing.
     */
    private static int listBlueprintFiles(CommandSourceStack source, int page, boolean paged) {
        if (!requireBlueprintFilePermission(
                source, ProjectionBlueprintFileAccessPolicy.FileOperation.LIST, false
        )) {
            return 0;
        }
        java.util.List<ProjectionBlueprintFileStore.FileEntry> files;
        try {
            files = ProjectionBlueprintFileStore.list(source.getServer());
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_list_failed",
                    failureMessage(exception)
            ));
            return 0;
        }
        if (files.isEmpty()) {
            source.sendSuccess(
                    () -> Component.translatable("command.etg_engineering.projection_blueprint.files_empty"),
                    false
            );
            return 0;
        }
        // This uses forwardPageWindow, unlike the library listing, which uses pageWindow. The two
        // are not interchangeable without checking how each orders and clamps pages.
        var window = forwardPageWindow(files.size(), 8, page);
        var displayedFiles = files.subList(window.start(), window.end());
        var displayed = displayedFiles.size();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_header_page",
                    files.size(), window.page(), window.totalPages(), displayed
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_header",
                    files.size(), displayed
            ), false);
        }
        for (var file : displayedFiles) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_row",
                    file.relativePath(), file.compressedBytes()
            ), false);
        }
        return displayed;
    }

    private static int listExternalBlueprintFiles(CommandSourceStack source) {
        return listExternalBlueprintFiles(source, 1, false);
    }

    private static int listExternalBlueprintFiles(CommandSourceStack source, int page) {
        return listExternalBlueprintFiles(source, page, true);
    }

    /**
     * The outer LIST permission gates the whole listing. Each row then states separately whether
     * this source may inspect or import that particular file.
     */
    private static int listExternalBlueprintFiles(CommandSourceStack source, int page, boolean paged) {
        if (!requireBlueprintFilePermission(
                source, ProjectionBlueprintFileAccessPolicy.FileOperation.LIST, false
        )) {
            return 0;
        }
        java.util.List<ProjectionBlueprintFileStore.ExternalFileEntry> files;
        try {
            files = ProjectionBlueprintFileStore.listExternal(source.getServer());
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_external_list_failed",
                    failureMessage(exception)
            ));
            return 0;
        }
        if (files.isEmpty()) {
            source.sendSuccess(
                    () -> Component.translatable("command.etg_engineering.projection_blueprint.files_external_empty"),
                    false
            );
            return 0;
        }
        var window = forwardPageWindow(files.size(), 8, page);
        var displayedFiles = files.subList(window.start(), window.end());
        var displayed = displayedFiles.size();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_external_header_page",
                    files.size(), window.page(), window.totalPages(), displayed
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_external_header",
                    files.size(), displayed
            ), false);
        }
        // Permissions are evaluated per file using its format and path, so rows on the same page
        // can show different inspect and import flags.
        for (var file : displayedFiles) {
            boolean canInspect = canBlueprintFileOperation(
                    source,
                    ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
                    false,
                    file.formatId(),
                    file.relativePath()
            );
            boolean canImport = canBlueprintFileOperation(
                    source,
                    ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
                    false,
                    file.formatId(),
                    file.relativePath()
            );
            // The displayed row values come from the library view, not directly from the file
            // entry.
            var row = ProjectionBlueprintLibraryView.externalFileRow(
                    file, canInspect, canImport
            );
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_external_row",
                    row.formatId(),
                    row.relativePath(),
                    row.displayName(),
                    row.compressedBytes(),
                    row.canInspect(),
                    row.canImport()
            ), false);
        }
        return displayed;
    }

    /**
     * Read-only and without a permission check, so any source that can run the command sees the
     * current limits and mode. The extension literals are shown as text only.
     */
    private static int filePolicy(CommandSourceStack source) {
        var policy = ProjectionBlueprintFileAccessPolicy.get(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_policy",
                ProjectionBlueprintFileStore.ROOT.id(),
                ".etgblueprint",
                ".nbt",
                ".schem",
                ".litematic",
                policy.maxCompressedBytes(),
                policy.maxDecompressedBytes(),
                policy.maxBlueprintCells(),
                policy.mode().id(),
                availableFileAccessModes()
        ), false);
        // Always returns 1 because this command cannot fail.
        return 1;
    }

    /**
     * Changing the mode requires admin command permission, a stricter check than the per-operation
     * file checks.
     */
    private static int setFilePolicy(CommandSourceStack source, String modeId) {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_policy_permission_denied"
            ));
            return 0;
        }
        // An unknown id is rejected with the list of valid modes, so the stored mode is left
        // unchanged.
        Optional<ProjectionBlueprintFileAccessPolicy.AccessMode> mode =
                ProjectionBlueprintFileAccessPolicy.AccessMode.byId(modeId);
        if (mode.isEmpty()) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_policy_unknown",
                    modeId,
                    availableFileAccessModes()
            ));
            return 0;
        }
        // The mode is set on the server-wide policy, so it affects every source that checks file
        // access afterwards.
        ProjectionBlueprintFileAccessPolicy.get(source.getServer()).setMode(mode.get());
        // The broadcast flag is true here, unlike the read-only commands, so other operators are
        // told about the change.
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_policy_updated",
                mode.get().id()
        ), true);
        return 1;
    }

    /**
     * Shows the current policy limits next to fixed figures. Those literals are passed as given
     * and must stay in the order the translation expects.
     */
    private static int fileLimits(CommandSourceStack source) {
        var policy = ProjectionBlueprintFileAccessPolicy.get(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_limits",
                policy.maxCompressedBytes(),
                policy.maxDecompressedBytes(),
                65536L,
                67108864L,
                262144L,
                268435456L
        ), false);
        return 1;
    }

}
