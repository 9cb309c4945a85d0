// Stand-in for Minecraft's GameTestRunner (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

/**
 * Empty here, unlike Minecraft's runner.
 */
public class GameTestRunner {}
