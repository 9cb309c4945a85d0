// Stand-in for Minecraft's SourceFactor (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ZERO, ONE, SRC_ALPHA
}
