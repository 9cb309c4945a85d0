/*
 * Records per-run verification receipts in a receipt directory and, once every run in the request
 * has a receipt on disk, publishes one aggregate evidence report. open binds the directory to a
 * request by creating execution.json, or by checking an existing one field by field and reusing
 * its stored start time. recordRun writes one receipt per run id and accepts a byte-identical
 * rewrite as a replay. It then counts the receipt files on disk and calls publishReport when that
 * count reaches the request's run count. New files are published through a temporary file and an
 * atomic move, and an existing receipt, report or fault marker must match the freshly computed
 * bytes exactly, so reruns settle on the same files or fail. An optional FaultInjection writes a
 * marker and runs a pause hook after a chosen number of newly written receipts.
 */
package com.weldatra.engineering.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

final class MckrFunctionalBuildingVerificationEvidence {
    private static final String EXECUTION_FILE = "execution.json";
    /**
     * 1,310,720 bytes is 1.25 MiB, five times the 256 KiB cap on a single receipt or execution
     * file.
     */
    private static final int MAX_REPORT_BYTES = 1_310_720;
    private static final int MAX_RECEIPT_BYTES = 256 * 1024;
    private final MckrFunctionalBuildingTargetRequest request;
    private final MckrFunctionalBuildingScenarioPlan plan;
    private final MckrPublishedFunctionalBuildingFixture fixture;
    private final Path receiptDirectory;
    private final Path reportPath;
    /**
     * Every value taken from this supplier must pass canonicalTime, so a clock that does not give
     * millisecond UTC text makes open or the first report publication throw.
     */
    private final Supplier<String> now;
    private final FaultInjection faultInjection;
    /**
     * On reopen this holds the time stored in execution.json rather than a new clock reading, so a
     * restarted process writes the same report bytes as the first one.
     */
    private final String startedAt;

    private MckrFunctionalBuildingVerificationEvidence(
            MckrFunctionalBuildingTargetRequest request, MckrFunctionalBuildingScenarioPlan plan,
            MckrPublishedFunctionalBuildingFixture fixture, Path receiptDirectory, Path reportPath,
            Supplier<String> now, FaultInjection faultInjection, String startedAt) {
        this.request = request; this.plan = plan; this.fixture = fixture; this.receiptDirectory = receiptDirectory;
        this.reportPath = reportPath; this.now = now; this.faultInjection = faultInjection; this.startedAt = startedAt;
    }

    /**
     * Must be called before recordRun, because it fixes the start time and refuses a directory
     * that already belongs to another request digest.
     */
    static MckrFunctionalBuildingVerificationEvidence open(MckrFunctionalBuildingTargetRequest request,
            MckrFunctionalBuildingScenarioPlan plan, MckrPublishedFunctionalBuildingFixture fixture,
            Path receiptDirectory, Path reportPath, Supplier<String> now, FaultInjection faultInjection) {
        try {
            Files.createDirectories(receiptDirectory);
            Path executionPath = receiptDirectory.resolve(EXECUTION_FILE);
            // The clock is checked even when an existing execution file will win, so a malformed
            // clock fails here rather than later during report publication.
            String candidateStart = canonicalTime(now.get());
            JsonObject execution = new JsonObject();
            execution.addProperty("format", "mckr.functional-building-gametest-execution");
            execution.addProperty("version", 1);
            execution.addProperty("requestDigest", request.requestDigest());
            execution.addProperty("startedAt", candidateStart);
            byte[] expected = bytes(execution);
            String start;
            // On reopen the file must hold exactly these four keys, format and version 1, and the
            // same request digest; otherwise the directory belongs to a different execution.
            if (Files.exists(executionPath)) {
                JsonObject existing = readJson(executionPath, MAX_RECEIPT_BYTES, "execution state");
                MckrFunctionalBuildingJson.exact(existing, "execution state", "format", "version",
                        "requestDigest", "startedAt");
                if (!MckrFunctionalBuildingJson.text(existing, "format", "execution format")
                        .equals("mckr.functional-building-gametest-execution")
                        || MckrFunctionalBuildingJson.integer(existing, "version", 1, 1, "execution version") != 1
                        || !MckrFunctionalBuildingJson.text(existing, "requestDigest", "execution request digest")
                        .equals(request.requestDigest())) {
                    throw MckrFunctionalBuildingJson.invalid("receipt directory belongs to a different execution");
                }
                // The stored start time is checked again, so a hand-edited execution file with a
                // non-canonical time fails here.
                start = canonicalTime(MckrFunctionalBuildingJson.text(existing, "startedAt", "execution start time"));
            } else {
                writeAtomic(executionPath, expected, false);
                start = candidateStart;
            }
            return new MckrFunctionalBuildingVerificationEvidence(request, plan, fixture, receiptDirectory,
                    reportPath, now, faultInjection, start);
        } catch (IOException cause) {
            // Only I/O failures are wrapped; validation errors from the JSON helpers and
            // canonicalTime propagate unchanged.
            throw new IllegalStateException("Functional Building evidence directory could not be opened", cause);
        }
    }

    /**
     * Synchronized so that writing a receipt, counting files and publishing the report happen as
     * one step per instance; two threads cannot both see the final count and race to publish.
     */
    synchronized RecordResult recordRun(MckrFunctionalBuildingTargetRequest.Run run,
            List<AssertionResult> assertionResults, ReloadObservation reloadObservation) {
        // The size check catches missing or extra results; runJson then checks that each position
        // carries the same assertion id as the request.
        if (assertionResults.size() != request.assertions().size()) {
            throw new IllegalArgumentException("Functional Building run did not produce the complete Request assertion matrix");
        }
        JsonObject receipt = runJson(run, assertionResults, reloadObservation);
        byte[] expected = bytes(receipt);
        if (expected.length > MAX_RECEIPT_BYTES) {
            throw new IllegalStateException("Functional Building run receipt exceeds its byte limit");
        }
        Path receiptPath = receiptPath(run.runId());
        try {
            // Receipt bytes depend only on the run and its results, so re-recording a run with
            // identical results is accepted as a replay, while any difference in results throws
            // instead of overwriting durable evidence.
            boolean duplicate = Files.exists(receiptPath);
            if (duplicate) {
                byte[] existing = Files.readAllBytes(receiptPath);
                if (!MessageDigest.isEqual(existing, expected)) {
                    throw new IllegalStateException("Functional Building run receipt conflicts with durable intent: "
                            + run.runId());
                }
            } else {
                writeAtomic(receiptPath, expected, false);
            }
            // The count comes from the directory rather than from this instance, so receipts
            // written before a restart still count toward completion.
            int durableReceiptCount = durableReceiptCount();
            // Fires only for a freshly written receipt and only at the exact count. For example,
            // with pauseAfterReceiptCount 2 the hook runs just after the second new receipt and
            // before the report check, and replays never trigger it.
            if (!duplicate && faultInjection != null && durableReceiptCount == faultInjection.pauseAfterReceiptCount()) {
                writeFaultMarker(durableReceiptCount);
                faultInjection.pause().run();
            }
            // Short-circuits, so publishReport runs only when the count equals the number of runs;
            // with 3 runs, recording the third distinct run publishes, and a later replay
            // recomputes the report and returns false if it matches.
            boolean reportPublished = durableReceiptCount == request.runs().size() && publishReport();
            return new RecordResult(duplicate ? "replayed" : "created", reportPublished);
        } catch (IOException cause) {
            throw new IllegalStateException("Functional Building evidence persistence failed", cause);
        }
    }

    /**
     * Builds a two-level digest: each assertion entry is hashed before its digest field is added,
     * and the run digest is computed over the whole run object, including those signed entries,
     * before runReceiptDigest is added.
     */
    private JsonObject runJson(MckrFunctionalBuildingTargetRequest.Run run,
            List<AssertionResult> assertionResults, ReloadObservation reloadObservation) {
        JsonObject value = new JsonObject();
        value.addProperty("runId", run.runId());
        value.addProperty("rotation", run.rotation());
        value.addProperty("repetition", run.repetition());
        // With no assertions allMatch is true, so the status then depends on the reload
        // observation alone.
        boolean passed = assertionResults.stream().allMatch(AssertionResult::passed) && reloadObservation.passed();
        value.addProperty("status", passed ? "passed" : "failed");
        JsonArray assertions = new JsonArray();
        for (int i = 0; i < assertionResults.size(); i++) {
            AssertionResult result = assertionResults.get(i);
            MckrFunctionalBuildingTargetRequest.AssertionContract expected = request.assertions().get(i);
            if (!result.assertionId().equals(expected.assertionId())) {
                throw new IllegalArgumentException("Functional Building assertion receipt order drifted");
            }
            JsonObject assertion = new JsonObject();
            assertion.addProperty("assertionId", result.assertionId());
            assertion.addProperty("status", result.passed() ? "passed" : "failed");
            // Deep copies detach the receipt from the caller's JSON objects, so later edits to
            // them cannot change what gets hashed or written.
            assertion.add("observation", result.observation().deepCopy());
            JsonObject signed = assertion.deepCopy();
            signed.addProperty("observationReceiptDigest", MckrFunctionalBuildingJson.sha256(assertion));
            assertions.add(signed);
        }
        value.add("assertions", assertions);
        value.add("reloadObservation", reloadObservation.json().deepCopy());
        JsonObject signed = value.deepCopy();
        signed.addProperty("runReceiptDigest", MckrFunctionalBuildingJson.sha256(value));
        return signed;
    }

    /**
     * Returns true only when this call wrote the report; an identical existing report yields false
     * and a differing one throws.
     */
    private boolean publishReport() throws IOException {
        List<JsonObject> normalizedRuns = new ArrayList<>();
        // Receipts are reread from disk in request order and revalidated, so the report reflects
        // durable state and its run order follows the request, not the order in which runs were
        // recorded.
        for (MckrFunctionalBuildingTargetRequest.Run run : request.runs()) {
            JsonObject receipt = readJson(receiptPath(run.runId()), MAX_RECEIPT_BYTES, "run receipt");
            validateReceipt(receipt, run);
            normalizedRuns.add(receipt);
        }
        JsonObject value = new JsonObject();
        value.addProperty("format", "mckr.functional-building-gametest-evidence");
        value.addProperty("version", 1);
        JsonObject requestBinding = new JsonObject();
        requestBinding.addProperty("requestId", request.requestId());
        requestBinding.addProperty("requestDigest", request.requestDigest());
        value.add("request", requestBinding);
        JsonObject planBinding = new JsonObject();
        planBinding.addProperty("planId", plan.planId());
        planBinding.addProperty("planDigest", plan.planDigest());
        value.add("plan", planBinding);
        JsonObject fixtureBinding = new JsonObject();
        fixtureBinding.addProperty("fixtureId", fixture.fixtureId());
        fixtureBinding.addProperty("fixtureDigest", fixture.fixtureDigest());
        fixtureBinding.addProperty("structureDigest", fixture.structureDigest());
        value.add("fixture", fixtureBinding);
        value.addProperty("targetDigest", request.target().targetDigest());
        value.addProperty("verifierDigest", request.verifier().implementationDigest());
        value.addProperty("driverDigest", request.driver().componentDigest());
        value.addProperty("testId", request.testId());
        value.addProperty("status", normalizedRuns.stream().allMatch(run -> run.get("status").getAsString().equals("passed"))
                ? "passed" : "failed");
        value.addProperty("startedAt", startedAt);
        // Reusing the completion time of an existing report makes the recomputed bytes match it; a
        // fresh clock value would make every rerun conflict.
        String completedAt = Files.exists(reportPath)
                ? canonicalTime(MckrFunctionalBuildingJson.text(readJson(reportPath, MAX_REPORT_BYTES,
                        "aggregate evidence"), "completedAt", "aggregate completion time"))
                : canonicalTime(now.get());
        value.addProperty("completedAt", completedAt);
        JsonArray runArray = new JsonArray();
        normalizedRuns.forEach(runArray::add);
        value.add("runs", runArray);
        byte[] expected = bytes(value);
        if (expected.length > MAX_REPORT_BYTES) throw new IllegalStateException("Functional Building evidence exceeds its byte limit");
        if (Files.exists(reportPath)) {
            byte[] existing = Files.readAllBytes(reportPath);
            if (!MessageDigest.isEqual(existing, expected)) throw new IllegalStateException("Functional Building aggregate evidence conflicts");
            return false;
        }
        writeAtomic(reportPath, expected, false);
        return true;
    }

    /**
     * Checks the exact key set, that the identity fields match the planned run (repetition is
     * bounded to exactly the expected value), and that the digest recomputed without
     * runReceiptDigest equals the stored one.
     */
    private void validateReceipt(JsonObject value, MckrFunctionalBuildingTargetRequest.Run expected) {
        MckrFunctionalBuildingJson.exact(value, "run receipt", "runId", "rotation", "repetition", "status",
                "assertions", "reloadObservation", "runReceiptDigest");
        if (!MckrFunctionalBuildingJson.text(value, "runId", "receipt run id").equals(expected.runId())
                || !MckrFunctionalBuildingJson.text(value, "rotation", "receipt rotation").equals(expected.rotation())
                || MckrFunctionalBuildingJson.integer(value, "repetition", expected.repetition(), expected.repetition(),
                "receipt repetition") != expected.repetition()) {
            throw MckrFunctionalBuildingJson.invalid("durable run receipt identity drifted");
        }
        String digest = MckrFunctionalBuildingJson.digest(value, "runReceiptDigest", "run receipt digest");
        if (!MckrFunctionalBuildingJson.digestWithout(value, "runReceiptDigest").equals(digest))
            throw MckrFunctionalBuildingJson.invalid("durable run receipt digest drifted");
    }

    /**
     * Temporary files from writeAtomic end in a random UUID rather than ".json", so a half-written
     * receipt is never counted.
     */
    private int durableReceiptCount() throws IOException {
        int count = 0;
        try (Stream<Path> entries = Files.list(receiptDirectory)) {
            for (Path entry : entries.toList()) {
                String name = entry.getFileName().toString();
                if (name.endsWith(".json") && !name.equals(EXECUTION_FILE)) count++;
            }
        }
        return count;
    }

    /**
     * Idempotent: an identical marker already present is left alone, while one with another count
     * or request digest throws.
     */
    private void writeFaultMarker(int durableReceiptCount) throws IOException {
        JsonObject marker = new JsonObject();
        marker.addProperty("format", "mckr.functional-building-gametest-fault-pause");
        marker.addProperty("version", 1);
        marker.addProperty("requestDigest", request.requestDigest());
        marker.addProperty("durableReceiptCount", durableReceiptCount);
        byte[] expected = bytes(marker);
        if (Files.exists(faultInjection.markerPath())) {
            byte[] existing = Files.readAllBytes(faultInjection.markerPath());
            if (!MessageDigest.isEqual(existing, expected)) throw new IllegalStateException("Functional Building fault marker conflicts");
            return;
        }
        writeAtomic(faultInjection.markerPath(), expected, false);
    }

    // Receipt files are named by the hex SHA-256 of the run id.
    private Path receiptPath(String runId) {
        // Hashing gives every run a fixed-length file name whatever characters the run id
        // contains; the prefix is cut by length, so the helper's output must begin with "sha256:".
        return receiptDirectory.resolve(MckrFunctionalBuildingJson.sha256(runId).substring("sha256:".length()) + ".json");
    }

    private static JsonObject readJson(Path path, int maximumBytes, String label) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        // An empty file is also rejected before parsing, with the same byte-limit message.
        if (bytes.length < 1 || bytes.length > maximumBytes) throw MckrFunctionalBuildingJson.invalid(label + " exceeds its byte limit");
        JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        return MckrFunctionalBuildingJson.object(parsed, label);
    }

    private static byte[] bytes(JsonObject value) {
        // All writes and byte comparisons go through this one serializer with a trailing newline,
        // so equal JSON content always gives equal bytes.
        return (MckrFunctionalBuildingJson.GSON.toJson(value) + '\n').getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every call in this class passes allowReplace false, so existing evidence is never
     * overwritten by this path.
     */
    private static void writeAtomic(Path path, byte[] bytes, boolean allowReplace) throws IOException {
        Path parent = path.getParent();
        if (parent == null) throw new IllegalArgumentException("Functional Building evidence path requires a parent");
        Files.createDirectories(parent);
        // The temporary file sits beside the target so the move stays within one directory, as an
        // atomic move requires.
        Path temporary = parent.resolve(path.getFileName() + ".tmp-" + UUID.randomUUID());
        try {
            Files.write(temporary, bytes);
            try {
                if (allowReplace) Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                else Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException cause) {
                throw new IllegalStateException("Functional Building evidence path does not support atomic publication", cause);
            }
        } finally {
            // After a successful move the temporary file no longer exists and this is a no-op;
            // after a failed write or move it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Instant.parse alone would accept values such as one ending "T10:15:30Z" with no fraction;
     * the pattern then demands exactly three fraction digits and a trailing Z. Both kinds of
     * failure are rethrown as the same argument error.
     */
    private static String canonicalTime(String value) {
        try {
            Instant.parse(value);
            if (!value.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")) {
                throw new IllegalArgumentException("non-canonical timestamp");
            }
            return value;
        } catch (RuntimeException cause) {
            throw new IllegalArgumentException("Functional Building evidence clock requires millisecond UTC", cause);
        }
    }

    record AssertionResult(String assertionId, boolean passed, JsonObject observation) {
        AssertionResult {
            if (assertionId == null || observation == null) {
                throw new IllegalArgumentException("Functional Building assertion result is incomplete");
            }
        }
    }

    record ReloadObservation(boolean passed, JsonObject json) {
        ReloadObservation {
            if (json == null) throw new IllegalArgumentException("Functional Building reload observation is absent");
        }
    }

    /**
     * pauseAfterReceiptCount must be at least 1 because it is compared with the receipt count
     * right after a new receipt is written, which is never below 1.
     */
    record FaultInjection(int pauseAfterReceiptCount, Path markerPath, Runnable pause) {
        FaultInjection {
            if (pauseAfterReceiptCount < 1 || markerPath == null || pause == null) {
                throw new IllegalArgumentException("Functional Building fault injection is invalid");
            }
        }
    }

    /**
     * disposition is "created" for a newly written receipt and "replayed" for a byte-identical
     * existing one.
     */
    record RecordResult(String disposition, boolean reportPublished) {}
}
