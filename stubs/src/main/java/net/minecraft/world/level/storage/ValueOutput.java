// Stand-in for Minecraft's ValueOutput (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putFloat(String key, float value);
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    <T> void store(String key, Codec<T> codec, T value);
    ValueOutputList childrenList(String key);
    void discard(String key);
    boolean isEmpty();

    interface ValueOutputList {
        ValueOutput addChild();
        void discardLast();
        boolean isEmpty();
    }
}
