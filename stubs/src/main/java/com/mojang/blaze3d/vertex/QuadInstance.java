// Stand-in for Minecraft's QuadInstance (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int color) {
        Arrays.fill(colors, color);
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }

    public int overlayCoords() {
        return overlayCoords;
    }

    public int getLightCoordsWithEmission(int vertex, int emission) {
        int block = Math.max((lightCoords & 0xFFFF) >> 4, emission);
        return (lightCoords & 0xFFFF0000) | (block << 4);
    }
}
