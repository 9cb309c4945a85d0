package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * One block-entity application warning shown in previews, optionally anchored at a target
 * position; the message is a translation key.
 */
public record ProjectionPreviewWarning(@Nullable BlockPos pos, String message) {
    public ProjectionPreviewWarning {
        Objects.requireNonNull(message, "message");
        // Stores an immutable position, so a mutable BlockPos changed by the caller later cannot
        // move the anchor.
        pos = pos == null ? null : pos.immutable();
    }
}
