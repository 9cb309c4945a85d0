/*
 * Keeps an ordered list of pending block-entity applications, each pairing a target position with
 * the block-entity data to apply there, and persists it through the game's value input and output.
 * replaceForQueuedTargets rebuilds the list from a source, keeping only targets that still have a
 * queued task. drainFor then removes and hands back the entries for one target. The two
 * material-bill methods read the list without changing it and total each entry's adapter cost.
 * load and save use the same tag names, so a saved queue reloads with the same targets, offsets,
 * adapter ids and safe data.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ProjectionBlockEntityApplicationQueue {
    private static final String TAG_TARGET_X = "TargetX";
    private static final String TAG_TARGET_Y = "TargetY";
    private static final String TAG_TARGET_Z = "TargetZ";
    private static final String TAG_DX = "Dx";
    private static final String TAG_DY = "Dy";
    private static final String TAG_DZ = "Dz";
    private static final String TAG_ADAPTER_ID = "AdapterId";
    private static final String TAG_SAFE_DATA = "SafeData";
    private static final String TAG_SAFE_DATA_KEY = "Key";
    private static final String TAG_SAFE_DATA_VALUE = "Value";

    /**
     * Entries keep insertion order, and several entries may share one target position; nothing
     * here removes duplicates.
     */
    private final List<ProjectionBlockEntityApplication> applications = new ArrayList<>();

    /**
     * Clears first, so old entries are dropped even when the source is empty. It then keeps source
     * entries whose target is queued, in source order. For example, with queued targets {A, B} and
     * source [A1, C1, B1, A2], the list becomes [A1, B1, A2]. An empty task list leaves the queue
     * empty.
     */
    public void replaceForQueuedTargets(List<ProjectionBlockEntityApplication> source, List<ProjectionTask> queuedTasks) {
        applications.clear();
        Set<BlockPos> queuedTargets = new HashSet<>();
        for (ProjectionTask task : queuedTasks) {
            queuedTargets.add(task.targetPos());
        }
        for (ProjectionBlockEntityApplication application : source) {
            if (queuedTargets.contains(application.targetPos())) {
                applications.add(application);
            }
        }
    }

    /**
     * A single removeIf pass moves each entry for the target into the returned list, in queue
     * order. A later call for the same target returns an empty list, and a target with no entries
     * also gives an empty list.
     */
    public List<ProjectionBlockEntityApplication> drainFor(BlockPos targetPos) {
        List<ProjectionBlockEntityApplication> drained = new ArrayList<>();
        applications.removeIf(application -> {
            if (!application.targetPos().equals(targetPos)) {
                return false;
            }
            drained.add(application);
            return true;
        });
        return drained;
    }

    /**
     * Only reads the queue. Each matching entry adds its own cost, so two entries for one target
     * are both billed. With no match, the bill comes from an empty builder.
     */
    public ProjectionMaterialBill materialBillFor(BlockPos targetPos, ProjectionBlockEntityAdapters blockEntityAdapters) {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        for (ProjectionBlockEntityApplication application : applications) {
            if (application.targetPos().equals(targetPos)) {
                builder.add(blockEntityAdapters.materialCost(application.data()));
            }
        }
        return builder.build();
    }

    /**
     * Filters in the same way as replaceForQueuedTargets but does not change the queue. Entries
     * whose target has no queued task add no cost.
     */
    public ProjectionMaterialBill materialBillForQueuedTargets(List<ProjectionTask> queuedTasks, ProjectionBlockEntityAdapters blockEntityAdapters) {
        Set<BlockPos> queuedTargets = new HashSet<>();
        for (ProjectionTask task : queuedTasks) {
            queuedTargets.add(task.targetPos());
        }

        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        for (ProjectionBlockEntityApplication application : applications) {
            if (queuedTargets.contains(application.targetPos())) {
                builder.add(blockEntityAdapters.materialCost(application.data()));
            }
        }
        return builder.build();
    }

    public void clear() {
        applications.clear();
    }

    public boolean isEmpty() {
        return applications.isEmpty();
    }

    public int size() {
        return applications.size();
    }

    /**
     * Clears before reading, so the result holds only what the tag list contains. A missing list
     * loads as an empty queue, missing integers read as 0 and a missing adapter id reads as an
     * empty string.
     */
    public void load(ValueInput input, String tagName) {
        applications.clear();
        for (ValueInput applicationInput : input.childrenListOrEmpty(tagName)) {
            String adapterId = applicationInput.getStringOr(TAG_ADAPTER_ID, "");
            // The ProjectionBlockEntityData constructor throws IllegalArgumentException when the
            // adapter id does not parse as an identifier. Catching it per entry drops just that
            // entry and lets the rest load.
            try {
                applications.add(new ProjectionBlockEntityApplication(
                    new BlockPos(
                        applicationInput.getIntOr(TAG_TARGET_X, 0),
                        applicationInput.getIntOr(TAG_TARGET_Y, 0),
                        applicationInput.getIntOr(TAG_TARGET_Z, 0)
                    ),
                    new ProjectionBlockEntityData(
                        applicationInput.getIntOr(TAG_DX, 0),
                        applicationInput.getIntOr(TAG_DY, 0),
                        applicationInput.getIntOr(TAG_DZ, 0),
                        adapterId,
                        readSafeData(applicationInput)
                    )
                ));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed persisted entries.
            }
        }
    }

    /**
     * Writes one child per entry, in queue order, under the same tag names that load reads.
     */
    public void save(ValueOutput output, String tagName) {
        ValueOutput.ValueOutputList list = output.childrenList(tagName);
        for (ProjectionBlockEntityApplication application : applications) {
            ValueOutput applicationOutput = list.addChild();
            BlockPos target = application.targetPos();
            ProjectionBlockEntityData data = application.data();
            applicationOutput.putInt(TAG_TARGET_X, target.getX());
            applicationOutput.putInt(TAG_TARGET_Y, target.getY());
            applicationOutput.putInt(TAG_TARGET_Z, target.getZ());
            applicationOutput.putInt(TAG_DX, data.dx());
            applicationOutput.putInt(TAG_DY, data.dy());
            applicationOutput.putInt(TAG_DZ, data.dz());
            applicationOutput.putString(TAG_ADAPTER_ID, data.adapterId());
            writeSafeData(applicationOutput, data.safeData());
        }
    }

    /**
     * Entries with a blank or missing key are skipped, a missing value becomes an empty string,
     * and a repeated key keeps the later value.
     */
    private static Map<String, String> readSafeData(ValueInput input) {
        Map<String, String> safeData = new LinkedHashMap<>();
        for (ValueInput entry : input.childrenListOrEmpty(TAG_SAFE_DATA)) {
            String key = entry.getStringOr(TAG_SAFE_DATA_KEY, "");
            if (!key.isBlank()) {
                safeData.put(key, entry.getStringOr(TAG_SAFE_DATA_VALUE, ""));
            }
        }
        return safeData;
    }

    /**
     * Writes one key/value child per map entry, in the map's iteration order; readSafeData reads
     * this layout back.
     */
    private static void writeSafeData(ValueOutput output, Map<String, String> safeData) {
        ValueOutput.ValueOutputList list = output.childrenList(TAG_SAFE_DATA);
        for (Map.Entry<String, String> entry : safeData.entrySet()) {
            ValueOutput entryOutput = list.addChild();
            entryOutput.putString(TAG_SAFE_DATA_KEY, entry.getKey());
            entryOutput.putString(TAG_SAFE_DATA_VALUE, entry.getValue());
        }
    }
}
