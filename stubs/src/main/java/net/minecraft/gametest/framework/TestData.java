// Stand-in for Minecraft's TestData (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks, boolean required,
                                        Rotation rotation, boolean manualOnly, int maxAttempts, int requiredSuccesses, boolean skyAccess, int padding) {}
