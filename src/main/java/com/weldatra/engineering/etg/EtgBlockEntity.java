/*
 * Lets a block entity expose its EtgStorage for neighbouring devices to read and drain.
 */
package com.weldatra.engineering.etg;

public interface EtgBlockEntity {
    EtgStorage etg();
}
