// Stand-in for Minecraft's ListTag (no registry serves it); written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }

    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < size() ? get(i).asCompound() : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<Integer> getInt(int i) { return i >= 0 && i < size() ? get(i).asInt() : Optional.empty(); }
    public int getIntOr(int i, int def) { return getInt(i).orElse(def); }
    public Stream<CompoundTag> compoundStream() { return stream().flatMap(t -> t.asCompound().stream()); }

    @Override public byte getId() { return TAG_LIST; }
    @Override public Optional<ListTag> asList() { return Optional.of(this); }
    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    /** Mixed element types are written as compounds holding the value under "". */
    @Override public void write(DataOutput out) throws IOException {
        byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
        for (Tag t : list) if (t.getId() != type) { type = TAG_COMPOUND; break; }
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // A compound that itself holds one entry under "" is written as is here, so NbtIo
            // reads it back as its inner value; Minecraft's ListTag wraps such compounds again so
            // they survive the round trip.
            if (type == TAG_COMPOUND && t.getId() != TAG_COMPOUND) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                t = wrap;
            }
            t.write(out);
        }
    }

    @Override public String toString() { return list.toString(); }
}
