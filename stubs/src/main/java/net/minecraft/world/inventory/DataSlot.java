// Stand-in for Minecraft's DataSlot (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();
    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int v) { value = v; }
        };
    }

    public boolean checkAndClearUpdateFlag() {
        int now = get();
        boolean changed = now != prevValue;
        prevValue = now;
        return changed;
    }
}
