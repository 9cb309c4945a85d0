// Stand-in for Minecraft's ServerClockManager (no registry serves it); written from the mod's calls.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public void setTotalTicks(Holder<WorldClock> clock, long total) { ticks.put(clock.value(), total); }
    public long getTotalTicks(Holder<WorldClock> clock) { return ticks.getOrDefault(clock.value(), 0L); }
}
