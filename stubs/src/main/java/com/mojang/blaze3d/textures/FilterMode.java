// Stand-in for Minecraft's FilterMode (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
