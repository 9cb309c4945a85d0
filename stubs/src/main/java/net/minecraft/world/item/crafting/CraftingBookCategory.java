// Stand-in for Minecraft's CraftingBookCategory (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import java.util.stream.Stream;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    /** Its lowercase name; a name it doesn't know doesn't decode. */
    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.comapFlatMap(
            s -> Stream.of(values()).filter(c -> c.name().toLowerCase(Locale.ROOT).equals(s)).findFirst()
                    .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown category: " + s)),
            c -> c.name().toLowerCase(Locale.ROOT));
}
