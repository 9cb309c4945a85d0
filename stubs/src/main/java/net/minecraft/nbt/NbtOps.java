// Stand-in for Minecraft's NbtOps (no registry serves it): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    /**
     * Minecraft's NbtOps turns any number into a DoubleTag. This stub keeps the boxed type, and
     * for other Number classes picks IntTag, LongTag or DoubleTag by value, so a BigDecimal of 2.0
     * gives IntTag 2.
     */
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return new ByteTag(b);
        if (n instanceof Short s) return new ShortTag(s);
        if (n instanceof Integer i) return new IntTag(i);
        if (n instanceof Long l) return new LongTag(l);
        if (n instanceof Float f) return new FloatTag(f);
        if (n instanceof Double d) return new DoubleTag(d);
        double d = n.doubleValue();
        return d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? new IntTag(n.intValue())
                : d == Math.rint(d) ? new LongTag(n.longValue()) : new DoubleTag(d);
    }
    @Override public Tag createString(String s) { return new StringTag(s); }
    @Override public Tag createBoolean(boolean b) { return ByteTag.valueOf(b); }
    @Override public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }
    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }
    @Override public DataResult<Number> getNumberValue(Tag in) {
        return in.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + in));
    }
    @Override public DataResult<String> getStringValue(Tag in) {
        return in.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + in));
    }
    @Override public DataResult<List<Tag>> getList(Tag in) {
        return in instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error(() -> "Not a list: " + in);
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag in) {
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + in);
        Map<String, Tag> out = new LinkedHashMap<>();
        c.entrySet().forEach(e -> out.put(e.getKey(), e.getValue()));
        return DataResult.success(out);
    }
}
