// Stand-in for Minecraft's InputConstants (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_L = GLFW.GLFW_KEY_L;
    public static final int KEY_LBRACKET = GLFW.GLFW_KEY_LEFT_BRACKET;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_O = GLFW.GLFW_KEY_O;
    public static final int KEY_P = GLFW.GLFW_KEY_P;
    public static final int KEY_PAGEDOWN = GLFW.GLFW_KEY_PAGE_DOWN;
    public static final int KEY_PAGEUP = GLFW.GLFW_KEY_PAGE_UP;
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int KEY_RBRACKET = GLFW.GLFW_KEY_RIGHT_BRACKET;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_T = GLFW.GLFW_KEY_T;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_X = GLFW.GLFW_KEY_X;
    public static final int KEY_Y = GLFW.GLFW_KEY_Y;
    public static final int KEY_Z = GLFW.GLFW_KEY_Z;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    /**
     * Always false in this stub, whatever the key, unlike Minecraft, which asks GLFW whether the
     * key is currently held in that window.
     */
    public static boolean isKeyDown(Window window, int key) {
        return false;
    }

    public enum Type {
        KEYSYM
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }
    }
}
