package com.weldatra.engineering.gametest;

import com.weldatra.engineering.EtgEngineering;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Evidence for one in-tree GameTest with a fixed list of assertions. A session takes one result per
 * listed assertion and completes once; completing logs the digest-bound record of the results and
 * then runs the caller's verdict.
 */
final class MckrFunctionalVerificationEvidence {
    private MckrFunctionalVerificationEvidence() {}

    static Session begin(String testId, List<String> assertionIds) {
        if (testId == null || assertionIds.isEmpty() || new HashSet<>(assertionIds).size() != assertionIds.size()) {
            throw new IllegalArgumentException("Invalid functional GameTest evidence contract");
        }
        return new Session(testId, List.copyOf(assertionIds));
    }

    static final class Session {
        private final String testId;
        private final List<String> assertionIds;
        private final Map<String, JsonObject> results = new HashMap<>();
        private boolean completed;

        private Session(String testId, List<String> assertionIds) {
            this.testId = testId;
            this.assertionIds = assertionIds;
        }

        synchronized void record(String assertionId, boolean passed, String detail) {
            if (!assertionIds.contains(assertionId) || detail == null) {
                throw new IllegalArgumentException("Invalid functional GameTest assertion evidence: " + assertionId);
            }
            if (completed) {
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("assertionId", assertionId);
            result.addProperty("status", passed ? "passed" : "failed");
            result.addProperty("message", detail);
            results.put(assertionId, result);
        }

        /**
         * Only the first call takes effect. An assertion never recorded counts as not observed,
         * and the record passes only when every assertion passed.
         */
        synchronized void complete(Runnable verdict) {
            if (completed) {
                return;
            }
            completed = true;
            JsonArray assertions = new JsonArray();
            boolean passed = true;
            for (String assertionId : assertionIds) {
                JsonObject result = results.get(assertionId);
                if (result == null) {
                    result = new JsonObject();
                    result.addProperty("assertionId", assertionId);
                    result.addProperty("status", "not-observed");
                }
                passed &= result.get("status").getAsString().equals("passed");
                assertions.add(result);
            }
            JsonObject evidence = new JsonObject();
            evidence.addProperty("format", "mckr.functional-gametest-evidence");
            evidence.addProperty("testId", testId);
            evidence.addProperty("status", passed ? "passed" : "failed");
            evidence.add("assertions", assertions);
            EtgEngineering.LOGGER.info("MCKR functional evidence {} {}",
                    MckrFunctionalBuildingJson.sha256(evidence), MckrFunctionalBuildingJson.GSON.toJson(evidence));
            verdict.run();
        }
    }
}
