// Stand-in for Minecraft's DeltaTracker (no registry serves it); written from the mod's calls.
package net.minecraft.client;

public class DeltaTracker {
    /**
     * Always 0 in this stub, unlike Minecraft, which returns the current frame's partial tick.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
        return 0.0F;
    }
}
