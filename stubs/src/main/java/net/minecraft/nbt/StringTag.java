// Stand-in for Minecraft's StringTag (no registry serves it); written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Optional<String> asString() { return Optional.of(value); }
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
