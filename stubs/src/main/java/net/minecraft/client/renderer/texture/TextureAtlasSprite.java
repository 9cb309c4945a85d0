// Stand-in for Minecraft's TextureAtlasSprite (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(float getU0, float getU1, float getV0, float getV1) {
}
