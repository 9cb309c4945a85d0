package com.weldatra.engineering.projection;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ProjectionBlueprintCommands {
    /**
     * HISTORY_LIMIT and LIST_LIMIT are both 8, and none of the code here reads them.
     */
    private static final int HISTORY_LIMIT = 8;
    private static final int LIST_LIMIT = 8;

    private ProjectionBlueprintCommands() {
    }

    /**
     * Everything is registered under one tree, /etg projection_blueprint. Sibling literals are
     * matched by exact word, so adding a subcommand only risks clashing with an existing literal
     * name. It does not clash by order.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("etg")
                .then(Commands.literal("projection_blueprint")
                        .then(Commands.literal("list")
                                .executes(context -> listEntries(context.getSource(), false))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> listEntries(context.getSource(), false, IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.literal("list_mine")
                                .executes(context -> listEntries(context.getSource(), true))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> listEntries(context.getSource(), true, IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.literal("list_deleted")
                                .executes(context -> listDeletedEntries(context.getSource()))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> listDeletedEntries(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.literal("files")
                                .executes(context -> listBlueprintFiles(context.getSource()))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> listBlueprintFiles(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.literal("files_external")
                                .executes(context -> listExternalBlueprintFiles(context.getSource()))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> listExternalBlueprintFiles(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.literal("file_policy")
                                .executes(context -> filePolicy(context.getSource()))
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .executes(context -> setFilePolicy(context.getSource(), StringArgumentType.getString(context, "mode")))))
                        .then(Commands.literal("file_limits")
                                .executes(context -> fileLimits(context.getSource()))
                                .then(Commands.argument("compressed_bytes", LongArgumentType.longArg(64L * 1024L, 64L * 1024L * 1024L))
                                        .then(Commands.argument("decompressed_bytes", LongArgumentType.longArg(256L * 1024L, 256L * 1024L * 1024L))
                                                .executes(context -> setFileLimits(context.getSource(),
                                                        LongArgumentType.getLong(context, "compressed_bytes"),
                                                        LongArgumentType.getLong(context, "decompressed_bytes"))))))
                        .then(Commands.literal("file_blueprint_limit")
                                .executes(context -> fileBlueprintLimit(context.getSource()))
                                .then(Commands.argument("cells", IntegerArgumentType.integer(1, 16_777_216))
                                        .executes(context -> setFileBlueprintLimit(context.getSource(), IntegerArgumentType.getInteger(context, "cells")))))
                        .then(Commands.literal("retention_limits")
                                .executes(context -> retentionLimits(context.getSource()))
                                .then(Commands.argument("revisions", IntegerArgumentType.integer(1, 16))
                                        .then(Commands.argument("history_events", IntegerArgumentType.integer(1, 64))
                                                .then(Commands.argument("deleted_entries", IntegerArgumentType.integer(0, 128))
                                                        .executes(context -> setRetentionLimits(context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "revisions"),
                                                                IntegerArgumentType.getInteger(context, "history_events"),
                                                                IntegerArgumentType.getInteger(context, "deleted_entries")))))))
                        .then(Commands.literal("retention_preview")
                                .then(Commands.argument("revisions", IntegerArgumentType.integer(1, 16))
                                        .then(Commands.argument("history_events", IntegerArgumentType.integer(1, 64))
                                                .then(Commands.argument("deleted_entries", IntegerArgumentType.integer(0, 128))
                                                        .executes(context -> previewRetentionLimits(context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "revisions"),
                                                                IntegerArgumentType.getInteger(context, "history_events"),
                                                                IntegerArgumentType.getInteger(context, "deleted_entries")))))))
                        .then(Commands.literal("search")
                                .then(Commands.argument("query", StringArgumentType.greedyString())
                                        .executes(context -> searchEntries(context.getSource(), StringArgumentType.getString(context, "query")))))
                        .then(Commands.literal("search_page")
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .then(Commands.argument("query", StringArgumentType.greedyString())
                                                .executes(context -> searchEntries(context.getSource(), StringArgumentType.getString(context, "query"), IntegerArgumentType.getInteger(context, "page"))))))
                        .then(filterCommand())
                        .then(filterPageCommand())
                        .then(anchorCandidatesCommand())
                        .then(anchorNameCommand())
                        .then(Commands.literal("placement_mode_held")
                                .executes(context -> placementModeHeld(context.getSource()))
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .executes(context -> placementModeHeld(context.getSource(), StringArgumentType.getString(context, "mode")))))
                        .then(Commands.literal("export_policy")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> exportPolicy(context.getSource(), StringArgumentType.getString(context, "id")))
                                        .then(Commands.argument("policy", StringArgumentType.word())
                                                .executes(context -> exportPolicy(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "policy"))))))
                        .then(Commands.literal("export_policy_held")
                                .executes(context -> exportPolicyHeld(context.getSource()))
                                .then(Commands.argument("policy", StringArgumentType.word())
                                        .executes(context -> exportPolicyHeld(context.getSource(), StringArgumentType.getString(context, "policy")))))
                        .then(Commands.literal("export")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> exportEntry(context.getSource(), StringArgumentType.getString(context, "id")))
                                        .then(Commands.argument("file", StringArgumentType.string())
                                                .executes(context -> exportEntry(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "file"))))))
                        .then(Commands.literal("export_preview")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> previewExportEntry(context.getSource(), StringArgumentType.getString(context, "id"), ""))
                                        .then(Commands.argument("file", StringArgumentType.string())
                                                .executes(context -> previewExportEntry(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "file"))))))
                        .then(Commands.literal("export_held")
                                .executes(context -> exportHeld(context.getSource()))
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .executes(context -> exportHeld(context.getSource(), StringArgumentType.getString(context, "file")))))
                        .then(Commands.literal("export_preview_held")
                                .executes(context -> previewExportHeld(context.getSource(), ""))
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .executes(context -> previewExportHeld(context.getSource(), StringArgumentType.getString(context, "file")))))
                        .then(Commands.literal("import")
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .executes(context -> importEntry(context.getSource(), StringArgumentType.getString(context, "file"), ""))
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(context -> importEntry(context.getSource(),
                                                        StringArgumentType.getString(context, "file"),
                                                        StringArgumentType.getString(context, "name"))))))
                        .then(importStructureCommand())
                        .then(inspectStructureCommand())
                        .then(importSchematicCommand())
                        .then(inspectSchematicCommand())
                        .then(importLitematicCommand())
                        .then(inspectLitematicCommand())
                        .then(inspectExternalCommand())
                        .then(importExternalCommand())
                        .then(Commands.literal("inspect_file")
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .executes(context -> inspectFile(context.getSource(), StringArgumentType.getString(context, "file")))))
                        .then(Commands.literal("inspect")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> inspectEntry(context.getSource(), StringArgumentType.getString(context, "id")))))
                        .then(Commands.literal("audit")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> auditEntry(context.getSource(), StringArgumentType.getString(context, "id")))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                .executes(context -> auditEntry(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "page"))))))
                        .then(Commands.literal("inspect_held")
                                .executes(context -> inspectHeld(context.getSource())))
                        .then(Commands.literal("history")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> historyEntry(context.getSource(), StringArgumentType.getString(context, "id")))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                .executes(context -> historyEntry(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "page"))))))
                        .then(Commands.literal("history_held")
                                .executes(context -> historyHeld(context.getSource()))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> historyHeld(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.literal("delete_held")
                                .executes(context -> deleteHeld(context.getSource())))
                        .then(Commands.literal("clear_held")
                                .executes(context -> clearHeld(context.getSource())))
                        .then(Commands.literal("refresh_held")
                                .executes(context -> refreshHeld(context.getSource())))
                        .then(Commands.literal("rebind_held")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> rebindHeld(context.getSource(), StringArgumentType.getString(context, "id")))))
                        .then(Commands.literal("rerecord_held_into")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(context -> rerecordHeldInto(context.getSource(), StringArgumentType.getString(context, "id")))))
                        .then(Commands.literal("rerecord_next_held")
                                .executes(context -> rerecordNextHeld(context.getSource())))
                        .then(Commands.literal("cancel_rerecord_held")
                                .executes(context -> cancelRerecordHeld(context.getSource())))
                        .then(Commands.literal("rename_held")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(context -> renameHeld(context.getSource(), StringArgumentType.getString(context, "name")))))
                        .then(Commands.literal("duplicate_held")
                                .executes(context -> duplicateHeld(context.getSource())))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> anchorCandidatesCommand() {
        // Six plain integers give the two corners of a box, with no ordering or range checks here.
        // Any corner order, including x1 > x2, reaches anchorCandidates unchanged. The optional
        // page argument must be at least 1.
        RequiredArgumentBuilder<CommandSourceStack, Integer> z2Argument = Commands.argument("z2", IntegerArgumentType.integer())
                .executes(context -> anchorCandidates(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "x1"),
                        IntegerArgumentType.getInteger(context, "y1"),
                        IntegerArgumentType.getInteger(context, "z1"),
                        IntegerArgumentType.getInteger(context, "x2"),
                        IntegerArgumentType.getInteger(context, "y2"),
                        IntegerArgumentType.getInteger(context, "z2")))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> anchorCandidates(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "x1"),
                                IntegerArgumentType.getInteger(context, "y1"),
                                IntegerArgumentType.getInteger(context, "z1"),
                                IntegerArgumentType.getInteger(context, "x2"),
                                IntegerArgumentType.getInteger(context, "y2"),
                                IntegerArgumentType.getInteger(context, "z2"),
                                IntegerArgumentType.getInteger(context, "page"))));
        // The z2 node is built first because it carries two executes: the one without a page and
        // the one with a page. It reads x1 through y2 by name, so it only works under the chain
        // below.
        return Commands.literal("anchor_candidates")
                .then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("y1", IntegerArgumentType.integer())
                                .then(Commands.argument("z1", IntegerArgumentType.integer())
                                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                                                .then(Commands.argument("y2", IntegerArgumentType.integer())
                                                        .then(z2Argument))))));
    }

    /**
     * The x, y, z position alone shows the anchor name. "clear" and "set <name>" are literal
     * children at the same depth, and "set" takes the rest of the line as the name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> anchorNameCommand() {
        return Commands.literal("anchor_name")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(context -> showAnchorName(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "y"),
                                                IntegerArgumentType.getInteger(context, "z")))
                                        .then(Commands.literal("clear")
                                                .executes(context -> clearAnchorName(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "x"),
                                                        IntegerArgumentType.getInteger(context, "y"),
                                                        IntegerArgumentType.getInteger(context, "z"))))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                                        .executes(context -> setAnchorName(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"),
                                                                StringArgumentType.getString(context, "name"))))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> importStructureCommand() {
        // The anchor_z node is built separately so it can carry both the anchored import and the
        // anchored import with a name. It reads anchor_x and anchor_y from the context by name. It
        // is valid only when attached under those two arguments, as done in the return below.
        RequiredArgumentBuilder<CommandSourceStack, Integer> anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> importVanillaStructure(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                        ""))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> importVanillaStructure(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                                StringArgumentType.getString(context, "name"))));
        // Under "file", the literal "anchor" and the greedy "name" argument are siblings.
        // Brigadier tries literals before arguments, so a name whose first word is "anchor" is
        // parsed as the anchor form. That name then fails unless it continues with three integers.
        // Any other name falls through to the greedy branch and keeps its spaces.
        return Commands.literal("import_structure")
                .then(Commands.argument("file", StringArgumentType.string())
                        .executes(context -> importVanillaStructure(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                BlockPos.ZERO,
                                ""))
                        .then(Commands.literal("anchor")
                                .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                .then(anchorZArgument)))
                        )
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> importVanillaStructure(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "file"),
                                        BlockPos.ZERO,
                                        StringArgumentType.getString(context, "name"))))
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> inspectStructureCommand() {
        // Like the import form, this node looks up anchor_x, anchor_y and anchor_z by name.
        // Attaching it anywhere else makes commandAnchor fail at execution time.
        RequiredArgumentBuilder<CommandSourceStack, Integer> anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectVanillaStructure(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")));
        // Without an anchor, inspection uses BlockPos.ZERO, the same default as import_structure
        // with no anchor. Inspecting and importing the same file without an anchor should
        // therefore agree.
        return Commands.literal("inspect_structure")
                .then(Commands.argument("file", StringArgumentType.string())
                        .executes(context -> inspectVanillaStructure(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                BlockPos.ZERO))
                        .then(Commands.literal("anchor")
                                .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                .then(anchorZArgument)))
                        )
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> importSchematicCommand() {
        // The anchored schematic branch mirrors import_structure: one node runs both with and
        // without a trailing greedy name. The argument names must match the ones commandAnchor is
        // given.
        RequiredArgumentBuilder<CommandSourceStack, Integer> anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> importSpongeSchematic(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                        ""))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> importSpongeSchematic(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                commandAnchor(context, "anchor_x", "anchor_y", "anchor_z"),
                                StringArgumentType.getString(context, "name"))));
        // The bare "file" form and the "file name" form pass a null anchor, while import_structure
        // passes BlockPos.ZERO in the same places. A null here is a different signal from an
        // explicit anchor of 0 0 0. Don't swap one for the other without checking how
        // importSpongeSchematic treats null.
        return Commands.literal("import_schematic")
                .then(Commands.argument("file", StringArgumentType.string())
                        .executes(context -> importSpongeSchematic(
                                context.getSource(),
                                StringArgumentType.getString(context, "file"),
                                null,
                                ""))
                        .then(Commands.literal("anchor")
                                .then(Commands.argument("anchor_x", IntegerArgumentType.integer())
                                        .then(Commands.argument("anchor_y", IntegerArgumentType.integer())
                                                .then(anchorZArgument)))
                        )
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> importSpongeSchematic(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "file"),
                                        null,
                                        StringArgumentType.getString(context, "name"))))
                );
    }

}
