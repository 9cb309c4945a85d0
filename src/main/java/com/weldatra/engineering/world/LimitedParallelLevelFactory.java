/*
 * Declares one method that builds a ServerLevel for a given dimension key.
 */
package com.weldatra.engineering.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public interface LimitedParallelLevelFactory {
    ServerLevel etg$createParallelLevel(ResourceKey<Level> key);
}
