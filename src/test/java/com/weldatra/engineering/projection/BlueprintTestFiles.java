/*
 * Shared static helpers for the blueprint tests, tied to the running ModTestHost server. They
 * build small stone plans and store them in the server's library. They write vanilla-style
 * compressed structure files under the blueprint folder. They also run projection_blueprint
 * commands either through the host or as a given player, returning the output lines joined by
 * newlines.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.ModTestHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** Shared setup for the blueprint tests: tiny blueprints, files and command runs. */
final class BlueprintTestFiles {
    private BlueprintTestFiles() {
    }

    static Path root() {
        // Resolves the blueprint folder inside the current world's save, so test files land where
        // the file store reads them.
        return ModTestHost.server().getWorldPath(ProjectionBlueprintFileStore.ROOT);
    }

    /**
     * Places stone blocks at x = 0 to blocks-1 in a blocks×1×1 plan anchored at the origin; row(2)
     * gives two entries.
     */
    static ProjectionBlueprintData row(int blocks) {
        List<ProjectionBlueprintData.BlockEntry> entries = new ArrayList<>();
        for (int x = 0; x < blocks; x++) {
            entries.add(new ProjectionBlueprintData.BlockEntry(x, 0, 0, Blocks.STONE.defaultBlockState()));
        }
        return new ProjectionBlueprintData(blocks, 1, 1, BlockPos.ZERO, entries);
    }

    static ProjectionBlueprintReference store(String name, String author, int blocks) {
        // Stores row(blocks) under the given name and author, and returns the library's reference
        // to the new entry.
        return ProjectionBlueprintLibrary.get(ModTestHost.server()).store(row(blocks), name, author);
    }

    /**
     * Builds the integer lists that the structure format uses for size and positions.
     */
    static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }

    /** A vanilla structure file of {@code blocks} stone blocks in a row, plus one air block. */
    static void writeStructure(String relative, int blocks) throws IOException {
        CompoundTag structure = new CompoundTag();
        // The size is one larger on x than blocks, to fit the trailing air block;
        // writeStructure(path, 3) gives size [4, 1, 1].
        structure.put("size", ints(blocks + 1, 1, 1));
        ListTag palette = new ListTag();
        for (String name : List.of("minecraft:stone", "minecraft:air")) {
            CompoundTag state = new CompoundTag();
            state.putString("Name", name);
            palette.add(state);
        }
        structure.put("palette", palette);
        ListTag list = new ListTag();
        for (int x = 0; x <= blocks; x++) {
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(x, 0, 0));
            // Palette index 0 is stone and 1 is air, so only the last position, x == blocks, is
            // air.
            block.putInt("state", x < blocks ? 0 : 1);
            list.add(block);
        }
        structure.put("blocks", list);
        Path file = root().resolve(relative);
        // Creates any missing parent folders, so a relative path with a subfolder works.
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(structure, file);
    }

    static String run(String command) {
        // The helper prefixes "etg projection_blueprint", so callers pass only the subcommand and
        // its arguments.
        return String.join("\n", ModTestHost.run("etg projection_blueprint " + command));
    }

    /**
     * Collects every message sent to this player's command source, so output can be checked per
     * player.
     */
    static String runAs(ServerPlayer player, String command) {
        List<String> said = new ArrayList<>();
        ModTestHost.server().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withSource(message -> said.add(message.getString())),
                "etg projection_blueprint " + command);
        return String.join("\n", said);
    }

    /** The second argument of a "..._created[name, id, ...]" line. */
    static String createdId(String output) {
        // Takes the text after the first '[' and returns the second part split on ", ": for
        // "x_created[plan, abc, 3]" it returns "abc". The output must contain '[' and at least two
        // parts.
        return output.substring(output.indexOf('[') + 1).split(", ")[1];
    }
}
