/*
 * Registers and implements the server command tree under etg projection_blueprint, covering the
 * shared blueprint library, native package files, external structure, schematic and litematic
 * files, projection anchor labels and the blueprint item in the caller's hand. Each leaf node
 * calls a private static handler with values read back from the parsed context by argument name.
 * Most handlers fetch the per-server ProjectionBlueprintLibrary or
 * ProjectionBlueprintFileAccessPolicy, check player presence, admin permission or file access,
 * reply with translated success or failure messages, and return 0 after any failure. Listings page
 * eight rows at a time, through pageWindow, which counts pages back from the end of the list, or
 * through forwardPageWindow, which counts from the start. Held-item handlers first find the
 * blueprint in the main hand or off hand, then read the reference stored on that stack and resolve
 * it against the library, treating a revision or checksum mismatch as stale.
 */
package com.weldatra.engineering.projection;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.registry.ModItems;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static members and a private constructor, so it has no instances and no mutable state
 * of its own. Everything a handler reads or changes lives in the library, the file access policy,
 * world block entities or the player's item stacks, which the handlers fetch again on every call.
 */
public final class ProjectionBlueprintCommands {
    private static final int HISTORY_LIMIT = 8;
    private static final int LIST_LIMIT = 8;

    /**
     * Private and empty, so the class cannot be instantiated; callers reach it through register
     * alone.
     */
    private ProjectionBlueprintCommands() {
    }

    /**
     * Attaches a single literal tree to the dispatcher taken from the event. Each leaf reads its
     * values by the exact argument names declared on the enclosing nodes, so renaming an argument
     * means changing both the declaration and every getInteger, getLong or getString call that
     * reads it; a name that does not match throws when the command runs, not when it is
     * registered.
     */
    public static void register(RegisterCommandsEvent event) {
        // The numeric ranges declared below are enforced by Brigadier while parsing, before any
        // handler runs: compressed bytes 64 KiB to 64 MiB (65,536 to 67,108,864), decompressed
        // bytes 256 KiB to 256 MiB (262,144 to 268,435,456), cells 1 to 16,777,216, revisions 1 to
        // 16, history events 1 to 64 and deleted entries 0 to 128. The handlers repeat these
        // figures as literals in their messages.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Most listings come in pairs: the bare literal calls the handler's unpaged overload, and
        // a child page argument with a minimum of 1 calls the paged overload, so a page of 0 or
        // less is rejected by the parser. greedyString consumes the rest of the input, which is
        // why name and query arguments sit last in their branch, while file paths use string() so
        // a path containing spaces can be quoted and still be followed by more arguments.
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

    /**
     * Builds anchor_candidates x1 y1 z1 x2 y2 z2 with an optional page. The z2 node is prepared
     * first in a local so both its own executes and its page child can be attached before it is
     * nested as the innermost of six integer arguments; both lambdas read all six coordinates by
     * the names the outer nodes declare.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> anchorCandidatesCommand() {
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
        // The five outer integer nodes carry no executes, so input that stops before z2 is
        // incomplete and Brigadier reports it instead of running anything. The coordinates are
        // plain integers, not relative tilde positions, because they use IntegerArgumentType
        // rather than a block position argument.
        return Commands.literal("anchor_candidates")
                .then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("y1", IntegerArgumentType.integer())
                                .then(Commands.argument("z1", IntegerArgumentType.integer())
                                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                                                .then(Commands.argument("y2", IntegerArgumentType.integer())
                                                        .then(z2Argument))))));
    }

    /**
     * Builds anchor_name x y z with three outcomes: the coordinates alone show the current label,
     * the clear literal removes it, and set followed by a greedy name assigns one. Because the
     * name is greedy and last, it may contain spaces without quoting. The coordinates are absolute
     * integers read by name in all three lambdas.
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

    /**
     * Builds import_structure file with optional anchor ax ay az and an optional greedy name after
     * either form. The forms without the anchor literal import at BlockPos.ZERO; with it,
     * commandAnchor builds the position from the three typed integers. Every leaf passes an empty
     * string when no name is typed, leaving the default name to importVanillaStructure.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> importStructureCommand() {
        // Prepared ahead of the tree so its executes and its name child can both be attached
        // before it becomes the innermost node under anchor_x and anchor_y.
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
        // The anchor literal and the greedy name are siblings under file, so the word anchor
        // selects the coordinate branch and anything else falls to the name branch.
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

    /**
     * Builds inspect_structure file with an optional anchor literal and three integers; with no
     * anchor the preview uses BlockPos.ZERO, matching the import command's default so an inspect
     * and a later import of the same file see the same offset.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectStructureCommand() {
        // Prepared first so its executes can be attached before it is nested beneath anchor_x and
        // anchor_y.
        RequiredArgumentBuilder<CommandSourceStack, Integer> anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectVanillaStructure(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")));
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

    /**
     * Mirrors import_structure for schematic files, except that the forms without the anchor
     * literal pass null as the anchor rather than BlockPos.ZERO, so importSpongeSchematic receives
     * no position at all in that case.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> importSchematicCommand() {
        // Holds the executes and the name child for the anchored form; both read the anchor
        // through commandAnchor by the three argument names declared above it.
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
        // Both unanchored leaves pass null for the anchor, the first with an empty name and the
        // second with the typed greedy name.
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

    /**
     * start is an inclusive and end an exclusive index into the list being paged, so the pair can
     * go straight to subList; page is the clamped page actually shown and totalPages is at least
     * 1, so headers never report page 1 of 0.
     */
    private record PageWindow(int start, int end, int page, int totalPages) {
    }

    /**
     * Builds inspect_schematic file with an optional anchor; like import_schematic, the unanchored
     * form passes null rather than a zero offset.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectSchematicCommand() {
        // Prepared first so its executes can be attached before it is nested as the third anchor
        // integer.
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectSpongeSchematic(
                        context.getSource(),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")
                ));
        // Only the file argument and the anchored form carry executes; there is no name branch
        // because inspection stores nothing.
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
     * Builds import_litematic file with optional anchor integers and an optional greedy name, with
     * the same shape as import_schematic: null anchor when the anchor literal is absent, empty
     * name when none is typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> importLitematicCommand() {
        // Holds both anchored leaves, the one without a name and the one with it, so they share
        // the same three anchor argument names.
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
        // Registers the unanchored leaves with a null anchor, beside the anchor literal branch.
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

    /**
     * Builds inspect_litematic file with an optional anchor, passing null when no anchor is typed,
     * like the other schematic-style inspectors.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectLitematicCommand() {
        // Prepared first so the anchored executes can be attached before nesting.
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
     * Builds inspect_external format file with an optional anchor. The format is a single free
     * word, not a fixed set of literals, so an unknown format reaches inspectExternal, which
     * replies with the known format ids.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inspectExternalCommand() {
        // Reads format, file and the three anchor integers by name, so it must stay nested under
        // the format and file nodes declared below.
        var anchorZArgument = Commands.argument("anchor_z", IntegerArgumentType.integer())
                .executes(context -> inspectExternal(
                        context.getSource(),
                        StringArgumentType.getString(context, "format"),
                        StringArgumentType.getString(context, "file"),
                        commandAnchor(context, "anchor_x", "anchor_y", "anchor_z")
                ));
        // Without the anchor literal the anchor is null, and inspectExternal passes it on
        // unchanged.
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
     * Builds import_external format file with an optional anchor and an optional greedy name,
     * passing null for a missing anchor and an empty string for a missing name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> importExternalCommand() {
        // Carries both anchored leaves; the named one reads the greedy name last, after the three
        // anchor integers.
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
        // The unanchored name branch sits beside the anchor literal under file, so the word anchor
        // selects coordinates and any other text becomes the name.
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
     * Builds filter with five text fields and three numeric filters. The text branches come from
     * containsFilterArgument, each pairing a literal with a greedy query and a fixed Field, while
     * revision, min_blocks and max_blocks take an integer with a minimum of 1. All leaves call the
     * unpaged overloads, so results start on page 1 under the header without page numbers.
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
     * Builds filter_page, where page comes before the field literal because the greedy query must
     * stay last. The numeric leaves read page from this enclosing node, and the text branches come
     * from containsPagedFilterArgument, which reads it by the same name.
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
     * Returns one literal-plus-query branch for a text field; the Field is captured by the lambda,
     * so each branch filters its own field even though the query argument has the same name
     * everywhere.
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
     * Like containsFilterArgument but also reads page from the context, so it can only be attached
     * beneath a node that declares an integer named page, as filterPageCommand does; Brigadier
     * throws when a lambda asks for an argument that was not parsed.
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

    /**
     * Unpaged form: shows page 1 under the header without page numbers.
     */
    private static int listEntries(CommandSourceStack source, boolean mineOnly) {
        return listEntries(source, mineOnly, 1, false);
    }

    /**
     * Paged form: the same listing with page numbers in the header.
     */
    private static int listEntries(CommandSourceStack source, boolean mineOnly, int page) {
        return listEntries(source, mineOnly, page, true);
    }

    /**
     * Lists library entries, optionally only those authored by the caller, eight per page counted
     * back from the end. Returns the number of rows shown, or 0 when list_mine has no player or
     * nothing matches.
     */
    private static int listEntries(CommandSourceStack source, boolean mineOnly, int page, boolean paged) {
        // A player is looked up only for list_mine, so the plain list also works from the console
        // or a command block, where the Optional stays empty.
        Optional<Player> player = mineOnly ? playerFromSource(source) : Optional.empty();
        if (mineOnly && player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        // Works on the list returned by entries(); filtering replaces the local with a new list
        // and leaves the library's list as it was.
        List<ProjectionBlueprintLibrary.Entry> entries = ProjectionBlueprintLibrary.get(source.getServer()).entries();
        if (mineOnly) {
            var actor = player.get().getScoreboardName();
            // Ownership is an exact, case-sensitive equals between the stored author and the
            // player's scoreboard name, so entries stored under another name are not shown.
            entries = entries.stream().filter(entry -> entry.author().equals(actor)).toList();
        }
        // An empty result after filtering chooses the list_mine or list wording and returns 0, so
        // the command's result reports that no rows were shown.
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(mineOnly
                            ? "command.etg_engineering.projection_blueprint.list_mine_empty"
                            : "command.etg_engineering.projection_blueprint.list_empty"),
                    false);
            return 0;
        }
        // The literal 8 is the page size. With 20 entries, page 1 shows indices 12 to 19, page 2
        // shows 4 to 11 and page 3 shows 0 to 3; asking for page 9 is clamped to page 3.
        var window = pageWindow(entries.size(), 8, page);
        var displayedEntries = entries.subList(window.start(), window.end());
        var displayed = displayedEntries.size();
        var total = entries.size();
        // The paged header adds the page and the page count; the unpaged header reports only the
        // total and the rows shown.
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
        // Each entry is its own chat message carrying name, id, author (or unknown), revision (or
        // unknown when not positive), block count and checksum (or none).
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
        // At most 8, the size of one page.
        return displayed;
    }

    /**
     * Unpaged form, page 1 without page numbers.
     */
    private static int listBlueprintFiles(CommandSourceStack source) {
        return listBlueprintFiles(source, 1, false);
    }

    /**
     * Paged form with page numbers in the header.
     */
    private static int listBlueprintFiles(CommandSourceStack source, int page) {
        return listBlueprintFiles(source, page, true);
    }

    /**
     * Lists native package files from ProjectionBlueprintFileStore after a LIST permission check
     * made with no format or path. Unlike the library listings this pages forward, so page 1 holds
     * the first eight files in the order list() returns them. Returns rows shown, or 0 on denial,
     * read failure or no files.
     */
    private static int listBlueprintFiles(CommandSourceStack source, int page, boolean paged) {
        // The helper sends the denial message itself, so this handler only returns 0.
        if (!requireBlueprintFilePermission(
                source, ProjectionBlueprintFileAccessPolicy.FileOperation.LIST, false
        )) {
            return 0;
        }
        java.util.List<ProjectionBlueprintFileStore.FileEntry> files;
        try {
            // An IOException while listing becomes files_list_failed with the exception message,
            // or the exception's class name when the message is blank.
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
        // With 20 files, page 1 shows indices 0 to 7, page 2 shows 8 to 15 and page 3 shows 16 to
        // 19.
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
        // Each row shows the file's path relative to the store root and its compressed size in
        // bytes.
        for (var file : displayedFiles) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.files_row",
                    file.relativePath(), file.compressedBytes()
            ), false);
        }
        return displayed;
    }

    /**
     * Unpaged form, page 1 without page numbers.
     */
    private static int listExternalBlueprintFiles(CommandSourceStack source) {
        return listExternalBlueprintFiles(source, 1, false);
    }

    /**
     * Paged form with page numbers in the header.
     */
    private static int listExternalBlueprintFiles(CommandSourceStack source, int page) {
        return listExternalBlueprintFiles(source, page, true);
    }

    /**
     * Lists external structure files after the same LIST check, pages forward like the native file
     * list, and adds per-file inspect and import flags to each row.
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
        for (var file : displayedFiles) {
            // Both checks run per file with its own format id and relative path, so the access
            // policy can answer differently for different files; the results only label the row
            // and never remove it from the listing.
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
            // The view helper packs the file and both flags into one row whose fields fill the
            // message placeholders.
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
     * Shows the store root id, the four recognised extensions, the byte and cell limits, the
     * current access mode and the valid mode ids. No admin check is made for reading; the
     * extensions are literals here and are not read from the file stores.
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
        return 1;
    }

    /**
     * Admin-only change of the file access mode. An unknown mode id is answered with the list of
     * valid ids and changes nothing; on success the message is sent with broadcast true, so other
     * operators are told too.
     */
    private static int setFilePolicy(CommandSourceStack source, String modeId) {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_policy_permission_denied"
            ));
            return 0;
        }
        // byId returns an empty Optional for any id it does not know, which is what triggers the
        // unknown-mode reply.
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
        ProjectionBlueprintFileAccessPolicy.get(source.getServer()).setMode(mode.get());
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_policy_updated",
                mode.get().id()
        ), true);
        return 1;
    }

    /**
     * Shows the current compressed and decompressed limits followed by the accepted ranges; the
     * four literals equal the longArg bounds in register: 64 KiB, 64 MiB, 256 KiB and 256 MiB.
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

    /**
     * Admin-only change of both byte limits at once; returns 1 and broadcasts on success.
     */
    private static int setFileLimits(CommandSourceStack source, long maxCompressedBytes, long maxDecompressedBytes) {
        if (!source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.file_limits_permission_denied"));
            return 0;
        }
        // Both values go through the policy's own validators on top of the parser bounds; if
        // either fails, neither limit is changed.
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

        // Both limits are applied in one call, so there is no moment where only one of the pair
        // has changed.
        ProjectionBlueprintFileAccessPolicy.get(source.getServer()).setLimits(maxCompressedBytes, maxDecompressedBytes);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_limits_updated",
                maxCompressedBytes,
                maxDecompressedBytes), true);
        return 1;
    }

    /**
     * Shows the blueprint cell limit with the accepted range 1 to 16,777,216, the same bounds the
     * parser applies to the cells argument.
     */
    private static int fileBlueprintLimit(CommandSourceStack source) {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(source.getServer());
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.file_blueprint_limit",
                policy.maxBlueprintCells(),
                1,
                16777216), false);
        return 1;
    }

    /**
     * Admin-only change of the cell limit; the policy's validator is checked before the value is
     * stored, and the success message is broadcast.
     */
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

    /**
     * Shows the library's three retention limits followed by the accepted ranges for revisions,
     * history events and deleted entries, which match the integer bounds declared in register.
     */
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

    /**
     * Admin-only. All three values are validated first; then setRetentionLimits applies them
     * together and returns a report whose three pruned counts appear in the broadcast message.
     */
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
        // The check is all-or-nothing: a single out-of-range value rejects the whole change, and
        // the failure repeats all three requested values with their ranges.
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

        // The report lists how many revisions, history events and deleted entries were removed
        // when the new limits were applied.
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

    /**
     * Same permission check and validation as setRetentionLimits, but it asks
     * previewRetentionPrune for the report instead of calling the setter, and replies only to the
     * caller with broadcast false.
     */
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

        // Only the three counts from the preview report are shown; the library's stored limits are
        // not passed to any setter here.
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
     * Unpaged search, page 1 without page numbers.
     */
    private static int searchEntries(CommandSourceStack source, String query) {
        return searchEntries(source, query, 1, false);
    }

    /**
     * Paged search with page numbers in the header.
     */
    private static int searchEntries(CommandSourceStack source, String query, int page) {
        return searchEntries(source, query, page, true);
    }

    /**
     * Free-text search across the library. The query is trimmed only to test for blank, while
     * ProjectionBlueprintQuery.text receives it as typed; messages echo the trimmed query. Results
     * page back from the end like list.
     */
    private static int searchEntries(CommandSourceStack source, String query, int page, boolean paged) {
        String normalizedQuery = normalizeSearch(query);
        if (normalizedQuery.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.search_blank"));
            return 0;
        }

        // The filter runs over a fresh entries() list on each call, so the page reflects the
        // library as it is at that moment.
        List<ProjectionBlueprintLibrary.Entry> entries = ProjectionBlueprintQuery.text(query)
                .filter(ProjectionBlueprintLibrary.get(source.getServer()).entries());
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.search_empty",
                    query.trim()), false);
            return 0;
        }

        // Same backward paging as list: with 10 matches, page 1 shows indices 2 to 9 and page 2
        // shows 0 and 1.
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
        // Rows reuse the list_row message, so a search result looks the same as a plain listing.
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

    /**
     * Unpaged contains filter.
     */
    private static int filterContains(CommandSourceStack source, ProjectionBlueprintQuery.Field field, String value) {
        return filterContains(source, field, value, 1, false);
    }

    /**
     * Paged contains filter.
     */
    private static int filterContains(CommandSourceStack source, ProjectionBlueprintQuery.Field field, String value, int page) {
        return filterContains(source, field, value, page, true);
    }

    /**
     * Substring filter on one field. A null value counts as empty; a blank one is refused with the
     * field's label, and the trimmed value is used both for matching and for display.
     */
    private static int filterContains(CommandSourceStack source, ProjectionBlueprintQuery.Field field, String value, int page, boolean paged) {
        String displayValue = value == null ? "" : value.trim();
        if (displayValue.isBlank()) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.filter_blank",
                    field.label()));
            return 0;
        }
        return filterEntries(source, ProjectionBlueprintQuery.contains(field, displayValue), field.label(), displayValue, page, paged);
    }

    /**
     * Unpaged revision filter.
     */
    private static int filterRevision(CommandSourceStack source, int revision) {
        return filterRevision(source, revision, 1, false);
    }

    /**
     * Paged revision filter.
     */
    private static int filterRevision(CommandSourceStack source, int revision, int page) {
        return filterRevision(source, revision, page, true);
    }

    /**
     * The label is the fixed English word revision rather than a Field label, and the number is
     * shown as decimal text.
     */
    private static int filterRevision(CommandSourceStack source, int revision, int page, boolean paged) {
        return filterEntries(source, ProjectionBlueprintQuery.revision(revision), "revision", Integer.toString(revision), page, paged);
    }

    /**
     * Unpaged minimum block count filter.
     */
    private static int filterMinBlocks(CommandSourceStack source, int blocks) {
        return filterMinBlocks(source, blocks, 1, false);
    }

    /**
     * Paged minimum block count filter.
     */
    private static int filterMinBlocks(CommandSourceStack source, int blocks, int page) {
        return filterMinBlocks(source, blocks, page, true);
    }

    /**
     * The label min blocks is a fixed English string; the parser has already made sure blocks is
     * at least 1.
     */
    private static int filterMinBlocks(CommandSourceStack source, int blocks, int page, boolean paged) {
        return filterEntries(source, ProjectionBlueprintQuery.minBlocks(blocks), "min blocks", Integer.toString(blocks), page, paged);
    }

    /**
     * Unpaged maximum block count filter.
     */
    private static int filterMaxBlocks(CommandSourceStack source, int blocks) {
        return filterMaxBlocks(source, blocks, 1, false);
    }

    /**
     * Paged maximum block count filter.
     */
    private static int filterMaxBlocks(CommandSourceStack source, int blocks, int page) {
        return filterMaxBlocks(source, blocks, page, true);
    }

    /**
     * The label max blocks is a fixed English string, like the other numeric filters.
     */
    private static int filterMaxBlocks(CommandSourceStack source, int blocks, int page, boolean paged) {
        return filterEntries(source, ProjectionBlueprintQuery.maxBlocks(blocks), "max blocks", Integer.toString(blocks), page, paged);
    }

    /**
     * Shared body of every filter: applies the prepared query to the library entries, echoes the
     * label and value in the headers or in the empty message, pages back from the end and returns
     * the rows shown, or 0 when nothing matches.
     */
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

        // With 17 matches there are 3 pages: page 1 shows indices 9 to 16, page 2 shows 1 to 8 and
        // page 3 shows only index 0.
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

    /**
     * Unpaged anchor candidates, page 1 without page numbers.
     */
    private static int anchorCandidates(CommandSourceStack source, int x1, int y1, int z1, int x2, int y2, int z2) {
        return anchorCandidates(source, x1, y1, z1, x2, y2, z2, 1, false);
    }

    /**
     * Paged anchor candidates with page numbers in the header.
     */
    private static int anchorCandidates(CommandSourceStack source, int x1, int y1, int z1, int x2, int y2, int z2, int page) {
        return anchorCandidates(source, x1, y1, z1, x2, y2, z2, page, true);
    }

    /**
     * Resolves default anchor candidates inside the box spanned by two corners in the caller's
     * level, sends a preview to the caller when it is a player, and pages the candidates forward
     * eight at a time. Returns rows shown, or 0 when the box is too large or holds no candidates.
     */
    private static int anchorCandidates(CommandSourceStack source, int x1, int y1, int z1, int x2, int y2, int z2, int page, boolean paged) {
        ServerLevel level = source.getLevel();
        ProjectionVolume volume = ProjectionVolume.between(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
        // The count is held as a long and checked before resolveDefaultAnchor is called, so an
        // oversized box is refused without resolving anything; the 262144 quoted in the message is
        // a literal here, not a value read from ProjectionCapacity.
        long blockCount = volume.blockCount();
        if (!ProjectionCapacity.acceptsCellCount(blockCount)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_too_large",
                    blockCount,
                    262144));
            return 0;
        }
        // The resolution bundles the chosen anchor, the candidate list and counts of anchor blocks
        // and machine controllers found in the box.
        ProjectionAnchorResolver.Resolution resolution = ProjectionAnchorResolver.resolveDefaultAnchor(level, volume);
        List<ProjectionAnchorResolver.Candidate> candidates = resolution.candidates();
        // With no candidates the resolution's own anchor is reported as the fallback, no preview
        // is sent and the handler returns 0.
        if (candidates.isEmpty()) {
            BlockPos fallback = resolution.anchor();
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_empty",
                    fallback.getX(),
                    fallback.getY(),
                    fallback.getZ()), false);
            return 0;
        }

        // The preview goes out before paging, so it is re-sent on every page request, whichever
        // page is asked for.
        sendAnchorCandidatePreview(source, level, volume, resolution);

        // Forward paging: with 20 candidates, page 2 covers indices 8 to 15.
        PageWindow window = forwardPageWindow(candidates.size(), 8, page);
        List<ProjectionAnchorResolver.Candidate> displayedCandidates = candidates.subList(window.start(), window.end());
        int displayed = displayedCandidates.size();
        // The header shows the chosen anchor on every page, not just on the page where its
        // candidate row appears.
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
            // row is the 1-based position among all candidates, not within the page: on page 2 the
            // first row is 9.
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
        // remaining counts every candidate not on this page, including earlier pages: with 20
        // candidates, page 2 shows 8 rows and reports 12 more.
        int remaining = candidates.size() - displayed;
        if (remaining > 0) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.anchor_candidates_more",
                    remaining), false);
        }
        return displayed;
    }

    /**
     * Sends the resolved anchor preview to the caller through ProjectionPreviewSync under the
     * COMMAND owner. Sources without a Player entity, such as the console, receive nothing and the
     * handler carries on as usual.
     */
    private static void sendAnchorCandidatePreview(
            CommandSourceStack source,
            ServerLevel level,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution
    ) {
        playerFromSource(source).ifPresent(player -> ProjectionPreviewSync.sendTo(
                player,
                ProjectionPreviewUpdate.Owner.COMMAND,
                ProjectionAnchorPreview.fromResolution(level, volume, resolution)));
    }

    /**
     * Shows the label of the projection anchor at the given position in the source's level, or
     * says it is unnamed. Returns 1 in both cases and 0 when no anchor block entity is there.
     */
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

    /**
     * Sets the anchor's label after normalizing it. The success message shows displayName() read
     * after setLabel, so the caller sees the stored form, and it is broadcast to operators.
     */
    private static int setAnchorName(CommandSourceStack source, int x, int y, int z, String name) {
        BlockPos pos = new BlockPos(x, y, z);
        ProjectionAnchorBlockEntity anchor = projectionAnchorAt(source, pos);
        if (anchor == null) {
            return failMissingProjectionAnchor(source, pos);
        }

        // The blank check runs on the normalized label, so text that normalizeLabel reduces to
        // blank is refused even if the typed text was not.
        String normalized = ProjectionAnchorBlockEntity.normalizeLabel(name);
        if (normalized.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.anchor_name_empty"));
            return 0;
        }

        anchor.setLabel(normalized);
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.anchor_name_set",
                anchor.displayName(),
                pos.getX(),
                pos.getY(),
                pos.getZ()), true);
        return 1;
    }

    /**
     * Clears the label by storing an empty string. No label is required beforehand, so clearing an
     * unnamed anchor still succeeds and is broadcast.
     */
    private static int clearAnchorName(CommandSourceStack source, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        ProjectionAnchorBlockEntity anchor = projectionAnchorAt(source, pos);
        if (anchor == null) {
            return failMissingProjectionAnchor(source, pos);
        }

        anchor.setLabel("");
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.anchor_name_cleared",
                pos.getX(),
                pos.getY(),
                pos.getZ()), true);
        return 1;
    }

    /**
     * Returns null for a position with no block entity or with a block entity of any other type.
     * The level comes from the source, so the coordinates refer to the dimension the command runs
     * in.
     */
    private static ProjectionAnchorBlockEntity projectionAnchorAt(CommandSourceStack source, BlockPos pos) {
        return source.getLevel().getBlockEntity(pos) instanceof ProjectionAnchorBlockEntity anchor ? anchor : null;
    }

    /**
     * Sends the missing-anchor failure with the coordinates and returns 0, so callers can return
     * its result directly.
     */
    private static int failMissingProjectionAnchor(CommandSourceStack source, BlockPos pos) {
        source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.anchor_name_missing",
                pos.getX(),
                pos.getY(),
                pos.getZ()));
        return 0;
    }


    /**
     * Shows the placement mode stored on the held blueprint as its display name and id; it needs a
     * player holding a projection blueprint in either hand.
     */
    private static int placementModeHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        ProjectionPlacementMode mode = ProjectionBlueprintItem.storedPlacementMode(held);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.placement_mode_current",
            ProjectionBlueprintItem.placementModeName(mode),
            mode.id()
        ), false);
        return 1;
    }

    /**
     * Sets the placement mode on the held blueprint. An unknown id is answered with the valid ids
     * from ProjectionPlacementMode.ids() and the stack stays as it was; success is not broadcast.
     */
    private static int placementModeHeld(CommandSourceStack source, String requestedMode) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        Optional<ProjectionPlacementMode> mode = ProjectionPlacementMode.byId(requestedMode);
        if (mode.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.placement_mode_unknown",
                requestedMode,
                availablePlacementModes()
            ));
            return 0;
        }

        // Writes onto the stack returned by heldProjectionBlueprint, which is the item in the
        // player's hand, so the change shows on that item.
        ProjectionBlueprintItem.storePlacementMode(held, mode.get());
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.placement_mode_updated",
            ProjectionBlueprintItem.placementModeName(mode.get()),
            mode.get().id()
        ), false);
        return 1;
    }

    /**
     * Checks whether the caller may export the entry with this id and reports the result through
     * sendExportResult; no file is written. The id is trimmed, a blank id is refused, and an
     * unknown id gives export_missing.
     */
    private static int exportEntry(CommandSourceStack source, String requestedId) {
        String id = normalizeSearch(requestedId);
        if (id.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(id).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id));
            return 0;
        }

        // The console and other non-player sources pass null for the player; the actor name and
        // the admin flag are passed either way, so the library can decide for them too.
        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(
            entry.reference(),
            serverPlayerFromSource(source).orElse(null),
            actorName(source),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );

        // The entry's current reference is passed so that any failure message names the library's
        // current version.
        return sendExportResult(source, entry.reference(), result);
    }

    /**
     * Same lookup and export check as the form without a file, then hands over to
     * writeExportResult to write the package to the requested path.
     */
    private static int exportEntry(CommandSourceStack source, String requestedId, String requestedPath) {
        String id = normalizeSearch(requestedId);
        if (id.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(id).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id));
            return 0;
        }

        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(
            entry.reference(),
            serverPlayerFromSource(source).orElse(null),
            actorName(source),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return writeExportResult(source, entry.reference(), result, requestedPath);
    }

    /**
     * Same lookup and export check, then previewExportResult reports where the file would go
     * without writing it.
     */
    private static int previewExportEntry(CommandSourceStack source, String requestedId, String requestedPath) {
        String id = normalizeSearch(requestedId);
        if (id.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(id).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id));
            return 0;
        }

        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(
            entry.reference(),
            serverPlayerFromSource(source).orElse(null),
            actorName(source),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return previewExportResult(source, entry.reference(), result, requestedPath);
    }

    /**
     * Reports whether the held blueprint could be exported, after printing the stack's debug
     * state; no file is written.
     */
    private static int exportHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        ProjectionBlueprintItem.ProjectionBlueprintDebugState state = ProjectionBlueprintItem.debugState(held);
        // The debug state is printed before the reference is read, so it appears even when the
        // stack holds no reference.
        sendHeldDebugState(source, state);

        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(held);
        // Without a reference the advice depends on the debug state: a capture in progress gets
        // instructions, anything else the plain no_reference failure.
        if (reference.isEmpty()) {
            sendHeldDebugAdvice(source, state);
            return 0;
        }

        ProjectionBlueprintReference saved = reference.get();
        // A plain Player that is not a ServerPlayer is passed as null; the actor name still comes
        // from the player's scoreboard name.
        ProjectionBlueprintLibrary.ExportResult result = ProjectionBlueprintLibrary.get(source.getServer()).exportReference(
            saved,
            player.get() instanceof ServerPlayer serverPlayer ? serverPlayer : null,
            player.get().getScoreboardName(),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );

        return sendExportResult(source, saved, result);
    }

    /**
     * Exports the held blueprint's reference to a file through writeExportResult. Unlike the form
     * without a file, it prints no debug state and gives only the plain no_reference failure.
     */
    private static int exportHeld(CommandSourceStack source, String requestedPath) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(held);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }

        ProjectionBlueprintReference saved = reference.get();
        ProjectionBlueprintLibrary.ExportResult result = ProjectionBlueprintLibrary.get(source.getServer()).exportReference(
            saved,
            player.get() instanceof ServerPlayer serverPlayer ? serverPlayer : null,
            player.get().getScoreboardName(),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return writeExportResult(source, saved, result, requestedPath);
    }

    /**
     * Previews the held blueprint's export through previewExportResult without writing anything.
     */
    private static int previewExportHeld(CommandSourceStack source, String requestedPath) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(held);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }

        ProjectionBlueprintReference saved = reference.get();
        ProjectionBlueprintLibrary.ExportResult result = ProjectionBlueprintLibrary.get(source.getServer()).exportReference(
            saved,
            player.get() instanceof ServerPlayer serverPlayer ? serverPlayer : null,
            player.get().getScoreboardName(),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return previewExportResult(source, saved, result, requestedPath);
    }

    /**
     * Reports, without writing, the resolved target path, whether that file exists, whether
     * overwrite was requested and the package details. When the file exists and no overwrite was
     * requested, it also shows a reviewed action value built from the revision, checksum and
     * resolved path; otherwise a dash. A result other than EXPORTED goes to sendExportResult,
     * which sends the failure and yields 0.
     */
    private static int previewExportResult(
        CommandSourceStack source,
        ProjectionBlueprintReference reference,
        ProjectionBlueprintLibrary.ExportResult result,
        String requestedPath
    ) {
        if (result.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
            return sendExportResult(source, reference, result);
        }

        // The status was checked above, so this relies on every EXPORTED result carrying a
        // package.
        ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
        // The entry id serves as the default path when the requested text names none, as happens
        // with the empty string passed by the preview commands.
        ExportPreviewTarget preview = exportPreviewTarget(reference.id(), requestedPath);
        // The file-level EXPORT check comes after the library's own export check and uses the
        // native format id and the target path, so a caller may pass the first and still be
        // stopped here.
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
            true,
            "native",
            preview.path()
        )) {
            return 0;
        }

        try {
            // An unacceptable path makes resolve throw IllegalArgumentException, caught below as
            // export_path_invalid; the existence test uses the resolved relative path.
            ProjectionBlueprintFileStore.ResolvedPath resolved = ProjectionBlueprintFileStore.resolve(source.getServer(), preview.path());
            boolean exists = ProjectionBlueprintFileStore.exists(source.getServer(), resolved.relativePath());
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.export_preview",
                exportPackage.name(),
                exportPackage.sourceId(),
                resolved.relativePath(),
                displayRevision(exportPackage.sourceRevision()),
                displayChecksum(exportPackage.sourceChecksum()),
                exportPackage.data().blockCount(),
                yesNo(exists),
                yesNo(preview.overwrite()),
                exists && !preview.overwrite()
                    ? ProjectionBlueprintLibraryActionService.reviewedExportActionValue(
                    exportPackage.sourceRevision(),
                    exportPackage.sourceChecksum(),
                    resolved.relativePath(),
                    true
                )
                    : "-"
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_path_invalid",
                preview.path(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Writes an export package after four gates in order: the library export result, the EXPORT
     * file permission, the review fingerprint, then the overwrite rule. Returns 1 on a write and 0
     * after any failure.
     */
    private static int writeExportResult(
        CommandSourceStack source,
        ProjectionBlueprintReference reference,
        ProjectionBlueprintLibrary.ExportResult result,
        String requestedPath
    ) {
        if (result.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
            return sendExportResult(source, reference, result);
        }

        ExportPreviewTarget preview = exportPreviewTarget(reference.id(), requestedPath);
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
            true,
            "native",
            preview.path()
        )) {
            return 0;
        }

        // Fetched after the permission check, so a caller without file access never reaches the
        // package.
        ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
        try {
            // exportActionReview reads an optional revision and checksum fingerprint from the
            // requested path text. When one is present and does not match the package's source
            // revision and checksum, the export stops as stale, before the overwrite rule is even
            // checked.
            Optional<ProjectionBlueprintLibraryActionService.ExportReviewFingerprint> review = ProjectionBlueprintLibraryActionService.exportActionReview(requestedPath);
            if (review.isPresent() && !review.get().matches(exportPackage.sourceRevision(), exportPackage.sourceChecksum())) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_stale",
                    reference.name(),
                    reference.id(),
                    displayRevision(review.get().revision()),
                    displayChecksum(review.get().checksum()),
                    displayRevision(exportPackage.sourceRevision()),
                    displayChecksum(exportPackage.sourceChecksum())
                ));
                return 0;
            }

            // Without an overwrite request an existing file blocks the write. The failure offers a
            // value to retry with: the reviewed action form when a fingerprint was given,
            // otherwise overwrite: followed by the path, such as overwrite:tower.
            if (!preview.overwrite() && ProjectionBlueprintFileStore.exists(source.getServer(), preview.path())) {
                String overwriteAction = review.isPresent()
                    ? ProjectionBlueprintLibraryActionService.reviewedExportActionValue(
                    exportPackage.sourceRevision(),
                    exportPackage.sourceChecksum(),
                    preview.path(),
                    true
                )
                    : "overwrite:" + preview.path();
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_overwrite_required",
                    preview.path(),
                    overwriteAction
                ));
                return 0;
            }

            // write returns the stored package, whose relative path is what the success message
            // reports; success is not broadcast.
            ProjectionBlueprintFileStore.StoredPackage stored = ProjectionBlueprintFileStore.write(
                source.getServer(),
                exportPackage,
                preview.path()
            );
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.export_written",
                exportPackage.name(),
                exportPackage.sourceId(),
                stored.relativePath(),
                displayRevision(exportPackage.sourceRevision()),
                displayChecksum(exportPackage.sourceChecksum()),
                exportPackage.data().blockCount()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_path_invalid",
                preview.path(),
                failureMessage(exception)
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_write_failed",
                preview.path(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a native package file as a new library entry: IMPORT permission for the native
     * format and requested path, read, cell-limit check, name choice, then importPackage under the
     * caller's actor name. Returns 1 on success and 0 after any failure.
     */
    private static int importEntry(CommandSourceStack source, String requestedPath, String requestedName) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "native",
            requestedPath
        )) {
            return 0;
        }

        try {
            Optional<ProjectionBlueprintFileStore.LoadedPackage> loaded = ProjectionBlueprintFileStore.read(source.getServer(), requestedPath);
            // An empty read result is reported as malformed, separately from a file that does not
            // exist, which arrives as NoSuchFileException.
            if (loaded.isEmpty()) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_malformed", requestedPath));
                return 0;
            }

            ProjectionBlueprintFileStore.LoadedPackage package_ = loaded.get();
            ProjectionBlueprintExportPackage exportPackage = package_.exportPackage();
            // The cell limit is checked before the library is touched, so an oversized package
            // creates no entry.
            if (!requireBlueprintWithinFileLimit(source, exportPackage.data(), package_.relativePath())) {
                return 0;
            }

            // A null or blank name falls back to the name stored in the package; otherwise the
            // trimmed text is used, so a name typed with leading spaces is stored without them.
            String name = requestedName == null || requestedName.trim().isBlank()
                ? exportPackage.name()
                : requestedName.trim();
            // The new reference's checksum is shown in the success message, while the revision
            // shown is the package's source revision.
            ProjectionBlueprintReference imported = ProjectionBlueprintLibrary.get(source.getServer()).importPackage(exportPackage, name, actorName(source));
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.import_created",
                imported.name(),
                imported.id(),
                package_.relativePath(),
                exportPackage.sourceId(),
                displayRevision(exportPackage.sourceRevision()),
                displayChecksum(imported.checksum()),
                exportPackage.data().blockCount()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_missing_file", requestedPath));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a structure NBT file: IMPORT permission under the structure format id, read,
     * conversion at the given origin, cell-limit check, default name from the file name, then
     * importExternalData with the imported_structure action and a detail string listing what the
     * conversion left out.
     */
    private static int importVanillaStructure(
        CommandSourceStack source,
        String requestedPath,
        BlockPos origin,
        String requestedName
    ) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "structure",
            requestedPath
        )) {
            return 0;
        }

        try {
            ProjectionVanillaStructureFileStore.LoadedStructure loaded = ProjectionVanillaStructureFileStore.read(source.getServer(), requestedPath);
            // An empty conversion result means the structure tag could not be turned into
            // blueprint data and is reported as malformed.
            Optional<ProjectionVanillaStructureImport.Result> result = ProjectionVanillaStructureImport.read(
                loaded.structureTag(),
                origin
            );
            if (result.isEmpty()) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionVanillaStructureImport.Result importResult = result.get();
            if (!requireBlueprintWithinFileLimit(source, importResult.blueprint(), loaded.relativePath())) {
                return 0;
            }

            // A blank name falls back to the file name without its .nbt extension:
            // builds/tower.nbt becomes tower.
            String name = requestedName == null || requestedName.trim().isBlank()
                ? defaultStructureName(loaded.relativePath())
                : requestedName.trim();
            // The detail string recorded with the import reads like from builds/tower.nbt; omitted
            // block_entity_nbt=2, entities=0, malformed=0, out_of_bounds=0, air=40, unsupported=1.
            ProjectionBlueprintReference imported = ProjectionBlueprintLibrary.get(source.getServer()).importExternalData(
                importResult.blueprint(),
                name,
                actorName(source),
                "imported_structure",
                vanillaStructureImportDetail(loaded.relativePath(), importResult)
            );
            ProjectionBlueprintData data = importResult.blueprint();
            // The success message repeats the dimensions, anchor offset and every omission counter
            // so the caller can see what the blueprint lacks compared with the file.
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.structure_import_created",
                imported.name(),
                imported.id(),
                loaded.relativePath(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                importResult.blockEntityNbt(),
                importResult.entities(),
                importResult.malformedBlocks(),
                importResult.outOfBoundsBlocks(),
                importResult.airBlocks(),
                importResult.unsupportedBlocks(),
                displayChecksum(imported.checksum())
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * path is the target after defaulting to the entry id; overwrite records whether the requested
     * text asked to replace an existing file.
     */
    private record ExportPreviewTarget(String path, boolean overwrite) {
    }


    /**
     * Runs the same read and conversion as importVanillaStructure under an INSPECT check and
     * reports dimensions and omission counts without storing anything. The cell limit is still
     * enforced, so an oversized file fails inspection as well as import.
     */
    private static int inspectVanillaStructure(CommandSourceStack source, String requestedPath, BlockPos anchorOffset) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            "structure",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionVanillaStructureFileStore.LoadedStructure loaded =
                ProjectionVanillaStructureFileStore.read(source.getServer(), requestedPath);
            Optional<ProjectionVanillaStructureImport.Result> imported =
                ProjectionVanillaStructureImport.read(loaded.structureTag(), anchorOffset);
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.structure_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionVanillaStructureImport.Result result = imported.get();
            ProjectionBlueprintData data = result.blueprint();
            // Checked before the report, so an inspect of an oversized file shows the limit
            // failure rather than the figures.
            if (!requireBlueprintWithinFileLimit(source, data, loaded.relativePath())) {
                return 0;
            }
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_file_inspect",
                loaded.relativePath(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntityNbt(),
                result.entities(),
                result.malformedBlocks(),
                result.outOfBoundsBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a Sponge schematic file: IMPORT permission under the schematic format id, read,
     * conversion against the server's block registry with an anchor that may be null, cell-limit
     * check, default name, then importExternalData with the imported_schematic action.
     */
    private static int importSpongeSchematic(
        CommandSourceStack source,
        String requestedPath,
        BlockPos anchorOffset,
        String name
    ) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "schematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionSpongeSchematicFileStore.LoadedSchematic loaded =
                ProjectionSpongeSchematicFileStore.read(source.getServer(), requestedPath);
            // lookupOrThrow throws when the registry is absent; that happens inside the try block
            // and is reported as a read failure like any other runtime exception.
            Optional<ProjectionSpongeSchematicImport.Result> imported =
                ProjectionSpongeSchematicImport.read(
                    loaded.schematicTag(),
                    source.getServer().registryAccess().lookupOrThrow(Registries.BLOCK),
                    anchorOffset
                );
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.schematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionSpongeSchematicImport.Result result = imported.get();
            if (!requireBlueprintWithinFileLimit(source, result.blueprint(), loaded.relativePath())) {
                return 0;
            }
            // A blank name falls back to the file name without .schem: ships/sloop.schem becomes
            // sloop.
            String importName = name == null || name.trim().isBlank()
                ? defaultSchematicName(loaded.relativePath())
                : name.trim();
            // The detail string records the schematic version and the omitted counts, such as from
            // ships/sloop.schem version=3; omitted block_entities=4, entities=0, palette_errors=0,
            // malformed=0, air=120, unsupported=2.
            ProjectionBlueprintReference importedReference = ProjectionBlueprintLibrary.get(source.getServer())
                .importExternalData(
                    result.blueprint(),
                    importName,
                    actorName(source),
                    "imported_schematic",
                    spongeSchematicImportDetail(loaded.relativePath(), result)
                );
            ProjectionBlueprintData data = result.blueprint();
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_created",
                importedReference.name(),
                importedReference.id(),
                loaded.relativePath(),
                result.version(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                displayChecksum(importedReference.checksum())
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Inspects a Sponge schematic without storing it, under an INSPECT check, using the same
     * registry-based conversion and cell limit as the import.
     */
    private static int inspectSpongeSchematic(CommandSourceStack source, String requestedPath, BlockPos anchorOffset) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            "schematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionSpongeSchematicFileStore.LoadedSchematic loaded =
                ProjectionSpongeSchematicFileStore.read(source.getServer(), requestedPath);
            Optional<ProjectionSpongeSchematicImport.Result> imported =
                ProjectionSpongeSchematicImport.read(
                    loaded.schematicTag(),
                    source.getServer().registryAccess().lookupOrThrow(Registries.BLOCK),
                    anchorOffset
                );
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.schematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionSpongeSchematicImport.Result result = imported.get();
            ProjectionBlueprintData data = result.blueprint();
            // The cell limit is enforced before the report, matching the import path.
            if (!requireBlueprintWithinFileLimit(source, data, loaded.relativePath())) {
                return 0;
            }
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_file_inspect",
                loaded.relativePath(),
                result.version(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a litematic file: IMPORT permission under the litematic format id, read, conversion
     * with an anchor that may be null, cell-limit check, default name, then importExternalData
     * with the imported_litematic action and a detail string covering versions, regions and
     * omissions.
     */
    private static int importLitematic(
        CommandSourceStack source,
        String requestedPath,
        BlockPos anchorOffset,
        String name
    ) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "litematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionLitematicFileStore.LoadedLitematic loaded =
                ProjectionLitematicFileStore.read(source.getServer(), requestedPath);
            Optional<ProjectionLitematicImport.Result> imported =
                ProjectionLitematicImport.read(loaded.litematicTag(), anchorOffset);
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.litematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionLitematicImport.Result result = imported.get();
            if (!requireBlueprintWithinFileLimit(source, result.blueprint(), loaded.relativePath())) {
                return 0;
            }
            // A blank name falls back to the file name without .litematic: farms/wheat.litematic
            // becomes wheat.
            String importName = name == null || name.trim().isBlank()
                ? defaultLitematicName(loaded.relativePath())
                : name.trim();
            // The recorded detail joins version and sub-version with a dot, such as version=6.1,
            // followed by the data version, the region count and every omission counter.
            ProjectionBlueprintReference importedReference = ProjectionBlueprintLibrary.get(source.getServer())
                .importExternalData(
                    result.blueprint(),
                    importName,
                    actorName(source),
                    "imported_litematic",
                    litematicImportDetail(loaded.relativePath(), result)
                );
            ProjectionBlueprintData data = result.blueprint();
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_created",
                importedReference.name(),
                importedReference.id(),
                loaded.relativePath(),
                result.version(),
                result.subVersion(),
                result.minecraftDataVersion(),
                result.regions(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.pendingBlockTicks(),
                result.pendingFluidTicks(),
                result.malformedRegions(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                result.overlappingBlocks(),
                displayChecksum(importedReference.checksum())
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Inspects a litematic file without storing it, under an INSPECT check, reporting versions,
     * region count, dimensions and omission counters.
     */
    private static int inspectLitematic(CommandSourceStack source, String requestedPath, BlockPos anchorOffset) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            "litematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionLitematicFileStore.LoadedLitematic loaded =
                ProjectionLitematicFileStore.read(source.getServer(), requestedPath);
            Optional<ProjectionLitematicImport.Result> imported =
                ProjectionLitematicImport.read(loaded.litematicTag(), anchorOffset);
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.litematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionLitematicImport.Result result = imported.get();
            ProjectionBlueprintData data = result.blueprint();
            // The cell limit is enforced before the report, matching the import path.
            if (!requireBlueprintWithinFileLimit(source, data, loaded.relativePath())) {
                return 0;
            }
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_file_inspect",
                loaded.relativePath(),
                result.version(),
                result.subVersion(),
                result.minecraftDataVersion(),
                result.regions(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.pendingBlockTicks(),
                result.pendingFluidTicks(),
                result.malformedRegions(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                result.overlappingBlocks()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Previews an external file of a named format. Steps: resolve the format id, resolve the
     * relative path, require INSPECT, work out whether IMPORT would be allowed, then build and
     * send a preview row. Returns 1 on success and 0 after any failure.
     */
    private static int inspectExternal(
        CommandSourceStack source,
        String formatId,
        String requestedPath,
        BlockPos anchorOffset
    ) {
        // An unknown format id is answered with the ids from formatIds() before any path handling.
        Optional<ProjectionExternalBlueprintPreview.Format> format =
            ProjectionExternalBlueprintPreview.formatById(formatId);
        if (format.isEmpty()) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_unknown_format",
                formatId,
                availableExternalPreviewFormats()
            ));
            return 0;
        }

        // externalRelativePath sends its own failure under the key given here, so an empty result
        // only needs a return.
        Optional<String> relativePath = externalRelativePath(
            source,
            format.get(),
            requestedPath,
            "command.etg_engineering.projection_blueprint.external_preview_path_invalid"
        );
        if (relativePath.isEmpty()) {
            return 0;
        }
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            format.get().id(),
            relativePath.get()
        )) {
            return 0;
        }
        // Import access is worked out for display only: allowed() is passed to inspect and
        // reasonId() is attached to the row, so a caller who may inspect but not import still gets
        // the preview, with the reason shown.
        ProjectionBlueprintAccess.AccessResult importAccess = blueprintFileOperationResult(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            format.get().id(),
            relativePath.get()
        );
        try {
            ProjectionBlueprintLibraryView.ExternalPreviewRow row =
                ProjectionExternalBlueprintPreview.inspect(
                    source.getServer(),
                    format.get(),
                    relativePath.get(),
                    importAccess.allowed(),
                    anchorOffset
                ).withImportAccess(importAccess.reasonId());
            sendExternalPreviewRow(source, row);
            return 1;
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            source.sendFailure(limitExceededMessage(format.get().id(), relativePath.get(), exception));
            return 0;
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_malformed",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_path_invalid",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_missing_file",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports an external file of a named format through ProjectionExternalBlueprintImport, after
     * the same format and path resolution as inspectExternal but with IMPORT required rather than
     * merely displayed.
     */
    private static int importExternal(
        CommandSourceStack source,
        String formatId,
        String requestedPath,
        BlockPos anchorOffset,
        String name
    ) {
        Optional<ProjectionExternalBlueprintPreview.Format> format =
            ProjectionExternalBlueprintPreview.formatById(formatId);
        if (format.isEmpty()) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_unknown_format",
                formatId,
                availableExternalPreviewFormats()
            ));
            return 0;
        }
        Optional<String> relativePath = externalRelativePath(
            source,
            format.get(),
            requestedPath,
            "command.etg_engineering.projection_blueprint.external_import_path_invalid"
        );
        if (relativePath.isEmpty()) {
            return 0;
        }
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            format.get().id(),
            relativePath.get()
        )) {
            return 0;
        }
        try {
            // The name is passed on as given, including the empty string from the forms that take
            // no name, so any default naming happens inside importExternal.
            ProjectionExternalBlueprintImport.Result result = ProjectionExternalBlueprintImport.importExternal(
                source.getServer(),
                ProjectionBlueprintLibrary.get(source.getServer()),
                actorName(source),
                format.get(),
                relativePath.get(),
                anchorOffset,
                name
            );
            sendExternalImportResult(source, result);
            return 1;
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            source.sendFailure(limitExceededMessage(format.get().id(), relativePath.get(), exception));
            return 0;
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_malformed",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_path_invalid",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_missing_file",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        }
    }


    /**
     * Shows the metadata of a native package file without importing it: name, author, exporter,
     * source id and revision, export policy, checksum, dimensions and history length. It uses
     * INSPECT permission and the same cell limit as import.
     */
    private static int inspectFile(CommandSourceStack source, String requestedPath) {
        if (!requireBlueprintFilePermission(
                source,
                ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
                false,
                "native",
                requestedPath
        )) {
            return 0;
        }

        try {
            Optional<ProjectionBlueprintFileStore.LoadedPackage> loaded =
                    ProjectionBlueprintFileStore.read(source.getServer(), requestedPath);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.import_malformed",
                        requestedPath
                ));
                return 0;
            }

            ProjectionBlueprintFileStore.LoadedPackage loadedPackage = loaded.get();
            ProjectionBlueprintExportPackage exportPackage = loadedPackage.exportPackage();
            ProjectionBlueprintData data = exportPackage.data();
            if (!requireBlueprintWithinFileLimit(source, data, loadedPackage.relativePath())) {
                return 0;
            }

            source.sendSuccess(() -> Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_inspect",
                            loadedPackage.relativePath(),
                            exportPackage.name(),
                            displayActor(exportPackage.author()),
                            displayActor(exportPackage.exportedBy()),
                            exportPackage.sourceId(),
                            displayRevision(exportPackage.sourceRevision()),
                            exportPolicyName(exportPackage.exportPolicy()),
                            displayChecksum(exportPackage.sourceChecksum()),
                            data.blockCount(),
                            data.xSize(),
                            data.ySize(),
                            data.zSize(),
                            exportPackage.history().size()
                    ),
                    false
            );
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.import_path_invalid",
                    requestedPath,
                    failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.import_missing_file",
                    requestedPath
            ));
            return 0;
        } catch (IOException | RuntimeException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.import_read_failed",
                    requestedPath,
                    failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Turns an export result into a message. EXPORTED reports the package as ready with a count of
     * 1 and the .etgblueprint extension and yields 1; each failure status sends its own failure
     * and yields 0.
     */
    private static int sendExportResult(
            CommandSourceStack source,
            ProjectionBlueprintReference reference,
            ProjectionBlueprintLibrary.ExportResult result
    ) {
        return switch (result.status()) {
            case EXPORTED -> {
                ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
                source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_ready",
                        exportPackage.name(),
                        exportPackage.sourceId(),
                        displayRevision(exportPackage.sourceRevision()),
                        displayChecksum(exportPackage.sourceChecksum()),
                        exportPackage.data().blockCount(),
                        1,
                        ".etgblueprint"
                ), false);
                yield 1;
            }
            case FORBIDDEN -> {
                // The policy name comes from the entry when the result carries one; without an
                // entry, the reference id fills that placeholder.
                ProjectionBlueprintLibrary.Entry entry = result.entry().orElse(null);
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_forbidden",
                        reference.name(),
                        reference.id(),
                        entry == null ? reference.id() : exportPolicyName(entry.exportPolicy())
                ));
                yield 0;
            }
            case REVISION_MISMATCH, CHECKSUM_MISMATCH -> {
                ProjectionBlueprintLibrary.Entry entry = result.entry().orElse(null);
                // The stale message puts the revision and checksum from the reference beside the
                // entry's current ones, with unknown for both when the result carries no entry.
                ProjectionBlueprintLibrary.Revision serverRevision = entry == null ? null : entry.currentRevision();
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_stale",
                        reference.name(),
                        reference.id(),
                        displayRevision(reference.revision()),
                        displayChecksum(reference.checksum()),
                        serverRevision == null ? "unknown" : displayRevision(serverRevision.revision()),
                        serverRevision == null ? "unknown" : displayChecksum(serverRevision.checksum())
                ));
                yield 0;
            }
            case MISSING -> {
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_missing_reference",
                        reference.name(),
                        reference.id()
                ));
                yield 0;
            }
            // Any status not listed above yields 0 without sending a message.
            default -> 0;
        };
    }

    /**
     * Shows the export policy of the entry the held blueprint refers to by passing the reference
     * id to exportPolicy, which trims it again.
     */
    private static int exportPolicyHeld(CommandSourceStack source) {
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

        return exportPolicy(source, reference.get().id());
    }

    /**
     * Sets the export policy of the held blueprint's entry through exportPolicy, which makes the
     * same mutation check as the by-id command.
     */
    private static int exportPolicyHeld(CommandSourceStack source, String policyId) {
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

        return exportPolicy(source, reference.get().id(), policyId);
    }

    /**
     * Shows an entry's export policy to any caller, with whether this caller could export it,
     * worked out by canExportEntry from the same player, actor and admin flag that exportReference
     * receives.
     */
    private static int exportPolicy(CommandSourceStack source, String id) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_policy_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry entry = ProjectionBlueprintLibrary.get(source.getServer()).find(normalizedId).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_policy_missing",
                    normalizedId
            ));
            return 0;
        }

        boolean canExport = ProjectionBlueprintLibrary.canExportEntry(
                serverPlayerFromSource(source).orElse(null),
                actorName(source),
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                entry
        );
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.export_policy_current",
                entry.name(),
                entry.id(),
                exportPolicyName(entry.exportPolicy()),
                entry.exportPolicy().id(),
                canExport ? exportAccessAllowed() : exportAccessBlocked()
        ), false);
        return 1;
    }

    /**
     * Prints the held stack's debug state as plain English text rather than translation keys: one
     * summary line of yes or no flags, then a line each for a pending placement, an area first
     * corner and a recording anchor, each printed only when present.
     */
    private static void sendHeldDebugState(
            CommandSourceStack source,
            ProjectionBlueprintItem.ProjectionBlueprintDebugState state
    ) {
        source.sendSuccess(() -> Component.literal("Held projection blueprint state: ")
                .append(Component.literal("recorded="))
                .append(yesNo(state.hasRecordedProjection()))
                .append(Component.literal(", reference="))
                .append(yesNo(state.hasReference()))
                .append(Component.literal(", embedded="))
                .append(yesNo(state.hasEmbeddedPlan()))
                .append(Component.literal(", positioned="))
                .append(yesNo(state.hasPendingPlacement()))
                .append(Component.literal(", area_fill_pending="))
                .append(yesNo(state.pendingAreaFill()))
                .append(Component.literal(", anchor_choice_pending="))
                .append(yesNo(state.pendingAnchorChoice())), false);
        // The pending placement line gives dimension, anchor position, rotation id and offset, so
        // a positioned but unrecorded blueprint can be told apart from a recorded one.
        state.pendingPlacement().ifPresent(pending -> source.sendSuccess(() -> Component.literal(
                "Positioned target: " + pending.dimension()
                        + " at X " + pending.anchorWorldPos().getX()
                        + " Y " + pending.anchorWorldPos().getY()
                        + " Z " + pending.anchorWorldPos().getZ()
                        + "; rotation=" + pending.transform().rotation().id()
                        + "; offset=" + pending.transform().offset().toShortString()
        ), false));
        state.areaAnchor().ifPresent(anchor -> source.sendSuccess(() -> Component.literal(
                "Area first corner: " + anchor.dimension()
                        + " X " + anchor.pos().getX()
                        + " Y " + anchor.pos().getY()
                        + " Z " + anchor.pos().getZ()
        ), false));
        state.captureAnchor().ifPresent(anchor -> source.sendSuccess(() -> Component.literal(
                "Recording anchor: " + anchor.dimension()
                        + " X " + anchor.pos().getX()
                        + " Y " + anchor.pos().getY()
                        + " Z " + anchor.pos().getZ()
        ), false));
    }

    /**
     * Explains why the held stack has no reference. If an area corner or a recording anchor is
     * set, the player is told the capture is unfinished and how to complete it; otherwise the
     * plain no_reference failure is sent.
     */
    private static void sendHeldDebugAdvice(
            CommandSourceStack source,
            ProjectionBlueprintItem.ProjectionBlueprintDebugState state
    ) {
        if (state.areaAnchor().isPresent() || state.captureAnchor().isPresent()) {
            source.sendFailure(Component.literal(
                    "Held blueprint is still in capture selection, not a recorded blueprint. "
                            + "Sneak-right-click the second corner with an empty off hand to record the area; "
                            + "normal right-click on an anchor only selects the recording anchor."
            ));
        } else {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
        }
    }

    /**
     * Changes an entry's export policy. The id and the policy are both checked before the lookup,
     * so an unknown policy is reported even for an id that does not exist; then the caller must
     * pass canMutateEntry.
     */
    private static int exportPolicy(CommandSourceStack source, String id, String policyId) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_policy_id_blank"));
            return 0;
        }

        Optional<ProjectionBlueprintLibrary.ExportPolicy> policy = ProjectionBlueprintLibrary.ExportPolicy.byId(policyId);
        if (policy.isEmpty()) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_policy_unknown",
                    policyId,
                    availableExportPolicies()
            ));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_policy_missing",
                    normalizedId
            ));
            return 0;
        }

        if (!canMutateEntry(source, entry)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.mutation_forbidden",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author())
            ));
            return 0;
        }

        // The caller's actor name is passed so the library can attribute the change.
        library.setExportPolicy(entry.id(), policy.get(), actorName(source));
        // Read back after the change so the message shows the stored policy; the entry was found
        // under this id just above, which orElseThrow depends on.
        ProjectionBlueprintLibrary.Entry updatedEntry = library.find(entry.id()).orElseThrow();
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.export_policy_updated",
                updatedEntry.name(),
                updatedEntry.id(),
                exportPolicyName(updatedEntry.exportPolicy()),
                updatedEntry.exportPolicy().id()
        ), false);
        return 1;
    }

    /**
     * Unpaged listing of deleted entries.
     */
    private static int listDeletedEntries(CommandSourceStack source) {
        return listDeletedEntries(source, 1, false);
    }

    /**
     * Paged listing of deleted entries.
     */
    private static int listDeletedEntries(CommandSourceStack source, int page) {
        return listDeletedEntries(source, page, true);
    }

    /**
     * Lists entries kept in the library's deleted list, paged back from the end like list, with
     * name, id, author, revision and checksum but no block count. Returns rows shown, or 0 when
     * the list is empty.
     */
    private static int listDeletedEntries(CommandSourceStack source, int page, boolean paged) {
        List<ProjectionBlueprintLibrary.DeletedEntry> entries =
                ProjectionBlueprintLibrary.get(source.getServer()).deletedEntries();
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.list_deleted_empty"), false);
            return 0;
        }

        PageWindow window = pageWindow(entries.size(), 8, page);
        List<ProjectionBlueprintLibrary.DeletedEntry> displayedEntries =
                entries.subList(window.start(), window.end());
        int displayed = displayedEntries.size();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_deleted_header_page",
                    entries.size(),
                    window.page(),
                    window.totalPages(),
                    displayed
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_deleted_header",
                    entries.size(),
                    displayed
            ), false);
        }
        for (ProjectionBlueprintLibrary.DeletedEntry entry : displayedEntries) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_deleted_row",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author()),
                    displayRevision(entry.revision()),
                    displayChecksum(entry.checksum())
            ), false);
        }

        return displayed;
    }

    /**
     * Shows one entry by trimmed id. A live entry takes precedence over a deleted one with the
     * same id; live entries show shape, material totals and anchor offset, deleted ones only
     * identity, policy, revision and checksum.
     */
    private static int inspectEntry(CommandSourceStack source, String id) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.inspect_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry != null) {
            ProjectionBlueprintData data = entry.data();
            // The material bill is built from the blueprint data on each call to supply the total
            // item count and the number of distinct materials.
            ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(data);
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.inspect_entry",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author()),
                    exportPolicyName(entry.exportPolicy()),
                    data.xSize(),
                    data.ySize(),
                    data.zSize(),
                    data.blockCount(),
                    materialBill.totalItemCount(),
                    materialBill.distinctMaterialCount(),
                    data.anchorOffset().getX(),
                    data.anchorOffset().getY(),
                    data.anchorOffset().getZ(),
                    displayRevision(entry.revision()),
                    displayChecksum(entry.checksum())
            ), false);
            return 1;
        }

        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(normalizedId).orElse(null);
        if (deletedEntry != null) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.inspect_deleted_entry",
                    deletedEntry.name(),
                    deletedEntry.id(),
                    displayActor(deletedEntry.author()),
                    exportPolicyName(deletedEntry.exportPolicy()),
                    displayRevision(deletedEntry.revision()),
                    displayChecksum(deletedEntry.checksum())
            ), false);
            return 1;
        }

        source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.inspect_id_missing", normalizedId));
        return 0;
    }

    /**
     * Unpaged audit, history page 1 without page numbers.
     */
    private static int auditEntry(CommandSourceStack source, String id) {
        return auditEntry(source, id, 1, false);
    }

    /**
     * Paged audit with page numbers in the header.
     */
    private static int auditEntry(CommandSourceStack source, String id, int page) {
        return auditEntry(source, id, page, true);
    }

    /**
     * Builds an audit view of one entry: owner, policy, revision, checksum, shape, the caller's
     * permissions and the history. The actor, admin flag and current file access mode are gathered
     * once and given to the view, and a live entry takes precedence over a deleted one.
     */
    private static int auditEntry(CommandSourceStack source, String id, int page, boolean paged) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.audit_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode =
                ProjectionBlueprintFileAccessPolicy.get(source.getServer()).mode();
        String actor = actorName(source);
        boolean operator = source.permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry != null) {
            // Only the live-entry row is given the server player; the deleted-entry overload takes
            // no player argument.
            return sendAuditDetail(
                    source,
                    ProjectionBlueprintLibraryView.auditDetailRow(
                            entry,
                            actor,
                            operator,
                            fileAccessMode,
                            serverPlayerFromSource(source).orElse(null)
                    ),
                    page,
                    paged
            );
        }

        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(normalizedId).orElse(null);
        if (deletedEntry != null) {
            return sendAuditDetail(
                    source,
                    ProjectionBlueprintLibraryView.auditDetailRow(
                            deletedEntry,
                            actor,
                            operator,
                            fileAccessMode
                    ),
                    page,
                    paged
            );
        }

        source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.audit_id_missing", normalizedId));
        return 0;
    }

    /**
     * Sends the audit header, the shape line for live entries, the permission line and then one
     * page of history rows counted back from the end. With no history, pageWindow gives an empty
     * window, the empty-history message is sent and the result is 1, whereas sendHistory returns 0
     * in the same case.
     */
    private static int sendAuditDetail(
            CommandSourceStack source,
            ProjectionBlueprintLibraryView.AuditDetailRow row,
            int page,
            boolean paged
    ) {
        List<ProjectionBlueprintLibraryView.HistoryRow> historyRows = row.historyRows();
        // With 12 history rows, page 1 shows rows 4 to 11 and page 2 shows rows 0 to 3.
        PageWindow window = pageWindow(historyRows.size(), 8, page);
        List<ProjectionBlueprintLibraryView.HistoryRow> displayedRows =
                historyRows.subList(window.start(), window.end());
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    row.deleted()
                            ? "command.etg_engineering.projection_blueprint.audit_deleted_header_page"
                            : "command.etg_engineering.projection_blueprint.audit_header_page",
                    row.name(),
                    row.id(),
                    displayActor(row.owner()),
                    exportPolicyName(row.exportPolicy()),
                    displayRevision(row.revision()),
                    displayChecksum(row.checksum()),
                    row.historyCount(),
                    window.page(),
                    window.totalPages(),
                    displayedRows.size()
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    row.deleted()
                            ? "command.etg_engineering.projection_blueprint.audit_deleted_header"
                            : "command.etg_engineering.projection_blueprint.audit_header",
                    row.name(),
                    row.id(),
                    displayActor(row.owner()),
                    exportPolicyName(row.exportPolicy()),
                    displayRevision(row.revision()),
                    displayChecksum(row.checksum()),
                    row.historyCount(),
                    displayedRows.size()
            ), false);
        }
        // Deleted rows skip the shape line.
        if (!row.deleted()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.audit_shape",
                    row.xSize(),
                    row.ySize(),
                    row.zSize(),
                    row.blockCount(),
                    row.totalItemCount(),
                    row.distinctMaterialCount(),
                    row.anchorX(),
                    row.anchorY(),
                    row.anchorZ()
            ), false);
        }
        // Each access reason goes through auditAccessReason, so a blank reason is shown as
        // blocked.
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.audit_permissions",
                yesNo(row.ownedByActor()),
                yesNo(row.actorIsOperator()),
                yesNo(row.canMutate()),
                auditAccessReason(row.mutationAccess()),
                yesNo(row.canExportPackage()),
                auditAccessReason(row.exportAccess()),
                yesNo(row.canWriteFile()),
                auditAccessReason(row.fileWriteAccess()),
                row.fileAccessMode()
        ), false);

        if (displayedRows.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.audit_history_empty",
                    row.name(),
                    row.id()
            ), false);
            return 1;
        }

        for (ProjectionBlueprintLibraryView.HistoryRow historyRow : displayedRows) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.audit_history_row",
                    historyRow.index(),
                    displayRevision(historyRow.revision()),
                    historyRow.action(),
                    displayActor(historyRow.actor()),
                    displayDetail(historyRow.detail()),
                    yesNo(historyRow.actorIsCurrent()),
                    yesNo(historyRow.mutatingAction())
            ), false);
        }

        return displayedRows.size();
    }


    /**
     * Tells the player how the held reference stands against the library: deleted, missing, stale,
     * pointing at an older retained revision, or current. Every outcome except missing returns 1.
     */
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
        // A missing lookup is checked against the deleted list before failing, so a deleted entry
        // is reported as deleted rather than as missing.
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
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
        // For a stale reference the server side shows the revision the lookup found, or the
        // entry's current revision when it found none.
        if (stale(lookup.status())) {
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
        // The reference resolved, but to a revision other than the current one, so both revisions
        // and checksums are shown.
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
        // The current case shows the sizes and block count stored in the held reference rather
        // than reading them from the entry's data.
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

    /**
     * Unpaged history by id.
     */
    private static int historyEntry(CommandSourceStack source, String rawId) {
        return historyEntry(source, rawId, 1, false);
    }

    /**
     * Paged history by id.
     */
    private static int historyEntry(CommandSourceStack source, String rawId, int requestedPage) {
        return historyEntry(source, rawId, requestedPage, true);
    }

    /**
     * Shows the history of the entry with this trimmed id, choosing live or deleted header keys,
     * with live entries taking precedence; explicitPage only chooses between the headers with and
     * without page numbers.
     */
    private static int historyEntry(CommandSourceStack source, String rawId, int requestedPage, boolean explicitPage) {
        String target = normalizeSearch(rawId);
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

        source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.history_id_missing", target));
        return 0;
    }

    /**
     * Unpaged history of the held blueprint.
     */
    private static int historyHeld(CommandSourceStack source) {
        return historyHeld(source, 1, false);
    }

    /**
     * Paged history of the held blueprint.
     */
    private static int historyHeld(CommandSourceStack source, int requestedPage) {
        return historyHeld(source, requestedPage, true);
    }

    /**
     * Shows the history of the held blueprint's entry by id alone; the held revision and checksum
     * play no part, so a stale reference still shows the entry's history. A deleted entry is
     * looked up when the id is not live.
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
     * Shared history printer. An empty history gives history_empty and returns 0; otherwise one
     * page counted back from the end, the header chosen by explicitPage and one row per event,
     * returning the rows shown.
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
        // With 10 events, page 1 shows events 2 to 9 and page 2 shows events 0 and 1.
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

    /**
     * Deletes the held blueprint's entry. The reference must resolve without a mismatch and the
     * player must pass canMutateEntry; the removal is recorded under the player's scoreboard name,
     * and success is not broadcast.
     */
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
        // A missing lookup fails here without checking the deleted list, unlike inspect_held.
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.delete_missing", ref.name(), ref.id()));
            return 0;
        }
        // Only revision and checksum mismatches count as stale; a reference that resolves to an
        // older retained revision passes this check and can still delete the entry.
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
        if (!canMutateEntry(source, player.get(), current)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.mutation_forbidden",
                current.name(),
                current.id(),
                displayActor(current.author())));
            return 0;
        }
        // A false result from remove is reported with the same missing message as a failed lookup.
        if (!library.remove(current.id(), player.get().getScoreboardName())) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.delete_missing", ref.name(), ref.id()));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.delete_removed", current.name(), current.id()), false);
        return 1;
    }

    /**
     * Hands the whole job to clearHeldRecording, which finds the held item itself; its boolean
     * becomes the result 1 or 0, and this handler sends no message of its own.
     */
    private static int clearHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        return ProjectionBlueprintItem.clearHeldRecording(player.get()) ? 1 : 0;
    }

    /**
     * Updates the held stack to the entry's current reference. Only a missing entry is refused, so
     * stale and historical references are moved to the current revision; a reference already equal
     * to the current one is left as it is and reported as current.
     */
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

        ProjectionBlueprintLibrary.Entry current = lookup.entry().orElseThrow();
        ProjectionBlueprintReference currentRef = current.reference();
        // equals compares the whole reference, so a stored name, revision or checksum that differs
        // is enough to trigger the update.
        if (currentRef.equals(ref)) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.refresh_current", currentRef.name(), currentRef.id()), false);
            return 1;
        }

        // The store writes onto the stack in the player's hand, so the item itself now carries the
        // current reference.
        ProjectionBlueprintReference.store(stack, currentRef);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.refresh_updated",
            currentRef.name(),
            currentRef.id(),
            displayRevision(currentRef.revision()),
            displayChecksum(currentRef.checksum())), false);
        return 1;
    }

    /**
     * Points the held stack at the current reference of the entry with this id, whether or not the
     * stack held a reference before. Only the stack changes and the library entry stays as it was,
     * and no mutation check is made.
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
        // The id is used as typed, without the trimming the other id commands apply; word()
        // arguments contain no spaces in any case.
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

    /**
     * Copies the data of the held reference's revision into another entry as a new library change,
     * then points the held stack at the result. The held reference must resolve without a
     * mismatch, the target must exist and the player must pass canMutateEntry for the target.
     */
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

        // The lookup passed the missing and stale checks above, and this relies on it then
        // carrying a revision.
        ProjectionBlueprintLibrary.Revision sourceRevision = sourceLookup.revision().orElseThrow();
        // Copying an entry's current revision onto itself is refused. Holding revision 3 of an
        // entry that is now at revision 5 and naming that same entry as the target is allowed,
        // which copies revision 3's data back in.
        if (target.id().equals(sourceReference.id())
            && target.currentRevision().revision() == sourceRevision.revision()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.rerecord_same_current",
                target.name(),
                target.id(),
                displayRevision(target.revision())));
            return 0;
        }

        // The detail reads like from abc rev 3, naming the source id and revision in the target's
        // history.
        String detail = "from " + sourceReference.id() + " rev " + displayRevision(sourceRevision.revision());
        // The target was found just above, and orElseThrow relies on replace returning a reference
        // for it.
        ProjectionBlueprintReference updated = library.replace(target.id(),
                sourceRevision.data(),
                player.get().getScoreboardName(),
                detail)
            .orElseThrow();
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

    /**
     * Arms the held stack to re-record into the entry its reference resolves to. The reference
     * must not be missing or stale and the player must pass canMutateEntry; the stack stores the
     * entry's current reference as the target and the library itself does not change here.
     */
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

        ProjectionBlueprintLibrary.Entry target = lookup.entry().orElseThrow();
        if (!canMutateEntry(source, player.get(), target)) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.mutation_forbidden",
                target.name(),
                target.id(),
                displayActor(target.author())));
            return 0;
        }
        ProjectionBlueprintReference targetReference = target.reference();
        // The armed target is the entry's current reference, not the possibly older revision the
        // stack was holding.
        ProjectionBlueprintItem.armRerecord(stack, targetReference);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.rerecord_next_armed",
            targetReference.name(),
            targetReference.id(),
            displayRevision(targetReference.revision()),
            displayChecksum(targetReference.checksum())), false);
        return 1;
    }

    /**
     * Disarms a pending re-record on the held stack. When nothing is armed a success-style message
     * is sent and the result is 0; otherwise the target's name and id are reported after clearing.
     */
    private static int cancelRerecordHeld(CommandSourceStack source) {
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
        Optional<ProjectionBlueprintItem.RerecordTarget> target = ProjectionBlueprintItem.rerecordTarget(stack);
        if (target.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                            "command.etg_engineering.projection_blueprint.rerecord_next_not_armed"),
                    false);
            return 0;
        }
        ProjectionBlueprintItem.clearRerecord(stack);
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.rerecord_next_cancelled",
                        target.get().name(),
                        target.get().id()),
                false);
        return 1;
    }

    /**
     * Renames the held blueprint's entry and refreshes the name stored on the stack. The entry is
     * found by id alone, so stale references are accepted; the player must pass canMutateEntry,
     * and the name goes to the library as typed, untrimmed.
     */
    private static int renameHeld(CommandSourceStack source, String name) {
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
        ProjectionBlueprintReference blueprintReference = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(blueprintReference.id()).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.rename_missing",
                    blueprintReference.name(),
                    blueprintReference.id()));
            return 0;
        }
        if (!canMutateEntry(source, player.get(), entry)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.mutation_forbidden",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author())));
            return 0;
        }
        // A false result from rename is reported with the same missing message as a failed lookup.
        if (!library.rename(entry.id(), name, player.get().getScoreboardName())) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.rename_missing",
                    blueprintReference.name(),
                    blueprintReference.id()));
            return 0;
        }
        ProjectionBlueprintLibrary.Entry renamedEntry = library.find(entry.id()).orElseThrow();
        // The stack keeps its revision when the renamed entry still retains it: a stack on
        // revision 2 stays on 2 with the new name, but if revision 2 has been pruned it moves to
        // the current revision.
        ProjectionBlueprintLibrary.Revision revision = renamedEntry.revision(blueprintReference.revision())
                .orElse(renamedEntry.currentRevision());
        ProjectionBlueprintReference renamedReference = renamedEntry.reference(revision);
        ProjectionBlueprintReference.store(stack, renamedReference);
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.rename_updated",
                        renamedReference.name(),
                        renamedReference.id(),
                        displayRevision(renamedReference.revision()),
                        displayChecksum(renamedReference.checksum())),
                false);
        return 1;
    }

    /**
     * Stores a copy of the held blueprint's data as a new entry owned by the player and points the
     * held stack at the copy. No mutation check is made because the source entry stays as it was,
     * and stale references are not refused.
     */
    private static int duplicateHeld(CommandSourceStack source) {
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
        ProjectionBlueprintReference blueprintReference = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(blueprintReference);
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.duplicate_missing",
                    blueprintReference.name(),
                    blueprintReference.id()));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry entry = lookup.entry().orElseThrow();
        // The copied data is the revision the lookup resolved to, or the current revision when it
        // resolved none, so a stack holding an older retained revision duplicates that revision.
        ProjectionBlueprintData duplicateData = lookup.revision()
                .orElse(entry.currentRevision())
                .data();
        // The copy's name comes from copyName: Tower becomes Copy of Tower, and a blank name
        // becomes Blueprint Copy.
        ProjectionBlueprintReference duplicateReference = library.store(
                duplicateData,
                copyName(entry.name()),
                player.get().getScoreboardName());
        ProjectionBlueprintReference.store(stack, duplicateReference);
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.duplicate_created",
                        duplicateReference.name(),
                        duplicateReference.id(),
                        displayRevision(duplicateReference.revision()),
                        displayChecksum(duplicateReference.checksum())),
                false);
        return 1;
    }

    /**
     * Returns the main-hand stack when it is a projection blueprint, else the off-hand stack, else
     * ItemStack.EMPTY, so a blueprint in the main hand wins when both hands hold one. The returned
     * stack is the one in the player's inventory, so writes through it change the held item.
     */
    private static ItemStack heldProjectionBlueprint(Player player) {
        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.getItem() == ModItems.PROJECTION_BLUEPRINT.get()) {
            return mainHand;
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() == ModItems.PROJECTION_BLUEPRINT.get()) {
            return offhand;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Yields the source entity when it is a Player and empty for the console, command blocks and
     * non-player entities.
     */
    private static Optional<Player> playerFromSource(CommandSourceStack source) {
        Entity entity = source.getEntity();
        if (entity instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    // Pages count back from the end of the list, so page 1 holds the last entries.
    private static PageWindow pageWindow(int total, int limit, int requestedPage) {
        // totalPages is a ceiling division with a floor of 1: 20 entries at 8 per page give (20 +
        // 7) / 8 = 3, and 0 entries still give 1.
        int totalPages = Math.max(1, (total + limit - 1) / limit);
        // The requested page is clamped into 1 to totalPages, so a page past the end shows the
        // last page instead of failing.
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        // end is exclusive and counts back from total: with 20 entries page 2 has end 12 and start
        // 4; page 3 has end 4 and start clamped from -4 to 0, so the oldest page may be short.
        int end = total - (page - 1) * limit;
        int start = Math.max(0, end - limit);
        return new PageWindow(start, end, page, totalPages);
    }

    /**
     * Pages from the start of the list: with 20 entries and 8 per page, page 3 covers indices 16
     * to 19. With 0 entries start and end are both 0, giving an empty page 1 of 1.
     */
    private static PageWindow forwardPageWindow(int total, int limit, int requestedPage) {
        int totalPages = Math.max(1, (total + limit - 1) / limit);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        // The Math.min calls keep start and end within the list, so the window always fits
        // subList.
        int start = Math.min(total, (page - 1) * limit);
        int end = Math.min(total, start + limit);
        return new PageWindow(start, end, page, totalPages);
    }

    /**
     * Trims the text and maps null to the empty string; the id and search commands treat an empty
     * result as blank.
     */
    private static String normalizeSearch(String query) {
        return query == null ? "" : query.trim();
    }

    /**
     * Builds a block position from three integer arguments read by name; asking for a name the
     * command did not parse makes Brigadier throw.
     */
    private static BlockPos commandAnchor(CommandContext<CommandSourceStack> context, String xName, String yName, String zName) {
        return new BlockPos(
                IntegerArgumentType.getInteger(context, xName),
                IntegerArgumentType.getInteger(context, yName),
                IntegerArgumentType.getInteger(context, zName));
    }

    /**
     * Derives a default entry name from the last path segment after a forward slash, dropping a
     * trailing .nbt: builds/tower.nbt gives tower. A null, empty or bare .nbt path gives Imported
     * Structure, and backslashes are not treated as separators.
     */
    private static String defaultStructureName(String relativePath) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        if (fileName.endsWith(".nbt")) {
            fileName = fileName.substring(0, fileName.length() - ".nbt".length());
        }
        return fileName.isBlank() ? "Imported Structure" : fileName;
    }

    /**
     * Same rule for schematics with the .schem extension: ships/sloop.schem gives sloop, and a
     * blank result gives Imported Schematic.
     */
    private static String defaultSchematicName(String relativePath) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        if (fileName.endsWith(".schem")) {
            fileName = fileName.substring(0, fileName.length() - ".schem".length());
        }
        return fileName.isBlank() ? "Imported Schematic" : fileName;
    }

    /**
     * Same rule for litematics with the .litematic extension: farms/wheat.litematic gives wheat,
     * and a blank result gives Imported Litematic.
     */
    private static String defaultLitematicName(String relativePath) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        if (fileName.endsWith(".litematic")) {
            fileName = fileName.substring(0, fileName.length() - ".litematic".length());
        }
        return fileName.isBlank() ? "Imported Litematic" : fileName;
    }

    /**
     * Builds the history detail for a structure import: the source path, then each omission
     * counter as name=value, separated by commas after a semicolon.
     */
    private static String vanillaStructureImportDetail(
            String relativePath,
            ProjectionVanillaStructureImport.Result result) {
        return "from " + relativePath
                + "; omitted block_entity_nbt=" + result.blockEntityNbt()
                + ", entities=" + result.entities()
                + ", malformed=" + result.malformedBlocks()
                + ", out_of_bounds=" + result.outOfBoundsBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks();
    }

    /**
     * Builds the schematic import detail: source path, schematic version, then the omission
     * counters.
     */
    private static String spongeSchematicImportDetail(
            String relativePath,
            ProjectionSpongeSchematicImport.Result result) {
        return "from " + relativePath
                + " version=" + result.version()
                + "; omitted block_entities=" + result.blockEntities()
                + ", entities=" + result.entities()
                + ", palette_errors=" + result.paletteErrors()
                + ", malformed=" + result.malformedBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks();
    }

    /**
     * Builds the litematic import detail: source path, version and sub-version joined by a dot,
     * data version, region count, then the omission and overlap counters.
     */
    private static String litematicImportDetail(
            String relativePath,
            ProjectionLitematicImport.Result result) {
        return "from " + relativePath
                + " version=" + result.version() + "." + result.subVersion()
                + " data_version=" + result.minecraftDataVersion()
                + " regions=" + result.regions()
                + "; omitted block_entities=" + result.blockEntities()
                + ", entities=" + result.entities()
                + ", pending_block_ticks=" + result.pendingBlockTicks()
                + ", pending_fluid_ticks=" + result.pendingFluidTicks()
                + ", malformed_regions=" + result.malformedRegions()
                + ", palette_errors=" + result.paletteErrors()
                + ", malformed=" + result.malformedBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks()
                + ", overlaps=" + result.overlappingBlocks();
    }

    /**
     * Sends one external preview row as a single message, running optional text fields through
     * displayDetail, displayActor, displayRevision and displayChecksum so missing values show as a
     * dash, unknown or none instead of blank placeholders.
     */
    private static void sendExternalPreviewRow(CommandSourceStack source, ProjectionBlueprintLibraryView.ExternalPreviewRow row) {
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.external_preview",
                        row.formatId(),
                        row.relativePath(),
                        row.displayName(),
                        displayDetail(row.sourceId()),
                        displayActor(row.owner()),
                        displayDetail(row.exportPolicy()),
                        displayRevision(row.sourceRevision()),
                        displayChecksum(row.checksum()),
                        displayDetail(row.formatVersion()),
                        row.minecraftDataVersion(),
                        row.regions(),
                        row.blockCount(),
                        row.totalItemCount(),
                        row.distinctMaterialCount(),
                        row.xSize(),
                        row.ySize(),
                        row.zSize(),
                        row.anchorX(),
                        row.anchorY(),
                        row.anchorZ(),
                        row.safeBlockEntities(),
                        row.omittedBlockEntities(),
                        row.omittedEntities(),
                        row.pendingBlockTicks(),
                        row.pendingFluidTicks(),
                        row.malformedRegions(),
                        row.paletteErrors(),
                        row.malformedBlocks(),
                        row.outOfBoundsBlocks(),
                        row.airBlocks(),
                        row.unsupportedBlocks(),
                        row.overlappingBlocks(),
                        row.canImport()),
                false);
    }

    /**
     * Reports a completed external import: format, new reference, source path, revision, checksum,
     * dimensions and the anchor offset taken from the imported data.
     */
    private static void sendExternalImportResult(
            CommandSourceStack source,
            ProjectionExternalBlueprintImport.Result result) {
        ProjectionBlueprintData data = result.data();
        ProjectionBlueprintReference reference = result.reference();
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.external_import_created",
                        result.formatId(),
                        reference.name(),
                        reference.id(),
                        result.relativePath(),
                        displayRevision(reference.revision()),
                        displayChecksum(reference.checksum()),
                        data.blockCount(),
                        data.xSize(),
                        data.ySize(),
                        data.zSize(),
                        data.anchorOffset().getX(),
                        data.anchorOffset().getY(),
                        data.anchorOffset().getZ()),
                false);
    }

    /**
     * Joins the placement mode ids with commas for the unknown-mode message.
     */
    private static String availablePlacementModes() {
        return String.join(", ", ProjectionPlacementMode.ids());
    }

    /**
     * Joins the export policy ids with commas for the unknown-policy message.
     */
    private static String availableExportPolicies() {
        return String.join(", ", ProjectionBlueprintLibrary.ExportPolicy.ids());
    }

    /**
     * Joins the file access mode ids with commas for the policy messages.
     */
    private static String availableFileAccessModes() {
        return String.join(", ", ProjectionBlueprintFileAccessPolicy.AccessMode.ids());
    }

    /**
     * Joins the external format ids with commas for the unknown-format messages.
     */
    private static String availableExternalPreviewFormats() {
        return String.join(", ", ProjectionExternalBlueprintPreview.formatIds());
    }

    /**
     * Mutation check for held-item commands: the player, when it is a ServerPlayer, plus its
     * scoreboard name and the source's admin flag are passed to the library's rule.
     */
    private static boolean canMutateEntry(CommandSourceStack source, Player player, ProjectionBlueprintLibrary.Entry entry) {
        return ProjectionBlueprintLibrary.canMutateEntry(
                player instanceof ServerPlayer serverPlayer ? serverPlayer : null,
                player.getScoreboardName(),
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                entry);
    }

    /**
     * Mutation check for commands that may run without a player, using actorName, which falls back
     * to the source's text name.
     */
    private static boolean canMutateEntry(CommandSourceStack source, ProjectionBlueprintLibrary.Entry entry) {
        return canMutateEntry(source, actorName(source), entry);
    }

    /**
     * Passes the source's ServerPlayer, or null, with the given actor name and the admin flag to
     * the library's rule.
     */
    private static boolean canMutateEntry(CommandSourceStack source, String actor, ProjectionBlueprintLibrary.Entry entry) {
        return ProjectionBlueprintLibrary.canMutateEntry(
                serverPlayerFromSource(source).orElse(null),
                actor,
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                entry);
    }

    /**
     * Permission check with no format or path, as used by the file listings.
     */
    private static boolean requireBlueprintFilePermission(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed) {
        return requireBlueprintFilePermission(source, operation, exportAllowed, "", "");
    }

    /**
     * Looks up the access result and, on denial, sends a failure naming the translated operation,
     * the current access mode and the reason, with a blank reason shown as blocked. Returns false
     * so callers can return 0 at once.
     */
    private static boolean requireBlueprintFilePermission(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed,
            String fileFormatId,
            String filePath) {
        ProjectionBlueprintAccess.AccessResult access = blueprintFileOperationResult(
                source,
                operation,
                exportAllowed,
                fileFormatId,
                filePath);
        if (access.allowed()) {
            return true;
        }
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(source.getServer()).mode();
        source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                        Component.translatable(operation.translationKey()),
                        mode.id(),
                        auditAccessReason(access.reasonId())));
        return false;
    }

    /**
     * Checks blueprint data against the policy's cell limit. On refusal it sends the file path,
     * block count, cell volume and the limit, and returns false; the volume comes from
     * blueprintCellVolume, so it can exceed the block count.
     */
    private static boolean requireBlueprintWithinFileLimit(
            CommandSourceStack source,
            ProjectionBlueprintData data,
            String relativePath) {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(source.getServer());
        if (policy.permitsBlueprint(data)) {
            return true;
        }
        source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.file_blueprint_limit_exceeded",
                relativePath,
                data.blockCount(),
                ProjectionBlueprintFileAccessPolicy.blueprintCellVolume(data),
                policy.maxBlueprintCells()));
        return false;
    }

    /**
     * Yes or no form of the permission check with no format or path.
     */
    private static boolean canBlueprintFileOperation(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed) {
        return canBlueprintFileOperation(source, operation, exportAllowed, "", "");
    }

    /**
     * Yes or no form of the permission check for a given format and path; sends no message.
     */
    private static boolean canBlueprintFileOperation(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed,
            String fileFormatId,
            String filePath) {
        return blueprintFileOperationResult(source, operation, exportAllowed, fileFormatId, filePath).allowed();
    }

    /**
     * Access result with no format or path.
     */
    private static ProjectionBlueprintAccess.AccessResult blueprintFileOperationResult(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed) {
        return blueprintFileOperationResult(source, operation, exportAllowed, "", "");
    }

    /**
     * Reads the current access mode on every call, so a mode change made with file_policy applies
     * to the very next command, and passes the player, actor, admin flag, operation, export flag,
     * mode, format and path to ProjectionBlueprintAccess.
     */
    private static ProjectionBlueprintAccess.AccessResult blueprintFileOperationResult(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed,
            String fileFormatId,
            String filePath) {
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(source.getServer()).mode();
        return ProjectionBlueprintAccess.fileOperationResult(
                serverPlayerFromSource(source).orElse(null),
                actorName(source),
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                operation,
                exportAllowed,
                mode,
                fileFormatId,
                filePath);
    }

    /**
     * Yields the source entity when it is a ServerPlayer and empty for any other source.
     */
    private static Optional<ServerPlayer> serverPlayerFromSource(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer serverPlayer ? Optional.of(serverPlayer) : Optional.empty();
    }

    /**
     * Uses the entity's scoreboard name when the source has an entity, including non-player
     * entities; otherwise the source's text name, and the empty string if that is null.
     */
    private static String actorName(CommandSourceStack source) {
        Entity entity = source.getEntity();
        if (entity != null) {
            return entity.getScoreboardName();
        }
        String name = source.getTextName();
        return name == null ? "" : name;
    }

    /**
     * Prefixes Copy of to the name, or gives Blueprint Copy when the name is null or blank.
     */
    private static String copyName(String name) {
        if (name == null || name.isBlank()) {
            return "Blueprint Copy";
        }
        return "Copy of " + name;
    }

    /**
     * Shows none for a null or blank checksum.
     */
    private static String displayChecksum(String checksum) {
        return checksum == null || checksum.isBlank() ? "none" : checksum;
    }

    /**
     * Shows unknown for a null or blank actor.
     */
    private static String displayActor(String actor) {
        return actor == null || actor.isBlank() ? "unknown" : actor;
    }

    /**
     * Uses the exception's message, or its simple class name when the message is null or blank,
     * such as NullPointerException.
     */
    private static String failureMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Builds the translated policy name from a key ending in the policy id.
     */
    private static Component exportPolicyName(ProjectionBlueprintLibrary.ExportPolicy policy) {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy." + policy.id());
    }

    /**
     * Parses a stored policy id; a known id gets its translated name, an unknown one is shown as
     * literal text, and a null or blank id is shown as unknown.
     */
    private static Component exportPolicyName(String policyId) {
        return ProjectionBlueprintLibrary.ExportPolicy.byId(policyId)
                .map(ProjectionBlueprintCommands::exportPolicyName)
                .orElseGet(() -> Component.literal(policyId == null || policyId.isBlank() ? "unknown" : policyId));
    }

    /**
     * Translated label for an export the caller may perform.
     */
    private static Component exportAccessAllowed() {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy_access.allowed");
    }

    /**
     * Translated label for an export the caller may not perform.
     */
    private static Component exportAccessBlocked() {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy_access.blocked");
    }

    /**
     * Translated yes or no, used for flags in debug and audit output.
     */
    private static Component yesNo(boolean value) {
        return Component.translatable("command.etg_engineering.projection_blueprint.boolean." + (value ? "yes" : "no"));
    }

    /**
     * Resolves the requested path through the format. An IllegalArgumentException becomes a
     * failure under the given translation key, with the format id, the path and the reason, and an
     * empty Optional tells the caller to stop.
     */
    private static Optional<String> externalRelativePath(
            CommandSourceStack source,
            ProjectionExternalBlueprintPreview.Format format,
            String requestedPath,
            String failureTranslationKey) {
        try {
            return Optional.of(format.resolveRelativePath(source.getServer(), requestedPath));
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                    failureTranslationKey,
                    format.id(),
                    requestedPath,
                    failureMessage(exception)));
            return Optional.empty();
        }
    }

    /**
     * Pairs the path to write, with the entry id as default, with whether the requested text asks
     * for overwrite, both worked out by ProjectionBlueprintLibraryActionService.
     */
    private static ExportPreviewTarget exportPreviewTarget(String defaultPath, String requestedPath) {
        return new ExportPreviewTarget(
                ProjectionBlueprintLibraryActionService.exportActionPathOrDefault(defaultPath, requestedPath),
                ProjectionBlueprintLibraryActionService.exportActionRequestsOverwrite(requestedPath));
    }

    /**
     * Maps an access reason id to a translated label, treating a null or blank id as blocked.
     */
    private static Component auditAccessReason(String accessId) {
        String normalizedId = accessId == null || accessId.isBlank() ? "blocked" : accessId;
        return Component.translatable("command.etg_engineering.projection_blueprint.audit_access." + normalizedId);
    }

    /**
     * Shows a dash for null or blank detail text.
     */
    private static String displayDetail(String detail) {
        return detail == null || detail.isBlank() ? "-" : detail;
    }

    /**
     * Failure message for an external file over the cell limit, built from the block count, cell
     * volume and limit carried by the exception.
     */
    private static Component limitExceededMessage(
            String formatId,
            String requestedPath,
            ProjectionExternalBlueprintPreview.LimitExceededException exception) {
        return Component.translatable(
                "command.etg_engineering.projection_blueprint.external_blueprint_limit_exceeded",
                formatId,
                requestedPath,
                exception.blockCount(),
                exception.cellVolume(),
                exception.maxBlueprintCells());
    }

    /**
     * Shows unknown for zero or negative revisions and the decimal number otherwise.
     */
    private static String displayRevision(int revision) {
        return revision > 0 ? Integer.toString(revision) : "unknown";
    }

    /**
     * True only for checksum and revision mismatches; MISSING and the other statuses are handled
     * separately by the callers.
     */
    private static boolean stale(ProjectionBlueprintLibrary.LookupStatus status) {
        return status == ProjectionBlueprintLibrary.LookupStatus.CHECKSUM_MISMATCH
                || status == ProjectionBlueprintLibrary.LookupStatus.REVISION_MISMATCH;
    }
}
