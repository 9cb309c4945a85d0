// Stand-in for Minecraft's DimensionDataStorage (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jspecify.annotations.Nullable;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    /**
     * The registries argument is dropped: saved data is decoded and encoded with plain NBT ops,
     * where Minecraft uses registry-aware ops and upgrades old data.
     */
    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T found = get(type);
        if (found != null) return found;
        T created = type.constructor().get();
        cache.put(type, created);
        created.setDirty();
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        SavedData have = cache.get(type);
        if (have != null) return (T) have;
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            Tag data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).get("data");
            T loaded = type.codec().parse(NbtOps.INSTANCE, data).getOrThrow();
            cache.put(type, loaded);
            return loaded;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes each dirty entry in turn on the calling thread; Minecraft's writes in the background
     * and then waits for them.
     */
    public synchronized void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) if (e.getValue().isDirty()) save(e.getKey(), e.getValue());
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void save(SavedDataType<T> type, SavedData data) {
        CompoundTag root = new CompoundTag();
        root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
        try {
            Path file = file(type);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            data.setDirty(false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(SavedDataType<?> type) { return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat"); }
}
