// Stand-in for Minecraft's DefaultVertexFormat (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
