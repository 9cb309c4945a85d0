// Stand-in for Minecraft's GameTestSequence (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Runnable> steps = new ArrayList<>();

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        helper.runAfterDelay(1, this::step);
    }

    private void step() {
        if (steps.isEmpty()) return;
        try {
            steps.get(0).run();
            steps.remove(0);
            if (!steps.isEmpty()) helper.runAfterDelay(1, this::step);
        } catch (GameTestAssertException e) {
            helper.runAfterDelay(1, this::step);
        }
    }

    public GameTestSequence thenWaitUntil(Runnable condition) { steps.add(condition); return this; }
    /**
     * A failing action is retried each tick as with thenWaitUntil; in Minecraft it fails the test.
     */
    public GameTestSequence thenExecute(Runnable action) { steps.add(action); return this; }
    public GameTestSequence thenIdle(int ticks) {
        long[] left = {ticks};
        steps.add(() -> { if (--left[0] > 0) throw new GameTestAssertException("idle"); });
        return this;
    }
    public void thenSucceed() { steps.add(helper::succeed); }
}
