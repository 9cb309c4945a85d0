// Stand-in for Minecraft's Options (no registry serves it); written from the mod's calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
