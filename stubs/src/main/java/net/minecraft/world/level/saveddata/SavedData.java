// Stand-in for Minecraft's SavedData (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
