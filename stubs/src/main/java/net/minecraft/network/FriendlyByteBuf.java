// Stand-in for Minecraft's FriendlyByteBuf (no registry serves it): game values over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
        writeByte(value);
        return this;
    }
    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) { writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        writeByte((int) value);
        return this;
    }

    /**
     * The string and NBT methods in this stub throw IllegalArgumentException, where Minecraft
     * throws netty's DecoderException or EncoderException, so code that catches those types will
     * not see these errors.
     */
    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + bytes + ", but got " + readableBytes());
        String s = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + bytes);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        if (data.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + data.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(data.length);
        writeBytes(data);
        return this;
    }

    public CompoundTag readNbt() {
        try {
            // A tag that is neither a compound nor TAG_END gives null in this stub, while
            // Minecraft throws a DecoderException. A TAG_END tag gives null in both.
            return NbtIo.readAnyTag(new ByteBufInputStream(this), NbtAccounter.create(2097152L)) instanceof CompoundTag c ? c : null;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public Identifier readIdentifier() { return Identifier.parse(readUtf(32767)); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
}
