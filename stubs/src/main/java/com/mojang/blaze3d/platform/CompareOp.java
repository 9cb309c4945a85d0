// Stand-in for Minecraft's CompareOp (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    LESS_THAN_OR_EQUAL
}
