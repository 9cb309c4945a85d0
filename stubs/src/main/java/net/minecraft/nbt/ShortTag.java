// Stand-in for Minecraft's ShortTag (no registry serves it); written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
