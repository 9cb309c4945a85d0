// Stand-in for Minecraft's ChatFormatting (no registry serves it); written from the mod's calls.
package net.minecraft;

public enum ChatFormatting {
    GRAY
}
