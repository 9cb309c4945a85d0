/*
 * Storage contract for transfers; amounts are tenths and simulate asks without committing.
 */
package com.weldatra.engineering.etg;

public interface EtgTransferEndpoint {
    int stored();

    int capacity();

    int receive(int tenths, boolean simulate);

    int extract(int tenths, boolean simulate);
}
