/*
 * Holds the identity of one reviewed Draft: owner kind, preview generation, Draft id and revision,
 * base fingerprint, and three SHA-256 fingerprints. The fingerprints cover the placement
 * transform, the verified plan, and the review summary. reviewed builds every field from a Draft,
 * a plan and a review. ProjectionDraftReviewedPlanCache compares these fields, recomputing the
 * placement fingerprint, to decide whether a cached review still applies. Every fingerprint is
 * written through FingerprintWriter as fixed-width big-endian longs, length-prefixed UTF-8 strings
 * and single-byte booleans.
 */
package com.weldatra.engineering.projection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/** Stable identity of the exact material state that a user reviewed. */
public record ProjectionDraftReviewIdentity(
        ProjectionDraftStore.OwnerKind ownerKind,
        long previewGeneration,
        UUID draftId,
        long draftRevision,
        String baseFingerprint,
        ProjectionReviewFingerprint placementTransformFingerprint,
        ProjectionReviewFingerprint effectivePlanFingerprint,
        ProjectionReviewFingerprint summaryFingerprint
) {
    public ProjectionDraftReviewIdentity {
        Objects.requireNonNull(ownerKind, "ownerKind");
        Objects.requireNonNull(draftId, "draftId");
        baseFingerprint = Objects.requireNonNull(baseFingerprint, "baseFingerprint");
        Objects.requireNonNull(placementTransformFingerprint, "placementTransformFingerprint");
        Objects.requireNonNull(effectivePlanFingerprint, "effectivePlanFingerprint");
        Objects.requireNonNull(summaryFingerprint, "summaryFingerprint");
        // Negative generations or revisions are rejected here, so identities compared later are
        // always in range.
        if (previewGeneration < 0L || draftRevision < 0L) {
            throw new IllegalArgumentException("Projection Draft Review revisions must be non-negative");
        }
        // The base fingerprint must be non-blank and at most 128 characters.
        if (baseFingerprint.isBlank() || baseFingerprint.length() > 128) {
            throw new IllegalArgumentException("Projection Draft Review base fingerprint is invalid");
        }
    }

    public static ProjectionDraftReviewIdentity reviewed(
            ProjectionDraftStore.OwnerKind ownerKind,
            long previewGeneration,
            UUID draftId,
            ProjectionDraft draft,
            BlockPos anchorWorldPos,
            ProjectionTransform transform,
            ProjectionBuildPlan plan,
            ProjectionPreviewReview review
    ) {
        Objects.requireNonNull(draft, "draft");
        return new ProjectionDraftReviewIdentity(
                ownerKind,
                previewGeneration,
                draftId,
                draft.revision(),
                draft.baseIdentity().fingerprint(),
                placementTransformFingerprint(anchorWorldPos, transform),
                planFingerprint(plan),
                summaryFingerprint(review)
        );
    }

    /**
     * Fingerprints the anchor and transform. Actor and reach context are not part of this
     * fingerprint.
     */
    public static ProjectionReviewFingerprint placementTransformFingerprint(
            BlockPos anchorWorldPos,
            ProjectionTransform transform
    ) {
        // The write order is anchor, rotation id, mirrorX, mirrorZ, then offset. Changing this
        // order changes every fingerprint and stops cached entries from matching.
        FingerprintWriter writer = new FingerprintWriter();
        writer.putBlockPos(Objects.requireNonNull(anchorWorldPos, "anchorWorldPos"));
        ProjectionTransform value = Objects.requireNonNull(transform, "transform");
        writer.putString(value.rotation().id());
        writer.putBoolean(value.mirrorX());
        writer.putBoolean(value.mirrorZ());
        writer.putBlockPos(value.offset());
        return writer.finish();
    }

    private static ProjectionReviewFingerprint planFingerprint(ProjectionBuildPlan plan) {
        ArrayList<ProjectionPlanVerifier.Result> results = new ArrayList<>(
                Objects.requireNonNull(plan, "plan").results()
        );
        // Sorting by target Y, X, Z and then origin ordinal makes the fingerprint independent of
        // the plan's result order. Results that tie on position and origin keep their list order,
        // because List.sort is stable.
        results.sort(Comparator
                .comparingInt((ProjectionPlanVerifier.Result result) -> result.task().targetPos().getY())
                .thenComparingInt(result -> result.task().targetPos().getX())
                .thenComparingInt(result -> result.task().targetPos().getZ())
                .thenComparingInt(result -> result.task().origin().ordinal()));

        FingerprintWriter writer = new FingerprintWriter();
        // The count is written first, so plans whose entries happen to form the same byte sequence
        // still produce different hashes.
        writer.putLong(results.size());
        for (ProjectionPlanVerifier.Result result : results) {
            ProjectionTask task = result.task();
            writer.putBlockPos(task.targetPos());
            writer.putString(BuiltInRegistries.ITEM.getKey(task.requiredStack().getItem()).toString());
            // A null placement state is written as -1, which keeps it distinct from any
            // block-state id, since those ids are non-negative.
            writer.putLong(task.placementState() == null ? -1L : Block.getId(task.placementState()));
            writer.putLong(task.origin().ordinal());
            // Enum ordinals are hashed, so reordering ProjectionTaskOrigin or
            // ProjectionVerificationStatus changes every plan fingerprint.
            writer.putLong(result.status().ordinal());
            writer.putString(result.protectionReasonId());
        }
        return writer.finish();
    }

    private static ProjectionReviewFingerprint summaryFingerprint(ProjectionPreviewReview review) {
        ProjectionPreviewReview value = Objects.requireNonNull(review, "review");
        FingerprintWriter writer = new FingerprintWriter();
        writer.putLong(value.totalTasks());
        writer.putLong(value.queueableTasks());
        writer.putLong(value.materialRequiredCount());
        writer.putLong(value.materialMissingCount());
        // Each nested fingerprint is folded in as its four longs, in order.
        putFingerprint(writer, value.materialFingerprint());
        putFingerprint(writer, value.statusFingerprint());
        return writer.finish();
    }

    private static void putFingerprint(FingerprintWriter writer, ProjectionReviewFingerprint fingerprint) {
        writer.putLong(fingerprint.first());
        writer.putLong(fingerprint.second());
        writer.putLong(fingerprint.third());
        writer.putLong(fingerprint.fourth());
    }

    private static final class FingerprintWriter {
        private final MessageDigest digest;
        /**
         * This buffer is reused on every putLong call, so a writer must not be shared between
         * threads.
         */
        private final byte[] numeric = new byte[Long.BYTES];

        private FingerprintWriter() {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is required for Projection Draft Review", exception);
            }
        }

        private void putBlockPos(BlockPos pos) {
            putLong(pos.getX());
            putLong(pos.getY());
            putLong(pos.getZ());
        }

        private void putBoolean(boolean value) {
            digest.update((byte) (value ? 1 : 0));
        }

        private void putLong(long value) {
            for (int index = 0; index < Long.BYTES; index++) {
                // Writes the most significant byte first. For example, putLong(1) feeds seven zero
                // bytes and then 0x01.
                numeric[index] = (byte) (value >>> (Long.SIZE - Byte.SIZE * (index + 1)));
            }
            digest.update(numeric);
        }

        private void putString(String value) {
            byte[] bytes = Objects.requireNonNull(value, "value").getBytes(StandardCharsets.UTF_8);
            // The length prefix keeps string boundaries apart: writing "ab" then "c" hashes
            // differently from "a" then "bc".
            putLong(bytes.length);
            digest.update(bytes);
        }

        private ProjectionReviewFingerprint finish() {
            // MessageDigest.digest resets the digest, so each writer is meant to be finished once.
            return ProjectionReviewFingerprint.fromDigest(digest.digest());
        }
    }
}
