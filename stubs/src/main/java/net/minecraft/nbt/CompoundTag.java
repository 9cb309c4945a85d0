// Stand-in for Minecraft's CompoundTag (no registry serves it); written from the mod's calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, CompoundTag input) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input)); }
    }, new Codec.Decoder<>() {
        @Override public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag c ? DataResult.success(c) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    });
    private final Map<String, Tag> tags;

    /**
     * Keeps insertion order, so write and toString list keys as added; Minecraft's CompoundTag
     * uses a HashMap with no set order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putShort(String key, short v) { put(key, new ShortTag(v)); }
    public void putInt(String key, int v) { put(key, new IntTag(v)); }
    public void putLong(String key, long v) { put(key, new LongTag(v)); }
    public void putFloat(String key, float v) { put(key, new FloatTag(v)); }
    public void putString(String key, String v) { put(key, new StringTag(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { put(key, new LongArrayTag(v)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }
    public Optional<Short> getShort(String key) { return opt(key).flatMap(Tag::asNumber).map(Number::shortValue); }
    public short getShortOr(String key, short def) { return getShort(key).orElse(def); }
    public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public Optional<Long> getLong(String key) { return opt(key).flatMap(Tag::asLong); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public Optional<Float> getFloat(String key) { return opt(key).flatMap(Tag::asFloat); }
    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }
    public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }
    public Optional<byte[]> getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty(); }
    public Optional<int[]> getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty(); }
    public Optional<long[]> getLongArray(String key) { return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String key) { return opt(key).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> void store(String key, Codec<T> codec, T value) { codec.encodeStart(NbtOps.INSTANCE, value).ifSuccess(t -> put(key, t)); }
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }


    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }
    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Keys are never quoted here, while Minecraft's SNBT quotes keys that are not plain
     * identifiers.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
