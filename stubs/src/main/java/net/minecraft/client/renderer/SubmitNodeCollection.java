// Stand-in for Minecraft's SubmitNodeCollection (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollection {
}
