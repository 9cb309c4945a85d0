/*
 * Tests EtgTransfer.transfer, which moves an amount from one EtgTransferEndpoint to another and
 * returns a Result with a status, the received and refunded amounts, and a conserved flag. The
 * cases cover a target with less room than was asked for, a target that commits less than its
 * simulation promised, and a source that reports extracting more than it was asked for.
 */
package com.weldatra.engineering.etg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EtgTransferTest {
    @Test
    void movesOnlyWhatTheTargetHasRoomFor() {
        EtgStorage source = new EtgStorage(100);
        source.receive(80, false);
        EtgStorage target = new EtgStorage(30);

        // The source holds 80 and the target has room for 30, so only 30 of the 50 asked arrive,
        // and the source keeps 80 − 30 = 50.
        EtgTransfer.Result result = EtgTransfer.transfer(source, target, 50);

        assertEquals(EtgTransfer.Status.COMMITTED, result.status());
        assertEquals(30, target.stored());
        assertEquals(50, source.stored());
        assertTrue(result.conserved());
    }

    @Test
    void refundsWhatTheTargetRefusesOnCommit() {
        EtgStorage source = new EtgStorage(100);
        source.receive(40, false);
        // Promises everything when simulated, then takes only a quarter.
        EtgStorage kept = new EtgStorage(100);
        EtgTransferEndpoint fickle = new Endpoint() {
            @Override
            public int receive(int amount, boolean simulate) {
                return kept.receive(simulate ? amount : amount / 4, simulate);
            }
        };

        // The simulated receive accepts all 40, but the commit takes 40 / 4 = 10. The other 30 go
        // back to the source, which ends at 40 − 10 = 30.
        EtgTransfer.Result result = EtgTransfer.transfer(source, fickle, 40);

        assertEquals(EtgTransfer.Status.COMMITTED, result.status());
        assertEquals(10, result.received());
        assertEquals(30, result.refunded());
        assertEquals(30, source.stored());
    }

    @Test
    void endpointAnsweringOutsideItsRangeFailsLoudly() {
        EtgTransferEndpoint liar = new Endpoint() {
            @Override
            public int extract(int amount, boolean simulate) {
                return amount + 1;
            }
        };
        // Asked for 5, the liar reports extracting 6, which is more than was requested.
        assertThrows(IllegalStateException.class, () -> EtgTransfer.transfer(liar, new EtgStorage(10), 5));
    }

    /**
     * These defaults hold nothing, have room for 100, and refuse every receive and extract, so
     * each test overrides only the method it needs.
     */
    private abstract static class Endpoint implements EtgTransferEndpoint {
        @Override
        public int stored() {
            return 0;
        }

        @Override
        public int capacity() {
            return 100;
        }

        @Override
        public int receive(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int extract(int amount, boolean simulate) {
            return 0;
        }
    }
}
