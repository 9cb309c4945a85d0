// Stand-in for Minecraft's ValueInput (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    <T> Optional<T> read(MapCodec<T> codec);
    Optional<ValueInput> child(String key);
    ValueInput childOrEmpty(String key);
    Optional<ValueInputList> childrenList(String key);
    ValueInputList childrenListOrEmpty(String key);
    Optional<Integer> getInt(String key);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    short getShortOr(String key, short fallback);
    boolean getBooleanOr(String key, boolean fallback);
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);
    Optional<int[]> getIntArray(String key);
    HolderLookup.Provider lookup();

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();
    }
}
