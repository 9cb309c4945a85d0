// Stand-in for Minecraft's WorldBorder (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX, centerZ, size = 5.999997E7, damagePerBlock = 0.2, safeZone = 5.0;
    private int warningTime = 15, warningBlocks = 5, absoluteMaxSize = 29999984;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public double getMinX() { return Math.max(centerX - size / 2, -absoluteMaxSize); }
    public double getMaxX() { return Math.min(centerX + size / 2, absoluteMaxSize); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -absoluteMaxSize); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, absoluteMaxSize); }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public double getSize() { return size; }
    /**
     * Only stores the new size; Minecraft's setSize also stops any border that is moving and tells
     * the border listeners about the change.
     */
    public void setSize(double size) { this.size = size; }
    public double getDamagePerBlock() { return damagePerBlock; }
    public void setDamagePerBlock(double d) { damagePerBlock = d; }
    public double getSafeZone() { return safeZone; }
    public void setSafeZone(double d) { safeZone = d; }
    public int getWarningTime() { return warningTime; }
    public void setWarningTime(int t) { warningTime = t; }
    public int getWarningBlocks() { return warningBlocks; }
    public void setWarningBlocks(int b) { warningBlocks = b; }
    public void setAbsoluteMaxSize(int s) { absoluteMaxSize = s; }
}
