// Stand-in for the loader's fake player cache; written from the mod's calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<List<Object>, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(List.of(level, profile), key -> new FakePlayer(level, profile));
    }
}
