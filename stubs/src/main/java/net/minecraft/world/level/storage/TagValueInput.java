// Stand-in for Minecraft's TagValueInput (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider lookup, CompoundTag tag) { this.lookup = lookup; this.tag = tag; }

    /**
     * The reporter is dropped, and the read methods parse with plain NBT ops rather than ops that
     * carry the lookup, so a decode error just gives empty with no report.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) { return new TagValueInput(lookup, tag); }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }
    @Override public <T> Optional<T> read(MapCodec<T> codec) {
        Map<String, Tag> entries = new LinkedHashMap<>();
        for (String key : tag.keySet()) entries.put(key, tag.get(key));
        return codec.decode(NbtOps.INSTANCE, entries).result();
    }
    @Override public ValueInputList childrenListOrEmpty(String key) { return wrap(tag.getListOrEmpty(key)); }
    @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }

    private ValueInputList wrap(ListTag list) {
        List<ValueInput> children = list.stream().flatMap(t -> t.asCompound().stream()).<ValueInput>map(c -> new TagValueInput(lookup, c)).toList();
        return new ValueInputList() {
            @Override public Iterator<ValueInput> iterator() { return children.iterator(); }
            @Override public boolean isEmpty() { return children.isEmpty(); }
        };
    }
}
