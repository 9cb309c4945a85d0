// Stand-in for Minecraft's CustomData (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(tag);
        if (tag.isEmpty()) stack.remove(type); else stack.set(type, new CustomData(tag));
    }

    public CompoundTag copyTag() { return tag.copy(); }
    public boolean isEmpty() { return tag.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof CustomData d && d.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
