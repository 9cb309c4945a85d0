/*
 * Collects GameTest results for one target request as per-run JSON receipt files and, once a
 * receipt exists for every requested run, combines them into a single evidence report. open binds
 * the receipt directory to the request digest through an execution.json file holding the start
 * instant, and must come before any recordRun call. Each recordRun validates the run and its
 * assertions, writes a new receipt or byte-compares it against an existing one, may pause through
 * FaultInjection, and then tries to publish. Every file goes through writeAtomic, and receipts are
 * serialized deterministically so a replay compares equal byte for byte.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

/// GameTest evidence collector. A request-bound execution directory persists
/// one canonical receipt for every matrix run; only the complete receipt set
/// can atomically produce the proof.
final class MckrPrecisionVerificationEvidence {
    /**
     * Upper bound of 1,048,576 bytes on the encoded report, trailing newline included, checked
     * before the report is written.
     */
    private static final int MAX_REPORT_BYTES = 1024 * 1024;
    private static final Gson GSON = new Gson();

    private final MckrPrecisionTargetRequest request;
    private final Path receiptDirectory;
    private final Path reportPath;
    /**
     * Clock source read once when a new execution file is created and again when the report is
     * assembled; each value must pass canonicalTime.
     */
    private final Supplier<String> now;
    /**
     * Start instant read from or written to execution.json, so every instance opened on the same
     * directory reports the same startedAt.
     */
    private final String startedAt;
    /**
     * Null when opened through the four-argument open, which turns maybeInjectFault into a no-op.
     */
    private final FaultInjection faultInjection;

    /**
     * Message length is measured in UTF-16 chars, so at most 512 of them; an empty message is
     * accepted.
     */
    record Assertion(String assertionId, boolean passed, String message) {
        Assertion {
            if (assertionId == null
                    || message == null
                    || message.length() > 512) {
                throw new IllegalArgumentException("Invalid Precision GameTest assertion evidence");
            }
        }
    }

    /**
     * replayed is true when an identical receipt was already on disk; reportPublished is true when
     * the report file exists after the call, whether it was written now or earlier.
     */
    record RecordResult(boolean replayed, boolean reportPublished) {}

    /// Once the number of durable receipts reaches pauseAfterReceipts, writes a
    /// marker and invokes a caller-owned pause. The marker is never read back
    /// when publishing a report.
    record FaultInjection(int pauseAfterReceipts, Path markerPath, Runnable pause) {
        FaultInjection {
            // The upper bound of 7 limits the pause to a receipt count of one through seven.
            if (pauseAfterReceipts < 1
                    || pauseAfterReceipts > 7
                    || markerPath == null
                    || pause == null) {
                throw new IllegalArgumentException("Invalid Precision evidence fault injection");
            }
        }
    }

    private MckrPrecisionVerificationEvidence(
            MckrPrecisionTargetRequest request,
            Path receiptDirectory,
            Path reportPath,
            Supplier<String> now,
            String startedAt,
            FaultInjection faultInjection
    ) {
        this.request = request;
        this.receiptDirectory = receiptDirectory;
        this.reportPath = reportPath;
        this.now = now;
        this.startedAt = startedAt;
        this.faultInjection = faultInjection;
    }

    static MckrPrecisionVerificationEvidence open(
            MckrPrecisionTargetRequest request,
            Path receiptDirectory,
            Path reportPath,
            Supplier<String> now
    ) {
        // Delegates with a null fault injection, so recordRun never pauses.
        return open(request, receiptDirectory, reportPath, now, null);
    }

    /// Opens a caller-owned execution directory. Reusing a directory requires
    /// the same request digest and reuses its immutable UTC start instant, so
    /// replayed receipts produce a byte-identical proof.
    static MckrPrecisionVerificationEvidence open(
            MckrPrecisionTargetRequest request,
            Path receiptDirectory,
            Path reportPath,
            Supplier<String> now,
            FaultInjection faultInjection
    ) {
        // Both paths are made absolute and normalized once, so later resolve calls and the report
        // existence check use the same form.
        Path normalizedReceipts = receiptDirectory.toAbsolutePath().normalize();
        Path normalizedReport = reportPath.toAbsolutePath().normalize();
        try {
            Files.createDirectories(normalizedReceipts);
            // execution.json shares the receipt directory, which is why maybeInjectFault excludes
            // it by name when counting receipts.
            Path startPath = normalizedReceipts.resolve("execution.json");
            String startedAt;
            if (Files.exists(startPath)) {
                JsonObject existing = JsonParser.parseString(Files.readString(startPath)).getAsJsonObject();
                // The stored file must have exactly three properties, the expected format and this
                // request's digest; a directory created for a different request is rejected
                // instead of mixed.
                if (existing.size() != 3
                        || !existing.get("format").getAsString().equals("mckr.precision-gametest-execution")
                        || !existing.get("requestDigest").getAsString().equals(request.requestDigest())) {
                    throw new IllegalStateException("Precision GameTest execution directory belongs to another request");
                }
                // The stored instant is re-checked rather than trusted, and the clock is not
                // consulted when the file already exists.
                startedAt = canonicalTime(existing.get("startedAt").getAsString());
            } else {
                startedAt = canonicalTime(now.get());
                JsonObject execution = new JsonObject();
                execution.addProperty("format", "mckr.precision-gametest-execution");
                execution.addProperty("requestDigest", request.requestDigest());
                execution.addProperty("startedAt", startedAt);
                // The start instant is made durable before any receipt is accepted, so a restarted
                // process reuses it.
                writeAtomic(startPath, bytes(execution), false);
            }
            return new MckrPrecisionVerificationEvidence(
                    request,
                    normalizedReceipts,
                    normalizedReport,
                    now,
                    startedAt,
                    faultInjection
            );
        } catch (IOException error) {
            throw new IllegalStateException("Unable to open Precision GameTest evidence receipts", error);
        }
    }

    /// Persists one deterministic run receipt; replaying the identical receipt is
    /// idempotent. Conflicting content or unrequested run identities fail closed.
    synchronized RecordResult recordRun(
            MckrPrecisionTargetRequest.Run run,
            boolean reloadCheckpointApplied,
            List<Assertion> assertions
    ) {
        // Rejects a run that is not among the request's runs before any bytes are built or
        // written.
        requireRun(run);
        // Returns the assertions reordered to the request's assertion-id order, so the receipt
        // bytes do not depend on the caller's list order.
        List<Assertion> canonicalAssertions = validateAssertions(assertions);
        JsonObject receipt = runJson(run, reloadCheckpointApplied, canonicalAssertions);
        // These bytes serve both as the file content for a new receipt and as the comparison value
        // for a replay.
        byte[] proposed = bytes(receipt);
        // The file name comes from a hash of the run id, so the id's characters never form part of
        // the path.
        Path path = receiptPath(run.runId());
        boolean replayed = false;
        try {
            if (Files.exists(path)) {
                byte[] existing = Files.readAllBytes(path);
                // Any difference, such as a flipped assertion status or reloadCheckpointApplied
                // flag, is a conflict and leaves the existing receipt untouched.
                if (!java.util.Arrays.equals(existing, proposed)) {
                    throw new IllegalStateException("Precision GameTest run receipt conflicts for " + run.runId());
                }
                replayed = true;
            } else {
                writeAtomic(path, proposed, false);
            }
            // The pause check runs only after a fresh receipt has been written, never for a
            // replay.
            if (!replayed) {
                maybeInjectFault();
            }
            // Runs on every call, including replays, so replaying a receipt after an interrupted
            // publish still produces the report.
            boolean published = publishIfComplete();
            return new RecordResult(replayed, published);
        } catch (IOException error) {
            throw new IllegalStateException("Unable to persist Precision GameTest run receipt", error);
        }
    }


    /// Pauses only after a valid fresh receipt is already durable. Replays never
    /// reach this check.
    private void maybeInjectFault() throws IOException {
        // Without a configured fault injection, recordRun proceeds straight to publishing.
        if (faultInjection == null) {
            return;
        }
        long receiptCount;
        try (Stream<Path> entries = Files.list(receiptDirectory)) {
            // Counts only regular files ending in .json other than execution.json; temporary files
            // end in .tmp- plus a UUID and are not counted.
            receiptCount = entries
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .filter(path -> !path.getFileName().toString().equals("execution.json"))
                    .count();
        }
        // Pauses only when the count equals the threshold exactly; for example, with threshold 3,
        // the call that writes the third receipt pauses and the fourth does not.
        if (receiptCount != faultInjection.pauseAfterReceipts()) {
            return;
        }
        JsonObject marker = new JsonObject();
        marker.addProperty("format", "mckr.precision-gametest-fault-pause");
        marker.addProperty("requestDigest", request.requestDigest());
        marker.addProperty("durableReceiptCount", receiptCount);
        // The marker is written before the pause runs, so it is already on disk while the pause is
        // in progress.
        writeAtomic(faultInjection.markerPath().toAbsolutePath().normalize(), bytes(marker), false);
        // The pause runs synchronously while the instance lock is held and before
        // publishIfComplete, so receipts written so far stay durable while the report is not yet
        // written.
        faultInjection.pause().run();
    }

    private List<Assertion> validateAssertions(List<Assertion> assertions) {
        // The count check together with the duplicate and missing checks below means the list must
        // contain every requested id exactly once.
        if (assertions == null || assertions.size() != request.assertionIds().size()) {
            throw new IllegalArgumentException("Precision GameTest run assertion matrix is incomplete");
        }
        Map<String, Assertion> byId = new HashMap<>();
        for (Assertion assertion : assertions) {
            // Map.put returns the previous value, so a non-null result means the id appeared
            // twice.
            if (byId.put(assertion.assertionId(), assertion) != null) {
                throw new IllegalArgumentException("Duplicate Precision GameTest assertion result");
            }
        }
        // For request ids [a, b], input [b, a] becomes [a, b]; input [a, c] passes the size and
        // duplicate checks, but b maps to null.
        List<Assertion> ordered = request.assertionIds().stream()
                .map(byId::get)
                .toList();
        // A null entry means an expected id was absent, which given the equal size means an
        // unrequested id was supplied.
        if (ordered.stream().anyMatch(java.util.Objects::isNull)) {
            throw new IllegalArgumentException("Precision GameTest run assertion matrix is detached");
        }
        return ordered;
    }

    private void requireRun(MckrPrecisionTargetRequest.Run run) {
        // Matching uses the Run type's equals, so the run must match a requested run as a whole,
        // not just by runId.
        boolean present = request.runs().stream().anyMatch(expected -> expected.equals(run));
        if (!present) {
            throw new IllegalArgumentException("Precision GameTest run is not requested");
        }
    }

    private boolean publishIfComplete() throws IOException {
        // An existing report short-circuits publishing, so it is written at most once per report
        // path and is not rebuilt on later calls.
        if (Files.exists(reportPath)) {
            return true;
        }
        List<JsonObject> runs = new ArrayList<>();
        // Receipts are collected in request order, which fixes their order in the report's runs
        // array.
        for (MckrPrecisionTargetRequest.Run expected : request.runs()) {
            Path path = receiptPath(expected.runId());
            // A single missing receipt ends the attempt with no report and no error.
            if (!Files.exists(path)) {
                return false;
            }
            JsonObject receipt = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // Each receipt file is re-read and checked against its expected run before being
            // embedded in the report.
            validateReceiptBinding(receipt, expected);
            runs.add(receipt);
        }

        JsonObject report = new JsonObject();
        report.addProperty("format", "mckr.precision-gametest-evidence");
        report.addProperty("version", 2);
        JsonObject requestBinding = new JsonObject();
        requestBinding.addProperty("requestId", request.requestId());
        requestBinding.addProperty("requestDigest", request.requestDigest());
        report.add("request", requestBinding);
        JsonObject planBinding = new JsonObject();
        planBinding.addProperty("planId", request.plan().planId());
        planBinding.addProperty("planDigest", request.plan().planDigest());
        report.add("plan", planBinding);
        report.add("fixture", fixtureBinding());
        report.addProperty("targetDigest", request.target().targetDigest());
        report.addProperty("verifierDigest", request.verifier().implementationDigest());
        report.addProperty("driverDigest", request.driver().implementationDigest());
        report.addProperty("testId", request.testId());
        // The report fails if any run receipt has status failed, and passes otherwise.
        boolean failed = runs.stream().anyMatch(run -> run.get("status").getAsString().equals("failed"));
        report.addProperty("status", failed ? "failed" : "passed");
        report.addProperty("startedAt", startedAt);
        // The completion instant comes from the clock at the moment the set first becomes
        // complete.
        report.addProperty("completedAt", canonicalTime(now.get()));
        JsonArray runArray = new JsonArray();
        runs.forEach(runArray::add);
        report.add("runs", runArray);

        byte[] encoded = bytes(report);
        // The size is checked before writing, so an oversized report is never placed at
        // reportPath.
        if (encoded.length > MAX_REPORT_BYTES) {
            throw new IllegalStateException("Precision GameTest evidence exceeds its byte budget");
        }
        // Written after every receipt has been checked, so the report exists only when the full
        // set of receipts does.
        writeAtomic(reportPath, encoded, false);
        return true;
    }

    private JsonObject fixtureBinding() {
        JsonObject fixture = new JsonObject();
        fixture.addProperty("fixtureId", request.fixture().fixtureId());
        fixture.addProperty("revision", request.fixture().revision());
        fixture.addProperty("fixtureDigest", request.fixture().fixtureDigest());
        fixture.addProperty("structureDigest", request.fixture().structureDigest());
        return fixture;
    }

    private JsonObject runJson(
            MckrPrecisionTargetRequest.Run run,
            boolean reloadCheckpointApplied,
            List<Assertion> assertions
    ) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("runId", run.runId());
        receipt.addProperty("rotation", run.rotation());
        receipt.addProperty("repetition", run.repetition());
        receipt.addProperty("reloadCheckpointApplied", reloadCheckpointApplied);
        // A run fails if any one of its assertions failed; with no assertions it passes.
        boolean failed = assertions.stream().anyMatch(result -> !result.passed());
        receipt.addProperty("status", failed ? "failed" : "passed");
        JsonArray assertionArray = new JsonArray();
        for (Assertion assertion : assertions) {
            JsonObject value = new JsonObject();
            value.addProperty("assertionId", assertion.assertionId());
            value.addProperty("status", assertion.passed() ? "passed" : "failed");
            value.addProperty("message", assertion.message());
            assertionArray.add(value);
        }
        receipt.add("assertions", assertionArray);
        return receipt;
    }

    private void validateReceiptBinding(JsonObject receipt, MckrPrecisionTargetRequest.Run expected) {
        // Six matches the six properties runJson writes, so a receipt with extra or missing fields
        // is rejected.
        if (receipt.size() != 6
                || !receipt.get("runId").getAsString().equals(expected.runId())
                || !receipt.get("rotation").getAsString().equals(expected.rotation())
                || receipt.get("repetition").getAsInt() != expected.repetition()) {
            throw new IllegalStateException("Precision GameTest run receipt is detached");
        }
    }

    private Path receiptPath(String runId) {
        // The sha256 helper prefixes its hex with sha256:, which is stripped here, leaving a
        // 64-character hex name followed by .json.
        return receiptDirectory.resolve(sha256(runId).substring("sha256:".length()) + ".json");
    }

    private static byte[] bytes(JsonObject value) {
        // Gson writes JsonObject properties in insertion order without pretty printing, so equal
        // content always encodes to equal bytes; a single newline is appended.
        return (GSON.toJson(value) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void writeAtomic(Path target, byte[] bytes, boolean replace) throws IOException {
        Path parent = target.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Evidence path requires a parent");
        }
        Files.createDirectories(parent);
        // The temporary file sits in the target's own directory and gets a random suffix, so the
        // move stays within one directory and concurrent writers never share a temporary name.
        Path temporary = parent.resolve(target.getFileName() + ".tmp-" + UUID.randomUUID());
        try {
            Files.write(temporary, bytes);
            try {
                if (replace) {
                    Files.move(
                            temporary,
                            target,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING
                    );
                } else {
                    // Without REPLACE_EXISTING the move does not ask to overwrite, and readers see
                    // either no target or the complete bytes.
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (AtomicMoveNotSupportedException error) {
                throw new IllegalStateException("Evidence path does not support atomic publication", error);
            }
        } finally {
            // After a successful move the temporary file is already gone; after a failure this
            // removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }

    private static String canonicalTime(String value) {
        try {
            // Checks that the value is a valid ISO-8601 instant; the regex below then narrows the
            // accepted layout.
            Instant.parse(value);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Precision evidence clock is not canonical UTC", error);
        }
        // Requires a four-digit year, a Z suffix and exactly three fractional digits, so instants
        // with no fraction or with six fractional digits pass Instant.parse yet are rejected.
        if (!value.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")) {
            throw new IllegalArgumentException("Precision evidence clock requires millisecond UTC");
        }
        return value;
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Returns lowercase hex with a sha256: prefix; receiptPath strips that prefix when
            // building file names.
            return "sha256:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
