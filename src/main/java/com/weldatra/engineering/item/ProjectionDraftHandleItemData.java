/*
 * Persists draft ownership and draft handles in an item stack's custom data component under fixed
 * keys: one owner token and six handle fields. Reads work on a copy of the custom data tag and
 * treat missing or malformed values as absent, while writes go through CustomData.update. The
 * owner token and the handle are cleared independently, so a handle can be dropped while the item
 * keeps its owner.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftStore;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class ProjectionDraftHandleItemData {
    private static final String TAG_OWNER_TOKEN = "EtgProjectionDraftOwnerToken";
    private static final String TAG_DRAFT_ID = "EtgProjectionDraftId";
    private static final String TAG_DRAFT_REVISION = "EtgProjectionDraftRevision";
    private static final String TAG_BASE_TYPE = "EtgProjectionDraftBaseType";
    private static final String TAG_BASE_SOURCE_ID = "EtgProjectionDraftBaseSourceId";
    private static final String TAG_BASE_REVISION = "EtgProjectionDraftBaseRevision";
    private static final String TAG_BASE_FINGERPRINT = "EtgProjectionDraftBaseFingerprint";

    private ProjectionDraftHandleItemData() {
    }

    /**
     * A token that is missing, blank or not a valid UUID string is replaced by a new random UUID
     * stored as text. After this call, ownerToken returns the same value this method returned.
     */
    static UUID ensureOwnerToken(ItemStack stack) {
        UUID token = readUuid(customTag(stack), TAG_OWNER_TOKEN);
        if (token != null) {
            return token;
        }
        UUID created = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putString(TAG_OWNER_TOKEN, created.toString()));
        return created;
    }

    static UUID ownerToken(ItemStack stack) {
        return readUuid(customTag(stack), TAG_OWNER_TOKEN);
    }

    /**
     * Writes all six handle fields in one update and leaves the owner token untouched. The base
     * identity is flattened into type name, source id, source revision and fingerprint.
     */
    static void writeHandle(ItemStack stack, ProjectionDraftStore.DraftHandle handle) {
        Objects.requireNonNull(handle, "handle");
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(TAG_DRAFT_ID, handle.draftId().toString());
            tag.putLong(TAG_DRAFT_REVISION, handle.revision());
            tag.putString(TAG_BASE_TYPE, handle.baseIdentity().type().serializedName());
            tag.putString(TAG_BASE_SOURCE_ID, handle.baseIdentity().sourceId());
            tag.putLong(TAG_BASE_REVISION, handle.baseIdentity().sourceRevision());
            tag.putString(TAG_BASE_FINGERPRINT, handle.baseIdentity().fingerprint());
        });
    }

    /**
     * A handle needs a parseable draft id, a base type name that bySerializedName recognises, and
     * a fingerprint key. Missing revisions fall back to -1. If the identity or handle constructor
     * rejects the values with IllegalArgumentException, the handle reads as absent instead of
     * throwing.
     */
    static Optional<ProjectionDraftStore.DraftHandle> readHandle(ItemStack stack) {
        CompoundTag tag = customTag(stack);
        UUID draftId = readUuid(tag, TAG_DRAFT_ID);
        ProjectionDraft.BaseType type = ProjectionDraft.BaseType
                .bySerializedName(tag.getStringOr(TAG_BASE_TYPE, "")).orElse(null);
        if (draftId == null || type == null || !tag.contains(TAG_BASE_FINGERPRINT)) {
            return Optional.empty();
        }
        try {
            ProjectionDraft.BaseIdentity identity = new ProjectionDraft.BaseIdentity(
                    type,
                    tag.getStringOr(TAG_BASE_SOURCE_ID, ""),
                    tag.getLongOr(TAG_BASE_REVISION, -1L),
                    tag.getStringOr(TAG_BASE_FINGERPRINT, ""));
            return Optional.of(new ProjectionDraftStore.DraftHandle(
                    draftId, tag.getLongOr(TAG_DRAFT_REVISION, -1L), identity));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Removes both the token and the handle, unlike clearHandle, which keeps the token.
     */
    static void clear(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(TAG_OWNER_TOKEN);
            clearHandleTags(tag);
        });
    }

    static void clearHandle(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ProjectionDraftHandleItemData::clearHandleTags);
    }

    private static void clearHandleTags(CompoundTag tag) {
        tag.remove(TAG_DRAFT_ID);
        tag.remove(TAG_DRAFT_REVISION);
        tag.remove(TAG_BASE_TYPE);
        tag.remove(TAG_BASE_SOURCE_ID);
        tag.remove(TAG_BASE_REVISION);
        tag.remove(TAG_BASE_FINGERPRINT);
    }

    private static CompoundTag customTag(ItemStack stack) {
        // copyTag returns a copy, so reading never mutates the stack's component, and a stack
        // without custom data reads as an empty tag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Returns null instead of throwing for a missing, blank or malformed value, so callers need
     * only a null check.
     */
    private static UUID readUuid(CompoundTag tag, String key) {
        String value = tag.getStringOr(key, "");
        if (value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
