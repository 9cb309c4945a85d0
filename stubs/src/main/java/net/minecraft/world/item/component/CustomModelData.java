// Stand-in for Minecraft's CustomModelData (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());

    public Float getFloat(int index) { return index < floats.size() ? floats.get(index) : null; }
}
