// Stand-in for Minecraft's ValueInput (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    <T> Optional<T> read(MapCodec<T> codec);
    ValueInputList childrenListOrEmpty(String key);
    Optional<Integer> getInt(String key);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    boolean getBooleanOr(String key, boolean fallback);
    String getStringOr(String key, String fallback);

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();
    }
}
