/*
 * Records per-run verification receipts for one version-2 request in a directory and, once every
 * requested run has a receipt, combines them into a single evidence report. open ties the
 * directory to a request through execution.json, which holds the request digest and a start time;
 * reopening the directory reuses that start time. recordRun checks the run and its assertion
 * matrix, then either writes a new receipt or accepts a byte-identical existing one as a replay.
 * It may then pause for fault injection, and it always tries to publish the report. Every file is
 * written to a temporary sibling and then moved atomically.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

final class MckrPrecisionTimedVerificationEvidence {
    /**
     * Limit of 1,048,576 bytes (1 MiB) on the encoded report, checked after encoding and before
     * the report is written.
     */
    private static final int MAX_REPORT_BYTES = 1_048_576;
    /**
     * Every receipt and report is encoded with this one configuration, so the byte-for-byte replay
     * check in recordRun relies on it staying the same between runs.
     */
    private static final Gson GSON = new GsonBuilder()
        .serializeNulls()
        .disableHtmlEscaping()
        .create();
    private final MckrPrecisionTargetRequest request;
    private final Path receiptDirectory;
    private final Path reportPath;
    private final Supplier<String> now;
    /**
     * Read from an existing execution.json when there is one, so every instance opened on the same
     * directory reports the same start time.
     */
    private final String startedAt;
    private final FaultInjection faultInjection;

    private MckrPrecisionTimedVerificationEvidence(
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

    /**
     * Takes absolute, normalized forms of both paths and creates the receipt directory. It then
     * either validates the directory's execution.json against this request or creates that file
     * with the current clock value.
     */
    static MckrPrecisionTimedVerificationEvidence open(
        MckrPrecisionTargetRequest request,
        Path receiptDirectory,
        Path reportPath,
        Supplier<String> now,
        FaultInjection faultInjection
    ) {
        if (request.version() != 2) {
            throw new IllegalArgumentException("Timed evidence requires request v2");
        }
        Path receipts = receiptDirectory.toAbsolutePath().normalize();
        Path report = reportPath.toAbsolutePath().normalize();
        try {
            Files.createDirectories(receipts);
            Path startPath = receipts.resolve("execution.json");
            String startedAt;
            if (Files.exists(startPath)) {
                JsonObject existing = JsonParser.parseString(Files.readString(startPath)).getAsJsonObject();
                // The file must have exactly three fields, the expected format and this request's
                // digest; otherwise the directory is refused.
                if (existing.size() != 3
                    || !existing.get("format").getAsString().equals("mckr.precision-gametest-execution")
                    || !existing.get("requestDigest").getAsString().equals(request.requestDigest())) {
                    throw new IllegalStateException("Timed evidence directory belongs to another request");
                }
                // A stored start time is checked again, so a hand-edited non-canonical value is
                // rejected when the directory is reopened.
                startedAt = canonicalTime(existing.get("startedAt").getAsString());
            } else {
                startedAt = canonicalTime(now.get());
                JsonObject execution = new JsonObject();
                execution.addProperty("format", "mckr.precision-gametest-execution");
                execution.addProperty("requestDigest", request.requestDigest());
                execution.addProperty("startedAt", startedAt);
                writeAtomic(startPath, bytes(execution), false);
            }
            return new MckrPrecisionTimedVerificationEvidence(request, receipts, report, now, startedAt, faultInjection);
        } catch (IOException error) {
            throw new IllegalStateException("Unable to open timed Precision evidence receipts", error);
        }
    }

    /**
     * Synchronized, so the existence check, the write and the report publication for one instance
     * never interleave.
     */
    synchronized RecordResult recordRun(
        MckrPrecisionTargetRequest.Run run,
        boolean reloadCheckpointApplied,
        List<Assertion> assertions
    ) {
        requireRun(run);
        // Assertions are put into the request's assertionIds order, so the same matrix supplied in
        // any order encodes to the same receipt bytes.
        List<Assertion> ordered = validateAssertions(assertions);
        JsonObject receipt = runJson(run, reloadCheckpointApplied, ordered);
        byte[] proposed = bytes(receipt);
        Path path = receiptPath(run.runId());
        boolean replayed = false;
        try {
            // An existing receipt must match byte for byte; a match counts as a replay.
            if (Files.exists(path)) {
                if (!Arrays.equals(Files.readAllBytes(path), proposed)) {
                    throw new IllegalStateException("Timed run receipt conflicts for " + run.runId());
                }
                replayed = true;
            } else {
                writeAtomic(path, proposed, false);
            }
            // Only a freshly written receipt can trigger the fault pause; replays skip it.
            if (!replayed) {
                maybeInjectFault();
            }
            // Publication is attempted on replays too. Re-recording a run after an interruption
            // between the last receipt and the report therefore still publishes the report.
            return new RecordResult(replayed, publishIfComplete());
        } catch (IOException error) {
            throw new IllegalStateException("Unable to persist timed Precision run receipt", error);
        }
    }

    /**
     * With request ids [a, b], input [b, a] becomes [a, b]; [a, a] fails as a duplicate; [a, c]
     * passes the size check but fails as detached because b has no match.
     */
    private List<Assertion> validateAssertions(List<Assertion> assertions) {
        if (assertions == null || assertions.size() != request.assertionIds().size()) {
            throw new IllegalArgumentException("Timed run assertion matrix is incomplete");
        }
        Map<String, Assertion> byId = new HashMap<>();
        for (Assertion assertion : assertions) {
            if (byId.put(assertion.assertionId(), assertion) != null) {
                throw new IllegalArgumentException("Duplicate timed run assertion");
            }
        }
        List<Assertion> ordered = request.assertionIds().stream().map(byId::get).toList();
        if (ordered.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Timed run assertion matrix is detached");
        }
        return ordered;
    }

    private void requireRun(MckrPrecisionTargetRequest.Run run) {
        // Membership depends on the equals method of Run, so the caller must pass a run equal to
        // one in the request.
        if (!request.runs().contains(run)) {
            throw new IllegalArgumentException("Timed run is not requested");
        }
    }

    // Writes a marker and pauses once the configured number of run receipts is on disk.
    private void maybeInjectFault() throws IOException {
        if (faultInjection == null) {
            return;
        }
        long count;
        try (Stream<Path> entries = Files.list(receiptDirectory)) {
            // Counts the regular .json files in the receipt directory other than execution.json.
            // Temporary files end in a random UUID rather than .json, so they are not counted.
            count = entries
                .filter(entry -> Files.isRegularFile(entry))
                .filter(path -> path.getFileName().toString().endsWith(".json"))
                .filter(path -> !path.getFileName().toString().equals("execution.json"))
                .count();
        }
        // The check is an exact match. With pauseAfterReceipts 2, the pause happens only on the
        // write that brings the count to two.
        if (count != faultInjection.pauseAfterReceipts()) {
            return;
        }
        JsonObject marker = new JsonObject();
        marker.addProperty("format", "mckr.precision-gametest-fault-pause");
        marker.addProperty("requestDigest", request.requestDigest());
        marker.addProperty("durableReceiptCount", count);
        writeAtomic(faultInjection.markerPath().toAbsolutePath().normalize(), bytes(marker), false);
        // The pause runs while recordRun holds the instance lock, so other recordRun calls on this
        // instance wait until it returns.
        faultInjection.pause().run();
    }

    /**
     * Returns true at once if a report already exists, without reading it. Returns false at the
     * first requested run that has no receipt. Otherwise it re-reads and checks each receipt in
     * request order and writes the report.
     */
    private boolean publishIfComplete() throws IOException {
        if (Files.exists(reportPath)) {
            return true;
        }
        List<JsonObject> runs = new ArrayList<>();
        for (MckrPrecisionTargetRequest.Run expected : request.runs()) {
            Path path = receiptPath(expected.runId());
            if (!Files.exists(path)) {
                return false;
            }
            JsonObject receipt = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            validateReceipt(receipt, expected);
            runs.add(receipt);
        }
        JsonObject report = new JsonObject();
        report.addProperty("format", "mckr.precision-gametest-evidence");
        report.addProperty("version", 3);
        report.add("request", json("requestId", request.requestId(), "requestDigest", request.requestDigest()));
        report.add("plan", json("planId", request.plan().planId(), "planDigest", request.plan().planDigest()));
        report.add("fixture", json("fixtureId", request.fixture().fixtureId(), "revision", request.fixture().revision(),
            "fixtureDigest", request.fixture().fixtureDigest(), "structureDigest", request.fixture().structureDigest()));
        report.addProperty("targetDigest", request.target().targetDigest());
        report.addProperty("verifierDigest", request.verifier().implementationDigest());
        report.addProperty("driverDigest", request.driver().implementationDigest());
        report.addProperty("testId", request.testId());
        // The report fails if any run receipt has status failed; otherwise it passes.
        boolean failed = runs.stream().anyMatch(run -> run.get("status").getAsString().equals("failed"));
        report.addProperty("status", failed ? "failed" : "passed");
        report.addProperty("startedAt", startedAt);
        // completedAt comes from the clock at publication time, while startedAt comes from
        // execution.json.
        report.addProperty("completedAt", canonicalTime(now.get()));
        JsonArray runArray = new JsonArray();
        runs.forEach(runArray::add);
        report.add("runs", runArray);
        byte[] encoded = bytes(report);
        if (encoded.length > MAX_REPORT_BYTES) {
            throw new IllegalStateException("Timed evidence exceeds byte budget");
        }
        writeAtomic(reportPath, encoded, false);
        return true;
    }

    /**
     * Builds exactly six top-level fields, which matches the size check in validateReceipt. The
     * run fails if any one assertion did not pass.
     */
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
        receipt.addProperty(
            "status",
            assertions.stream().anyMatch(assertion -> !assertion.passed()) ? "failed" : "passed"
        );
        JsonArray values = new JsonArray();
        assertions.forEach(assertion -> {
            JsonObject value = new JsonObject();
            value.addProperty("assertionId", assertion.assertionId());
            value.addProperty("status", assertion.passed() ? "passed" : "failed");
            value.addProperty("message", assertion.message());
            // Deep-copied so that later changes to the caller's observation object cannot alter
            // the receipt.
            value.add("observation", assertion.observation().deepCopy());
            values.add(value);
        });
        receipt.add("assertions", values);
        return receipt;
    }

    /**
     * Checks only the field count and the run's identity fields. The assertions stored in the
     * receipt are not checked again.
     */
    private void validateReceipt(JsonObject receipt, MckrPrecisionTargetRequest.Run expected) {
        if (receipt.size() != 6
            || !receipt.get("runId").getAsString().equals(expected.runId())
            || !receipt.get("rotation").getAsString().equals(expected.rotation())
            || receipt.get("repetition").getAsInt() != expected.repetition()) {
            throw new IllegalStateException("Timed run receipt is detached");
        }
    }

    /**
     * Reads the arguments as alternating key and value strings. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private JsonObject json(String... fields) {
        JsonObject result = new JsonObject();
        for (int index = 0; index < fields.length; index += 2) {
            result.addProperty(fields[index], fields[index + 1]);
        }
        return result;
    }

    // Receipt files are named by the hex SHA-256 of the run id.
    private Path receiptPath(String runId) {
        // Removes the "sha256:" prefix, which leaves 64 hex characters, and adds ".json".
        return receiptDirectory.resolve(sha256(runId).substring("sha256:".length()) + ".json");
    }

    private static byte[] bytes(JsonObject value) {
        // Ends each file with a newline, so stored bytes equal the compact Gson output plus "\n".
        return (GSON.toJson(value) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes into a uniquely named temporary file beside the target so the move stays within one
     * directory. The finally block does nothing after a successful move and removes the temporary
     * file if the write or move fails.
     */
    private static void writeAtomic(Path target, byte[] bytes, boolean replace) throws IOException {
        Path parent = target.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Evidence path requires a parent");
        }
        Files.createDirectories(parent);
        Path temporary = parent.resolve(target.getFileName() + ".tmp-" + UUID.randomUUID());
        try {
            Files.write(temporary, bytes);
            try {
                if (replace) {
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (AtomicMoveNotSupportedException error) {
                // A file system that cannot move atomically is reported as an
                // IllegalStateException rather than falling back to a non-atomic move.
                throw new IllegalStateException("Evidence path does not support atomic publication", error);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Requires two things: the text must parse as an Instant, and it must have exactly three
     * fractional digits followed by Z. A value with six fractional digits parses but fails the
     * pattern, and so does one with no fraction.
     */
    private static String canonicalTime(String value) {
        try {
            Instant.parse(value);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Timed evidence clock is not canonical UTC", error);
        }
        if (!value.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")) {
            throw new IllegalArgumentException("Timed evidence clock requires millisecond UTC");
        }
        return value;
    }

    private static String sha256(String value) {
        try {
            return "sha256:" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))
            );
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    record RecordResult(boolean replayed, boolean reportPublished) {}

    /**
     * pauseAfterReceipts must be between 1 and 7 inclusive, and both the marker path and the pause
     * action must be present.
     */
    record FaultInjection(int pauseAfterReceipts, Path markerPath, Runnable pause) {
        FaultInjection {
            if (pauseAfterReceipts < 1
                || pauseAfterReceipts > 7
                || markerPath == null
                || pause == null) {
                throw new IllegalArgumentException("Invalid timed Precision evidence fault injection");
            }
        }
    }

    record Assertion(
        String assertionId,
        boolean passed,
        String message,
        JsonObject observation
    ) {
        /**
         * message must be 1 to 512 characters long, and assertionId and observation are required.
         * passed alone sets the assertion's status and counts toward the run's status.
         */
        Assertion {
            if (assertionId == null
                || message == null
                || message.isEmpty()
                || message.length() > 512
                || observation == null) {
                throw new IllegalArgumentException("Invalid timed Precision assertion evidence");
            }
        }
    }
}
