// Stand-in for Minecraft's TagValueOutput (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) { this.tag = tag; }

    /**
     * Both factories ignore their arguments: values are encoded with plain NBT ops, and a failed
     * encode in store leaves the key unset without any report, unlike Minecraft.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) { return new TagValueOutput(new CompoundTag()); }
    public static TagValueOutput createWithoutContext(ProblemReporter reporter) { return new TagValueOutput(new CompoundTag()); }

    public CompoundTag buildResult() { return tag; }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public <T> void store(String key, Codec<T> codec, T value) { codec.encodeStart(NbtOps.INSTANCE, value).ifSuccess(t -> tag.put(key, t)); }
    @Override public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new ValueOutputList() {
            @Override public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(child);
            }
            @Override public void discardLast() { list.remove(list.size() - 1); }
            @Override public boolean isEmpty() { return list.isEmpty(); }
        };
    }
    @Override public void discard(String key) { tag.remove(key); }
    @Override public boolean isEmpty() { return tag.isEmpty(); }
}
