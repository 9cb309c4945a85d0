// Stand-in for Minecraft's NbtIo (no registry serves it): reads and writes NBT, plain or gzip.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, accounter); }
    }
    /**
     * Minecraft's NbtIo reads inside a try-with-resources block and so closes the given stream;
     * this overload leaves both the gzip stream and the caller's stream open.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) { writeCompressed(tag, out); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readTag(in, type, accounter);
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readTag(in, type, accounter);
    }

    private static Tag readTag(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return new ShortTag(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return new IntTag(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return new StringTag(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + (long) n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                // Minecraft rejects a list whose element type is TAG_END but whose count is above
                // zero; this stub reads such a list as that many EndTag entries.
                byte element = in.readByte();
                int n = in.readInt();
                acc.accountBytes(37 + 4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) {
                    Tag t = readTag(in, element, acc);
                    if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) t = c.get("");
                    list.add(t);
                }
                acc.popDepth();
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                acc.accountBytes(48);
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.accountBytes(36 + 2L * key.length());
                    c.put(key, readTag(in, t, acc));
                }
                acc.popDepth();
                return c;
            }
            default: throw new IOException("Invalid NBT tag type " + type);
        }
    }
}
