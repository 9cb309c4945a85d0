// Stand-in for Minecraft's LayeringTransform (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

public enum LayeringTransform {
    VIEW_OFFSET_Z_LAYERING
}
