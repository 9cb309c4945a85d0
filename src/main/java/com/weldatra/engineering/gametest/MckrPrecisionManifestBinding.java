/*
 * Checks that three files on disk hash to the SHA-256 digests recorded in a loaded Precision
 * request. verify hands each path, its expected digest and a label to bind, which checks the
 * file's size, reads it, hashes it and throws on a mismatch. The checks run in the order target,
 * verifier, driver, and the first failure stops the rest.
 */
package com.weldatra.engineering.gametest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Binds the files a Precision run executes with to its request: the SHA-256 of the target
 * manifest, the verifier manifest and the driver source must equal the request's target,
 * verifier and driver digests, or nothing is registered.
 */
final class MckrPrecisionManifestBinding {
    /**
     * Per-file cap of 4 MiB, checked through Files.size before reading so that an oversized file
     * is never loaded into memory.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private MckrPrecisionManifestBinding() {}

    static void verify(Path targetManifest, Path verifierManifest, Path driverSource,
            MckrPrecisionTargetRequest request) {
        bind(targetManifest, request.target().targetDigest(), "target manifest");
        bind(verifierManifest, request.verifier().implementationDigest(), "verifier manifest");
        bind(driverSource, request.driver().implementationDigest(), "driver source");
    }

    private static void bind(Path path, String expectedDigest, String label) {
        byte[] bytes;
        try {
            long size = Files.size(path);
            // Zero-byte files are rejected here as well as files over the cap.
            if (size < 1L || size > MAX_BYTES) {
                throw MckrFunctionalBuildingJson.invalid("Precision " + label + " exceeds its byte limit");
            }
            bytes = Files.readAllBytes(path);
        } catch (IOException error) {
            throw new IllegalArgumentException("Precision " + label + " could not be read", error);
        }
        try {
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(bytes);
            // Drops the first seven characters (the length of the sha256: prefix) and parses the
            // rest as hex, which should give the 32 bytes that SHA-256 produces.
            byte[] expected = HexFormat.of().parseHex(expectedDigest.substring("sha256:".length()));
            // isEqual also returns false when the two arrays differ in length, so a digest of the
            // wrong length fails as a mismatch.
            if (!MessageDigest.isEqual(expected, actual)) {
                throw MckrFunctionalBuildingJson.invalid("Precision " + label + " is detached from the request");
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
