// Stand-in for Minecraft's ColorTargetState (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), 0xF);
    }
}
