// Stand-in for Minecraft's GameTestListener (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);
    void testPassed(GameTestInfo info, GameTestRunner runner);
    void testFailed(GameTestInfo info, GameTestRunner runner);
    void testAddedForRerun(GameTestInfo previous, GameTestInfo next, GameTestRunner runner);
}
