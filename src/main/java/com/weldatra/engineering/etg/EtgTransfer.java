/*
 * Moves ETG between two endpoints in four checked steps: simulate extraction, simulate reception
 * of what was offered, commit extraction of what would be accepted, then commit reception and
 * refund any surplus to the source. Each endpoint reply is checked against the amount asked for,
 * and the Result records every stage so callers can spot a refund that did not fully land.
 */
package com.weldatra.engineering.etg;

import java.util.Objects;

public final class EtgTransfer {
    private EtgTransfer() {
    }

    public enum Status {NO_TRANSFER, COMMITTED, CONTRACT_VIOLATION}

    public static Result transfer(EtgTransferEndpoint source, EtgTransferEndpoint target, int requested) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        if (requested <= 0 || source == target) {
            // Nonpositive requests and self-transfers move nothing; a negative request is reported
            // as 0.
            return Result.noTransfer(Math.max(0, requested));
        }
        int offered = checkedAmount("source simulation", source.extract(requested, true), requested);
        if (offered == 0) {
            return Result.noTransfer(requested);
        }
        int simulatedAcceptance = checkedAmount(
                "target simulation",
                target.receive(offered, true),
                offered);
        if (simulatedAcceptance == 0) {
            return new Result(Status.NO_TRANSFER, requested, 0, 0, 0, 0);
        }
        // Only the target's simulated acceptance is taken from the source, so a full target limits
        // the draw.
        int extracted = checkedAmount("source commit", source.extract(simulatedAcceptance, false), simulatedAcceptance);
        if (extracted == 0) {
            return new Result(Status.NO_TRANSFER, requested, simulatedAcceptance, 0, 0, 0);
        }
        int received = checkedAmount("target commit", target.receive(extracted, false), extracted);
        // If the target takes less on commit than it did in simulation, the surplus goes back to
        // the source; e.g. 8 extracted, 5 received, 3 refunded.
        int refundRequired = extracted - received;
        int refunded = refundRequired == 0
                ? 0
                : checkedAmount("source refund", source.receive(refundRequired, false), refundRequired);
        // An incomplete refund gives CONTRACT_VIOLATION; otherwise COMMITTED if anything arrived.
        Status status = refunded == refundRequired
                ? received > 0 ? Status.COMMITTED : Status.NO_TRANSFER
                : Status.CONTRACT_VIOLATION;
        return new Result(status, requested, simulatedAcceptance, extracted, received, refunded);
    }

    private static int checkedAmount(String operation, int actual, int maximum) {
        // Any reply outside 0..maximum throws rather than being clamped.
        if (actual < 0 || actual > maximum) {
            throw new IllegalStateException(operation + " returned " + actual + " outside 0.." + maximum);
        }
        return actual;
    }

    public record Result(
            Status status,
            int requested,
            int simulatedAcceptance,
            int extracted,
            int received,
            int refunded) {
        private static Result noTransfer(int requested) {
            return new Result(Status.NO_TRANSFER, requested, 0, 0, 0, 0);
        }

        /**
         * True when every extracted unit landed either at the target or back at the source.
         */
        public boolean conserved() {
            return extracted == received + refunded;
        }
    }
}
