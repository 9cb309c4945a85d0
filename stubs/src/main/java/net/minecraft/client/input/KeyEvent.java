// Stand-in for Minecraft's KeyEvent (no registry serves it); written from the mod's calls.
package net.minecraft.client.input;


public record KeyEvent(int key, int scancode, int modifiers) {
}
