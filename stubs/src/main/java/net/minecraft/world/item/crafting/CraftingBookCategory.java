// Stand-in for Minecraft's CraftingBookCategory (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.Locale;
import java.util.stream.Stream;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    /** Its lowercase name; a name it doesn't know reads as MISC. */
    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(
            s -> Stream.of(values()).filter(c -> c.name().toLowerCase(Locale.ROOT).equals(s)).findFirst().orElse(MISC),
            c -> c.name().toLowerCase(Locale.ROOT));
}
