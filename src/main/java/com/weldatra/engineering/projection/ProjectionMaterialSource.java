/*
 * Defines one material container: its identity, what it holds, its per-location report sources,
 * and bounded extract and insert calls that return how many units actually moved. Identity is
 * keyed by kind and immutable position, and it rejects the RESERVED kind.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * A material container that can contribute to, receive from, or be reported by
 * one projection construction operation.
 */
public interface ProjectionMaterialSource {
    Identity identity();

    ProjectionMaterialBill availableMaterials();

    List<ProjectionMaterialReport.Source> materialSources();

    long extract(ItemStack requiredStack, long maximum);

    long insert(ItemStack stack, long maximum);

    record Identity(ProjectionMaterialReport.SourceKind kind, BlockPos pos) {
        public Identity {
            Objects.requireNonNull(kind, "kind");
            // The position is made immutable so the identity stays stable as a map key.
            pos = Objects.requireNonNull(pos, "pos").immutable();
            if (kind == ProjectionMaterialReport.SourceKind.RESERVED) {
                throw new IllegalArgumentException(
                        "Reserved escrow is not a discoverable material source"
                );
            }
        }
    }
}
