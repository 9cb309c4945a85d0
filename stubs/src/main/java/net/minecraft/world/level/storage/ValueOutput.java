// Stand-in for Minecraft's ValueOutput (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import org.jspecify.annotations.Nullable;

public interface ValueOutput {
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
    void putShort(String key, short value);
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    void putIntArray(String key, int[] value);
    <T> void store(String key, Codec<T> codec, T value);
    <T> void store(MapCodec<T> codec, T value);
    <T> void storeNullable(String key, Codec<T> codec, @Nullable T value);
    ValueOutput child(String key);
    ValueOutputList childrenList(String key);
    void discard(String key);
    boolean isEmpty();

    interface ValueOutputList {
        ValueOutput addChild();
        void discardLast();
        boolean isEmpty();
    }
}
