// Stand-in for Minecraft's VertexFormat (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        TRIANGLES, QUADS
    }
}
