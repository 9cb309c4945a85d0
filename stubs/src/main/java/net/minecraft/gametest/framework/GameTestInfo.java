// Stand-in for Minecraft's GameTestInfo (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private final GameTestInstance test;
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<GameTestListener> listeners = new ArrayList<>();
    private final TreeMap<Long, List<Runnable>> scheduled = new TreeMap<>();
    private final List<Runnable> beforeEnd = new ArrayList<>();
    private long tick;
    private boolean done;

    public GameTestInfo(GameTestInstance test, ServerLevel level, BlockPos origin) {
        this.test = test;
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }
    public BlockPos getTestOrigin() { return origin; }
    public boolean isDone() { return done; }
    public void addListener(GameTestListener listener) { listeners.add(listener); }
    void schedule(long delay, Runnable task) { scheduled.computeIfAbsent(tick + delay, k -> new ArrayList<>()).add(task); }
    void beforeEnd(Runnable task) { beforeEnd.add(task); }

    public void tick(GameTestRunner runner) {
        if (done) return;
        // Counts calls here; Minecraft takes the tick count from the level's game time since the
        // test started.
        tick++;
        try {
            while (!done && !scheduled.isEmpty() && scheduled.firstKey() <= tick) {
                Map.Entry<Long, List<Runnable>> e = scheduled.pollFirstEntry();
                for (Runnable r : e.getValue()) r.run();
            }
            if (tick >= test.maxTicks()) fail(new GameTestAssertException("Timed out after " + tick + " ticks"), runner);
        } catch (Throwable t) {
            fail(t, runner);
        }
    }

    public void succeed(GameTestRunner runner) {
        if (done) return;
        for (Runnable r : beforeEnd) r.run();
        done = true;
        for (GameTestListener l : listeners) l.testPassed(this, runner);
    }

    public void fail(Throwable t, GameTestRunner runner) {
        if (done) return;
        done = true;
        for (GameTestListener l : listeners) l.testFailed(this, runner);
    }
}
