/*
 * Gathers the material sources an area projector can draw from and return to. The projector's own
 * input inventory always comes first. It is followed by every Container block entity on loaded
 * positions among the 26 neighbours, in x, then y, then z loop order. Each source wraps storage
 * behind ProjectionMaterialSource: a bill of available materials, a per-slot source report, and
 * extract and insert calls. Extract and insert return how many items actually moved and mark the
 * storage changed when any did.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionMaterialSource;
import com.weldatra.engineering.projection.ProjectionMaterialSourceSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

final class AreaProjectorMaterialSources {
    private AreaProjectorMaterialSources() {}

    static ProjectionMaterialSourceSet discover(
            ServerLevel level,
            BlockPos projectorPos,
            AreaProjectorInventory inventory) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(projectorPos, "projectorPos");
        Objects.requireNonNull(inventory, "inventory");

        List<ProjectionMaterialSource> sources = new ArrayList<>();
        // The block entity at the projector's own position is used only to mark changes and may be
        // null.
        sources.add(new ProjectorInputSource(projectorPos, inventory,
                level.getBlockEntity(projectorPos)));
        // Every loaded container in the surrounding 3x3x3 cube
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    // The centre is the projector itself, which is already added as its input
                    // source.
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    BlockPos containerPos = projectorPos.offset(x, y, z);
                    // Neighbours in unloaded chunks are skipped rather than read.
                    if (!level.isLoaded(containerPos)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.getBlockEntity(containerPos);
                    if (blockEntity instanceof Container container) {
                        sources.add(new ContainerSource(containerPos, container));
                    }
                }
            }
        }
        return ProjectionMaterialSourceSet.of(sources);
    }

    /**
     * Delegates storage to the projector inventory. It marks dirtyTarget changed only when at
     * least one item moved.
     */
    private record ProjectorInputSource(
            Identity identity,
            AreaProjectorInventory inventory,
            @Nullable BlockEntity dirtyTarget) implements ProjectionMaterialSource {
        private ProjectorInputSource(
                BlockPos projectorPos,
                AreaProjectorInventory inventory,
                @Nullable BlockEntity dirtyTarget) {
            this(
                    new Identity(ProjectionMaterialReport.SourceKind.PROJECTOR, projectorPos),
                    Objects.requireNonNull(inventory, "inventory"),
                    dirtyTarget);
        }

        @Override
        public ProjectionMaterialBill availableMaterials() {
            return inventory.storedMaterials();
        }

        @Override
        public List<ProjectionMaterialReport.Source> materialSources() {
            return inventory.materialSources(identity.pos());
        }

        @Override
        public long extract(ItemStack requiredStack, long maximum) {
            // An empty request or a non-positive maximum returns 0 without touching the inventory.
            if (requiredStack.isEmpty() || maximum <= 0L) {
                return 0L;
            }
            long extracted = inventory.extractInputMaterial(requiredStack, maximum);
            if (extracted > 0L && dirtyTarget != null) {
                dirtyTarget.setChanged();
            }
            return extracted;
        }

        @Override
        public long insert(ItemStack stack, long maximum) {
            if (stack.isEmpty() || maximum <= 0L) {
                return 0L;
            }
            long inserted = 0L;
            // Insert in stack-sized batches until the input slots stop accepting
            while (inserted < maximum) {
                // For example, with maximum 100 and a max stack size of 64, the first batch is 64
                // and the next is 36. The loop stops at the first batch the input slots do not
                // fully accept.
                int batchSize = (int) Math.min(maximum - inserted, stack.getMaxStackSize());
                ItemStack moving = stack.copyWithCount(batchSize);
                int moved = inventory.insertIntoInputSlots(moving);
                inserted += moved;
                if (moved < batchSize) {
                    break;
                }
            }
            if (inserted > 0L && dirtyTarget != null) {
                dirtyTarget.setChanged();
            }
            return inserted;
        }
    }

    /**
     * Wraps a neighbouring Container. It walks slots in index order for both reading and moving
     * items.
     */
    private record ContainerSource(
            Identity identity,
            Container container) implements ProjectionMaterialSource {
        private ContainerSource(BlockPos containerPos, Container container) {
            this(
                    new Identity(ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER, containerPos),
                    Objects.requireNonNull(container, "container"));
        }

        @Override
        public ProjectionMaterialBill availableMaterials() {
            ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                // Every slot is passed to the builder, empty ones included, with that slot's
                // count.
                builder.add(stack, stack.getCount());
            }
            return builder.build();
        }

        @Override
        public List<ProjectionMaterialReport.Source> materialSources() {
            List<ProjectionMaterialReport.Source> sources = new ArrayList<>();
            // Lists one report entry per non-empty slot, tagged with this container's position and
            // the ADJACENT_CONTAINER kind.
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) {
                    sources.add(new ProjectionMaterialReport.Source(
                            stack,
                            identity.kind(),
                            identity.pos(),
                            stack.getCount()));
                }
            }
            return List.copyOf(sources);
        }

        @Override
        public long extract(ItemStack requiredStack, long maximum) {
            if (requiredStack.isEmpty() || maximum <= 0L) {
                return 0L;
            }
            long extracted = 0L;
            // Takes from matching slots in order until the maximum is met. For example, with
            // maximum 10, a slot of 6 yields 6 and a later slot of 16 is asked for the remaining
            // 4.
            for (int slot = 0; slot < container.getContainerSize()
                    && extracted < maximum; slot++) {
                ItemStack existing = container.getItem(slot);
                if (!AreaProjectorInventory.matchesRequiredMaterial(
                        existing,
                        requiredStack)) {
                    continue;
                }
                // The cast cannot overflow because the result is no larger than the slot's int
                // count.
                int requested = (int) Math.min(maximum - extracted, existing.getCount());
                ItemStack removed = container.removeItem(slot, requested);
                // Counts what removeItem actually returned, which may be less than requested.
                if (!removed.isEmpty()) {
                    extracted += removed.getCount();
                    container.setChanged();
                }
            }
            return extracted;
        }

        @Override
        public long insert(ItemStack stack, long maximum) {
            if (stack.isEmpty() || maximum <= 0L) {
                return 0L;
            }
            long inserted = 0L;
            // Top up matching stacks first, then fill empty slots
            for (int slot = 0; slot < container.getContainerSize()
                    && inserted < maximum; slot++) {
                ItemStack existing = container.getItem(slot);
                // The first pass only tops up non-empty stacks of the same item and components
                // that the container accepts for that slot.
                if (existing.isEmpty()
                        || !ItemStack.isSameItemSameComponents(existing, stack)
                        || !container.canPlaceItem(slot, stack)) {
                    continue;
                }
                // Room is capped by both the item's and the container's stack limit. For example,
                // a limit of 64 with 60 present allows 4 more. Math.max keeps an oversized stack
                // from giving a negative room.
                int limit = Math.min(existing.getMaxStackSize(), container.getMaxStackSize());
                int moved = (int) Math.min(
                        maximum - inserted,
                        Math.max(0, limit - existing.getCount()));
                if (moved > 0) {
                    // The slot's stack is grown in place rather than replaced.
                    existing.grow(moved);
                    inserted += moved;
                    container.setChanged();
                }
            }
            // The second pass fills empty slots the container accepts with fresh copies, each up
            // to the smaller of the two stack limits.
            for (int slot = 0; slot < container.getContainerSize()
                    && inserted < maximum; slot++) {
                if (!container.getItem(slot).isEmpty() || !container.canPlaceItem(slot, stack)) {
                    continue;
                }
                int moved = (int) Math.min(
                        maximum - inserted,
                        Math.min(stack.getMaxStackSize(), container.getMaxStackSize()));
                if (moved > 0) {
                    container.setItem(slot, stack.copyWithCount(moved));
                    inserted += moved;
                    container.setChanged();
                }
            }
            return inserted;
        }
    }
}
