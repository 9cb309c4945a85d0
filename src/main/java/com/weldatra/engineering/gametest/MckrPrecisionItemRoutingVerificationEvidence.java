/*
 * Stores per-run item-routing verification receipts on disk, one JSON file per requested run, and
 * publishes a single evidence report once every requested run has a receipt. open binds a receipt
 * directory to one request through execution.json, reusing the stored start time after a restart.
 * recordRun validates and orders the assertions, then either writes the run's receipt or accepts a
 * byte-identical replay, optionally pauses for fault injection, and then tries to publish. Every
 * file goes through writeAtomic with a temporary file and an atomic move, and every call here
 * passes replace=false.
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

/** Restart-durable evidence store for item-routing verification runs. */
final class MckrPrecisionItemRoutingVerificationEvidence {
  /**
   * Upper bound on the encoded report, 1_310_720 bytes, which is 1280 × 1024.
   */
  private static final int MAX_REPORT_BYTES = 1_310_720;
  /**
   * Replay detection compares bytes, so receipts must encode identically across restarts; one
   * shared Gson with fixed settings keeps the output stable, and disabling HTML escaping leaves
   * characters such as < and = literal.
   */
  private static final Gson GSON =
      new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private final MckrPrecisionTargetRequest request;
  private final Path receiptDirectory;
  private final Path reportPath;
  /**
   * Must supply strings that pass canonicalTime, or open and report publication throw.
   */
  private final Supplier<String> now;
  /**
   * Taken from execution.json, so it keeps the first run's value after a restart.
   */
  private final String startedAt;
  /**
   * May be null, in which case maybeInjectFault does nothing.
   */
  private final FaultInjection faultInjection;

  record Assertion(
      String assertionId,
      boolean passed,
      String message,
      JsonObject observation) {
    /**
     * Message length must be 1 to 512 characters; passed itself is not constrained.
     */
    Assertion {
      if (assertionId == null || message == null || message.isEmpty()
          || message.length() > 512 || observation == null) {
        throw new IllegalArgumentException("Invalid item-routing Precision assertion evidence");
      }
    }
  }

  /**
   * reportPublished is true whenever the report file exists after the call, including when an
   * earlier call already wrote it.
   */
  record RecordResult(boolean replayed, boolean reportPublished) {}

  record FaultInjection(
      int pauseAfterReceipts,
      Path markerPath,
      Runnable pause) {
    /**
     * The pause threshold is limited to 1 through 7 durable receipts.
     */
    FaultInjection {
      if (pauseAfterReceipts < 1 || pauseAfterReceipts > 7
          || markerPath == null || pause == null) {
        throw new IllegalArgumentException("Invalid item-routing fault injection");
      }
    }
  }

  private MckrPrecisionItemRoutingVerificationEvidence(
      MckrPrecisionTargetRequest request,
      Path receiptDirectory,
      Path reportPath,
      Supplier<String> now,
      String startedAt,
      FaultInjection faultInjection) {
    this.request = request;
    this.receiptDirectory = receiptDirectory;
    this.reportPath = reportPath;
    this.now = now;
    this.startedAt = startedAt;
    this.faultInjection = faultInjection;
  }

  static MckrPrecisionItemRoutingVerificationEvidence open(
      MckrPrecisionTargetRequest request,
      Path receiptDirectory,
      Path reportPath,
      Supplier<String> now,
      FaultInjection faultInjection) {
    // Only version 3 requests are accepted.
    if (request.version() != 3) {
      throw new IllegalArgumentException("Item-routing evidence requires request v3");
    }
    Path receipts = receiptDirectory.toAbsolutePath().normalize();
    Path report = reportPath.toAbsolutePath().normalize();
    try {
      Files.createDirectories(receipts);
      Path startPath = receipts.resolve("execution.json");
      String started;
      // An existing execution.json must have exactly the three fields written below, with a
      // matching format and request digest, so one directory never mixes receipts from two
      // requests.
      if (Files.exists(startPath)) {
        JsonObject existing =
            JsonParser.parseString(Files.readString(startPath)).getAsJsonObject();
        if (existing.size() != 3
            || !existing.get("format").getAsString().equals("mckr.precision-gametest-execution")
            || !existing.get("requestDigest").getAsString().equals(request.requestDigest())) {
          throw new IllegalStateException(
              "Item-routing evidence directory belongs to another request");
        }
        // A restart reuses the stored start time rather than reading the clock again, so startedAt
        // in the report stays the same.
        started = canonicalTime(existing.get("startedAt").getAsString());
      } else {
        started = canonicalTime(now.get());
        JsonObject execution = new JsonObject();
        execution.addProperty("format", "mckr.precision-gametest-execution");
        execution.addProperty("requestDigest", request.requestDigest());
        execution.addProperty("startedAt", started);
        writeAtomic(startPath, bytes(execution), false);
      }
      return new MckrPrecisionItemRoutingVerificationEvidence(
          request,
          receipts,
          report,
          now,
          started,
          faultInjection);
    } catch (IOException error) {
      throw new IllegalStateException(
          "Unable to open item-routing Precision evidence receipts", error);
    }
  }

  /**
   * Synchronized so that concurrent calls on one instance cannot interleave the existence check,
   * write and publish steps.
   */
  synchronized RecordResult recordRun(
      MckrPrecisionTargetRequest.Run run,
      boolean reloadCheckpointApplied,
      List<Assertion> assertions) {
    if (!request.runs().contains(run)) {
      throw new IllegalArgumentException("Item-routing run is not requested");
    }
    // The matrix must hold exactly one assertion per requested id. For example, with requested ids
    // [a, b], the input [b, c] passes the size and duplicate checks, but a maps to null and is
    // rejected below as detached.
    if (assertions == null
        || assertions.size() != request.assertionIds().size()) {
      throw new IllegalArgumentException("Item-routing assertion matrix is incomplete");
    }
    Map<String, Assertion> byId = new HashMap<>();
    for (Assertion assertion : assertions) {
      if (byId.put(assertion.assertionId(), assertion) != null) {
        throw new IllegalArgumentException("Duplicate item-routing assertion");
      }
    }
    // Reorders the assertions to the request's id order, so receipt bytes do not depend on the
    // order the caller supplied.
    List<Assertion> ordered =
        request.assertionIds().stream().map(byId::get).toList();
    if (ordered.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("Item-routing assertion matrix is detached");
    }
    JsonObject receipt = runJson(run, reloadCheckpointApplied, ordered);
    byte[] proposed = bytes(receipt);
    Path path = receiptPath(run.runId());
    try {
      boolean replayed = false;
      // An existing receipt must match byte for byte, including messages, observations and the
      // reload flag; on a mismatch, both SHA-256 digests go into the error.
      if (Files.exists(path)) {
        byte[] existing = Files.readAllBytes(path);
        if (!Arrays.equals(existing, proposed)) {
          throw new IllegalStateException(
              "Item-routing run receipt conflicts for " + run.runId()
                  + " existing=" + sha256(existing) + " proposed=" + sha256(proposed));
        }
        replayed = true;
      } else {
        writeAtomic(path, proposed, false);
      }
      // Only a fresh write can trigger the pause, so replaying runs after a restart does not pause
      // again at the same count.
      if (!replayed) {
        maybeInjectFault();
      }
      // Publication is tried after replays too, so a restart that finds all receipts already
      // present still writes the missing report.
      return new RecordResult(replayed, publishIfComplete());
    } catch (IOException error) {
      throw new IllegalStateException("Unable to persist item-routing run receipt", error);
    }
  }

  private void maybeInjectFault() throws IOException {
    if (faultInjection == null) {
      return;
    }
    long count;
    // Counts regular .json files other than execution.json; temporary files end in a .tmp- suffix
    // and are not counted.
    try (Stream<Path> entries = Files.list(receiptDirectory)) {
      count =
          entries
              .filter(Files::isRegularFile)
              .filter(path -> path.getFileName().toString().endsWith(".json"))
              .filter(path -> !path.getFileName().toString().equals("execution.json"))
              .count();
    }
    // Triggers only at the exact count. With pauseAfterReceipts 3, the third fresh receipt pauses,
    // and later receipts do not.
    if (count != faultInjection.pauseAfterReceipts()) {
      return;
    }
    JsonObject marker = new JsonObject();
    marker.addProperty("format", "mckr.precision-gametest-fault-pause");
    marker.addProperty("requestDigest", request.requestDigest());
    marker.addProperty("durableReceiptCount", count);
    // The marker is written before pause runs, so whatever watches for it sees the durable receipt
    // count at the moment of pausing.
    writeAtomic(faultInjection.markerPath().toAbsolutePath().normalize(), bytes(marker), false);
    faultInjection.pause().run();
  }

  private boolean publishIfComplete() throws IOException {
    // An existing report counts as published; its content is not checked again.
    if (Files.exists(reportPath)) {
      return true;
    }
    List<JsonObject> runs = new ArrayList<>();
    for (MckrPrecisionTargetRequest.Run expected : request.runs()) {
      Path path = receiptPath(expected.runId());
      // If any requested run still lacks a receipt, nothing is published.
      if (!Files.exists(path)) {
        return false;
      }
      JsonObject receipt =
          JsonParser.parseString(Files.readString(path)).getAsJsonObject();
      // Each receipt must have exactly the six fields runJson writes and must match the expected
      // run's id, rotation and repetition.
      if (receipt.size() != 6
          || !receipt.get("runId").getAsString().equals(expected.runId())
          || !receipt.get("rotation").getAsString().equals(expected.rotation())
          || receipt.get("repetition").getAsInt()
              != expected.repetition()) {
        throw new IllegalStateException("Item-routing receipt is detached");
      }
      runs.add(receipt);
    }
    JsonObject report = new JsonObject();
    report.addProperty("format", "mckr.precision-gametest-evidence");
    report.addProperty("version", 4);
    report.add(
        "request",
        json("requestId", request.requestId(), "requestDigest", request.requestDigest()));
    report.add(
        "plan",
        json(
            "planId",
            request.plan().planId(),
            "planDigest",
            request.plan().planDigest()));
    report.add(
        "fixture",
        json(
            "fixtureId",
            request.fixture().fixtureId(),
            "revision",
            request.fixture().revision(),
            "fixtureDigest",
            request.fixture().fixtureDigest(),
            "structureDigest",
            request.fixture().structureDigest()));
    report.addProperty("targetDigest", request.target().targetDigest());
    report.addProperty(
        "verifierDigest", request.verifier().implementationDigest());
    report.addProperty(
        "driverDigest", request.driver().implementationDigest());
    report.addProperty("testId", request.testId());
    // The report fails if any single run failed.
    boolean failed = runs.stream().anyMatch(run -> run.get("status").getAsString().equals("failed"));
    report.addProperty("status", failed ? "failed" : "passed");
    report.addProperty("startedAt", startedAt);
    // completedAt is read at publish time, unlike startedAt.
    report.addProperty("completedAt", canonicalTime(now.get()));
    JsonArray array = new JsonArray();
    runs.forEach(array::add);
    report.add("runs", array);
    byte[] encoded = bytes(report);
    // The limit applies to the full encoding, including the trailing newline.
    if (encoded.length > MAX_REPORT_BYTES) {
      throw new IllegalStateException("Item-routing evidence exceeds byte budget");
    }
    writeAtomic(reportPath, encoded, false);
    return true;
  }

  private JsonObject runJson(
      MckrPrecisionTargetRequest.Run run,
      boolean reloadCheckpointApplied,
      List<Assertion> assertions) {
    JsonObject receipt = new JsonObject();
    receipt.addProperty("runId", run.runId());
    receipt.addProperty("rotation", run.rotation());
    receipt.addProperty("repetition", run.repetition());
    receipt.addProperty("reloadCheckpointApplied", reloadCheckpointApplied);
    receipt.addProperty(
        "status",
        assertions.stream().anyMatch(assertion -> !assertion.passed()) ? "failed" : "passed");
    JsonArray values = new JsonArray();
    assertions.forEach(assertion -> {
      JsonObject value = new JsonObject();
      value.addProperty("assertionId", assertion.assertionId());
      value.addProperty("status", assertion.passed() ? "passed" : "failed");
      value.addProperty("message", assertion.message());
      // Copies the observation, so later changes to the caller's JsonObject cannot alter the
      // receipt.
      value.add("observation", assertion.observation().deepCopy());
      values.add(value);
    });
    receipt.add("assertions", values);
    return receipt;
  }

  private Path receiptPath(String runId) {
    // The file name is the 64 hex characters of the run id's SHA-256 plus .json, which keeps
    // arbitrary run-id characters out of the path.
    return receiptDirectory.resolve(
        sha256(runId).substring("sha256:".length()) + ".json");
  }

  /**
   * Takes alternating key and value strings; an odd count throws on the final index.
   */
  private JsonObject json(String... fields) {
    JsonObject result = new JsonObject();
    for (int index = 0; index < fields.length; index += 2) {
      result.addProperty(fields[index], fields[index + 1]);
    }
    return result;
  }

  private static byte[] bytes(JsonObject value) {
    // The trailing newline is part of the bytes that are compared and hashed.
    return (GSON.toJson(value) + "\n").getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Used for the digests in the conflict message; returns the same "sha256:"-prefixed hex form as
   * the string overload.
   */
  private static String sha256(byte[] value) {
    try {
      return "sha256:"
          + HexFormat.of()
              .formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 unavailable", error);
    }
  }

  private static void writeAtomic(Path target, byte[] bytes, boolean replace)
      throws IOException {
    Path parent = target.getParent();
    if (parent == null) {
      throw new IllegalArgumentException("Evidence path requires a parent");
    }
    Files.createDirectories(parent);
    // The temporary file sits in the target's own directory, so the move stays within one file
    // system.
    Path temporary = parent.resolve(
        target.getFileName() + ".tmp-" + UUID.randomUUID());
    try {
      Files.write(temporary, bytes);
      try {
        if (replace) {
          Files.move(
              temporary,
              target,
              StandardCopyOption.ATOMIC_MOVE,
              StandardCopyOption.REPLACE_EXISTING);
        } else {
          Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        }
      } catch (AtomicMoveNotSupportedException error) {
        throw new IllegalStateException(
            "Evidence path does not support atomic publication", error);
      }
    } finally {
      // After a successful move this finds nothing; after a failed write or move it removes the
      // partial temporary file.
      Files.deleteIfExists(temporary);
    }
  }

  private static String canonicalTime(String value) {
    try {
      Instant.parse(value);
    } catch (RuntimeException error) {
      throw new IllegalArgumentException(
          "Item-routing evidence clock is not canonical UTC", error);
    }
    // Instant.parse also accepts values with no fraction or with other fraction lengths; this
    // pattern further requires exactly three fractional digits and a Z suffix.
    if (!value.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")) {
      throw new IllegalArgumentException(
          "Item-routing evidence clock requires millisecond UTC");
    }
    return value;
  }

  /**
   * Hashes the UTF-8 bytes of the string.
   */
  private static String sha256(String value) {
    try {
      return "sha256:"
          + HexFormat.of()
              .formatHex(
                  MessageDigest.getInstance("SHA-256")
                      .digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 unavailable", error);
    }
  }
}
