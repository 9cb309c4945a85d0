/*
 * Describes a captured blueprint by id, name, revision, size, block and material totals, anchor
 * and content checksum, and attaches it to an item stack's custom data. fromBlueprint derives a
 * reference from ProjectionBlueprintData using ProjectionMaterialBill and checksum. store, read
 * and clear move it in and out of a ProjectionBlueprintReference compound inside the stack's
 * custom-data tag. The compact constructor enforces the same invariants on every path, and
 * readReference turns any tag that would violate them into an empty Optional instead of an
 * exception.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record ProjectionBlueprintReference(
        String id,
        String name,
        int revision,
        int xSize,
        int ySize,
        int zSize,
        int blockCount,
        long materialCount,
        int materialTypes,
        BlockPos anchorOffset,
        String checksum
) {
    /**
     * Key of the nested compound holding all reference fields; write and clear leave other keys in
     * the custom-data tag alone.
     */
    private static final String TAG_BLUEPRINT_REFERENCE = "ProjectionBlueprintReference";
    private static final String TAG_ID = "Id";
    private static final String TAG_NAME = "Name";
    private static final String TAG_REVISION = "Revision";
    private static final String TAG_SIZE_X = "SizeX";
    private static final String TAG_SIZE_Y = "SizeY";
    private static final String TAG_SIZE_Z = "SizeZ";
    private static final String TAG_BLOCK_COUNT = "BlockCount";
    private static final String TAG_MATERIAL_COUNT = "MaterialCount";
    private static final String TAG_MATERIAL_TYPES = "MaterialTypes";
    private static final String TAG_ANCHOR_X = "AnchorX";
    private static final String TAG_ANCHOR_Y = "AnchorY";
    private static final String TAG_ANCHOR_Z = "AnchorZ";
    private static final String TAG_CHECKSUM = "Checksum";

    /**
     * Lowest revision the constructor accepts; used by the shorter constructors, by fromBlueprint,
     * and for tags with no revision when no revision is known.
     */
    public static final int UNKNOWN_REVISION = 0;

    /**
     * Validation runs in a fixed order and throws IllegalArgumentException on the first failure,
     * except a null anchor, which throws NullPointerException. A null or blank name is replaced by
     * "Captured Projection". The anchor must lie inside the xSize by ySize by zSize bounds as
     * judged by ProjectionBlueprintData.offsetInBounds, and it is stored as an immutable position.
     * A null checksum becomes an empty string.
     */
    public ProjectionBlueprintReference {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Blueprint reference id must not be blank");
        }
        name = normalizedName(name);
        if (revision < UNKNOWN_REVISION) {
            throw new IllegalArgumentException("Blueprint reference revision must not be negative");
        }
        if (xSize <= 0 || ySize <= 0 || zSize <= 0) {
            throw new IllegalArgumentException("Blueprint reference dimensions must be positive");
        }
        if (blockCount <= 0) {
            throw new IllegalArgumentException("Blueprint reference block count must be positive");
        }
        if (materialCount < 0 || materialTypes < 0) {
            throw new IllegalArgumentException("Blueprint reference material counts must not be negative");
        }
        Objects.requireNonNull(anchorOffset, "anchorOffset");
        if (!ProjectionBlueprintData.offsetInBounds(anchorOffset.getX(), anchorOffset.getY(), anchorOffset.getZ(), xSize, ySize, zSize)) {
            throw new IllegalArgumentException("Blueprint reference anchor must be inside the blueprint bounds");
        }
        anchorOffset = anchorOffset.immutable();
        checksum = checksum == null ? "" : checksum;
    }

    /**
     * Fills in UNKNOWN_REVISION and BlockPos.ZERO for the anchor; the full constructor still
     * checks the zero anchor against the bounds.
     */
    public ProjectionBlueprintReference(String id, String name, int xSize, int ySize, int zSize, int blockCount,
                                        long materialCount, int materialTypes, String checksum) {
        this(id, name, UNKNOWN_REVISION, xSize, ySize, zSize, blockCount, materialCount, materialTypes, BlockPos.ZERO, checksum);
    }

    public ProjectionBlueprintReference(String id, String name, int xSize, int ySize, int zSize, int blockCount,
                                        long materialCount, int materialTypes, BlockPos anchorOffset, String checksum) {
        this(id, name, UNKNOWN_REVISION, xSize, ySize, zSize, blockCount, materialCount, materialTypes, anchorOffset, checksum);
    }

    public ProjectionBlueprintReference(String id, String name, int revision, int xSize, int ySize, int zSize,
                                        int blockCount, long materialCount, int materialTypes, String checksum) {
        this(id, name, revision, xSize, ySize, zSize, blockCount, materialCount, materialTypes, BlockPos.ZERO, checksum);
    }

    /**
     * Revision is unknown at capture time. Material totals are the bill's total item count and
     * distinct material count; a blueprint with no blocks makes the constructor throw because
     * blockCount must be positive.
     */
    public static ProjectionBlueprintReference fromBlueprint(String id, String name, ProjectionBlueprintData blueprint) {
        Objects.requireNonNull(blueprint, "blueprint");
        ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(blueprint);
        return new ProjectionBlueprintReference(
                id,
                name,
                UNKNOWN_REVISION,
                blueprint.xSize(),
                blueprint.ySize(),
                blueprint.zSize(),
                blueprint.blockCount(),
                materialBill.totalItemCount(),
                materialBill.distinctMaterialCount(),
                blueprint.anchorOffset(),
                checksum(blueprint)
        );
    }

    /**
     * CustomData.update applies write to the stack's custom-data tag, replacing any reference
     * already stored there.
     */
    public static void store(ItemStack stack, ProjectionBlueprintReference reference) {
        Objects.requireNonNull(reference, "reference");
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> write(tag, reference));
    }

    public static void clear(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionBlueprintReference::clear);
    }

    /**
     * Reads from a copy of the tag, so inspecting a stack never changes it; a stack without custom
     * data reads as empty.
     */
    public static Optional<ProjectionBlueprintReference> read(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return read(tag);
    }

    /**
     * Always writes every field, so a later read sees the full record; an existing reference
     * compound under the same key is replaced, not merged.
     */
    public static void write(CompoundTag rootTag, ProjectionBlueprintReference reference) {
        Objects.requireNonNull(rootTag, "rootTag");
        Objects.requireNonNull(reference, "reference");
        CompoundTag referenceTag = new CompoundTag();
        referenceTag.putString(TAG_ID, reference.id());
        referenceTag.putString(TAG_NAME, reference.name());
        referenceTag.putInt(TAG_REVISION, reference.revision());
        referenceTag.putInt(TAG_SIZE_X, reference.xSize());
        referenceTag.putInt(TAG_SIZE_Y, reference.ySize());
        referenceTag.putInt(TAG_SIZE_Z, reference.zSize());
        referenceTag.putInt(TAG_BLOCK_COUNT, reference.blockCount());
        referenceTag.putLong(TAG_MATERIAL_COUNT, reference.materialCount());
        referenceTag.putInt(TAG_MATERIAL_TYPES, reference.materialTypes());
        referenceTag.putInt(TAG_ANCHOR_X, reference.anchorOffset().getX());
        referenceTag.putInt(TAG_ANCHOR_Y, reference.anchorOffset().getY());
        referenceTag.putInt(TAG_ANCHOR_Z, reference.anchorOffset().getZ());
        referenceTag.putString(TAG_CHECKSUM, reference.checksum());
        rootTag.put(TAG_BLUEPRINT_REFERENCE, referenceTag);
    }

    public static void clear(CompoundTag rootTag) {
        Objects.requireNonNull(rootTag, "rootTag");
        rootTag.remove(TAG_BLUEPRINT_REFERENCE);
    }

    /**
     * Empty when the reference compound is absent or readReference rejects its contents.
     */
    public static Optional<ProjectionBlueprintReference> read(CompoundTag rootTag) {
        Objects.requireNonNull(rootTag, "rootTag");
        return rootTag.getCompound(TAG_BLUEPRINT_REFERENCE).flatMap(ProjectionBlueprintReference::readReference);
    }

    /**
     * Rolling 31-based hash seeded from size and anchor. It is then folded with each block's
     * offset and state string, and with each block entity's offset, adapter id and data, in list
     * order, so the result depends on the order of blocks and block entities. The int is rendered
     * as unsigned hex without padding: 255 gives "ff" and -1 gives "ffffffff".
     */
    static String checksum(ProjectionBlueprintData blueprint) {
        Objects.requireNonNull(blueprint, "blueprint");
        int hash = Objects.hash(blueprint.xSize(), blueprint.ySize(), blueprint.zSize(), blueprint.anchorOffset());
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            hash = 31 * hash + Objects.hash(block.dx(), block.dy(), block.dz(), block.state().toString());
        }
        for (ProjectionBlockEntityData blockEntity : blueprint.blockEntities()) {
            hash = 31 * hash + Objects.hash(
                    blockEntity.dx(),
                    blockEntity.dy(),
                    blockEntity.dz(),
                    blockEntity.adapterId(),
                    new TreeMap<>(blockEntity.safeData())
            );
        }
        return Integer.toHexString(hash);
    }

    /**
     * A missing id, size or block count reads as blank or zero and is rejected up front. Other bad
     * values, such as a negative revision or an anchor outside the bounds, reach the constructor,
     * and its IllegalArgumentException is caught and turned into an empty Optional. A missing name
     * is read as blank and becomes "Captured Projection", and a missing anchor defaults to the
     * origin.
     */
    private static Optional<ProjectionBlueprintReference> readReference(CompoundTag referenceTag) {
        String id = referenceTag.getStringOr(TAG_ID, "");
        if (id.isBlank()) {
            return Optional.empty();
        }
        int xSize = referenceTag.getIntOr(TAG_SIZE_X, 0);
        int ySize = referenceTag.getIntOr(TAG_SIZE_Y, 0);
        int zSize = referenceTag.getIntOr(TAG_SIZE_Z, 0);
        int blockCount = referenceTag.getIntOr(TAG_BLOCK_COUNT, 0);
        if (xSize <= 0 || ySize <= 0 || zSize <= 0 || blockCount <= 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ProjectionBlueprintReference(
                    id,
                    referenceTag.getStringOr(TAG_NAME, ""),
                    referenceTag.getIntOr(TAG_REVISION, UNKNOWN_REVISION),
                    xSize,
                    ySize,
                    zSize,
                    blockCount,
                    referenceTag.getLongOr(TAG_MATERIAL_COUNT, 0L),
                    referenceTag.getIntOr(TAG_MATERIAL_TYPES, 0),
                    new BlockPos(
                            referenceTag.getIntOr(TAG_ANCHOR_X, 0),
                            referenceTag.getIntOr(TAG_ANCHOR_Y, 0),
                            referenceTag.getIntOr(TAG_ANCHOR_Z, 0)
                    ),
                    referenceTag.getStringOr(TAG_CHECKSUM, "")
            ));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Blank covers whitespace-only names too, so "  " is replaced, while any other text is kept
     * exactly as given, without trimming.
     */
    private static String normalizedName(String name) {
        return name == null || name.isBlank() ? "Captured Projection" : name;
    }
}
