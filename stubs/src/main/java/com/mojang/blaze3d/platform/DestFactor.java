// Stand-in for Minecraft's DestFactor (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE, SRC_COLOR
}
