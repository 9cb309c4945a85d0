/*
 * Holds a 32-byte digest as four longs read in big-endian order, so two fingerprints compare by
 * value through record equality.
 */
package com.weldatra.engineering.projection;

import java.nio.ByteBuffer;

public record ProjectionReviewFingerprint(long first, long second, long third, long fourth) {
    public static final int BYTE_SIZE = 32;

    static ProjectionReviewFingerprint fromDigest(byte[] digest) {
        // Rejects null and any other length; exactly 32 bytes fill the four 8-byte getLong reads.
        if (digest == null || digest.length != BYTE_SIZE) {
            throw new IllegalArgumentException("Projection review fingerprint digest must contain 32 bytes");
        }

        ByteBuffer buffer = ByteBuffer.wrap(digest);
        return new ProjectionReviewFingerprint(
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong(),
                buffer.getLong()
        );
    }
}
