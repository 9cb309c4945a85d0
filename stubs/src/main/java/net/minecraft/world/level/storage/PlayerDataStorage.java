// Stand-in for Minecraft's PlayerDataStorage (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) { this.playerDir = playerDir; }


    public void save(Player player) {
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        player.saveWithoutId(output);
        try {
            Files.createDirectories(playerDir);
            NbtIo.writeCompressed(output.buildResult(), playerDir.resolve(player.getStringUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the stored tag as is and throws on a read error; Minecraft's version upgrades old
     * data and logs failures instead.
     */
    public Optional<CompoundTag> load(NameAndId player) {
        Path file = playerDir.resolve(player.id() + ".dat");
        try {
            return Files.exists(file) ? Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())) : Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
