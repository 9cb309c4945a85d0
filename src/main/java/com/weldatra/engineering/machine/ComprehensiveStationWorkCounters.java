package com.weldatra.engineering.machine;

/**
 * The work one station did in its last tick, and the configured per-station bounds for it.
 */
public record ComprehensiveStationWorkCounters(
        int craftAttempts,
        int itemUnitsMoved,
        int slotInspections,
        int inventorySlotsCaptured,
        int topologyRefreshes,
        int structureCellsScanned,
        int endpointProbes
) {
    /**
     * One legacy-linked remote interface costs a link check plus one probe per neighbour.
     */
    public static final int REMOTE_ENDPOINT_RESOLUTION_PROBES = 1 + 6;
    /**
     * Every outside neighbour of a default-size station, plus a remote resolution for each
     * endpoint the catalog can hold.
     */
    public static final int MAX_ENDPOINT_PROBES_PER_REFRESH = 2 * (
            ComprehensiveStationStructure.WIDTH * ComprehensiveStationStructure.DEPTH
                    + ComprehensiveStationStructure.WIDTH * ComprehensiveStationStructure.HEIGHT
                    + ComprehensiveStationStructure.DEPTH * ComprehensiveStationStructure.HEIGHT)
            + ComprehensiveStationEndpointCatalog.MAX_ENDPOINTS * REMOTE_ENDPOINT_RESOLUTION_PROBES;

    /**
     * The tick budget (16 attempts, 16 item units, 12 slot inspections), 256 captured slots, one
     * topology refresh over a default-size structure and the endpoint probe cap.
     */
    public static ComprehensiveStationWorkCounters configuredLimit() {
        // Arguments follow the record component order: attempts, units, inspections, captured
        // slots, refreshes, cells, probes.
        return new ComprehensiveStationWorkCounters(16, 16, 12, 256, 1,
                ComprehensiveStationStructure.DEFAULT_VOLUME_BLOCKS, MAX_ENDPOINT_PROBES_PER_REFRESH);
    }

    public boolean fitsWithin(ComprehensiveStationWorkCounters limit) {
        // Every counter must fit on its own, and a value equal to its limit fits.
        return craftAttempts <= limit.craftAttempts
                && itemUnitsMoved <= limit.itemUnitsMoved
                && slotInspections <= limit.slotInspections
                && inventorySlotsCaptured <= limit.inventorySlotsCaptured
                && topologyRefreshes <= limit.topologyRefreshes
                && structureCellsScanned <= limit.structureCellsScanned
                && endpointProbes <= limit.endpointProbes;
    }

    /**
     * The bound for a fleet of stations: every counter multiplied by the station count, in longs.
     */
    public Aggregate scale(int activeStations) {
        // Widening to long before multiplying avoids int overflow. For example, 256 slots times
        // 10,000,000 stations is 2,560,000,000, which is past Integer.MAX_VALUE.
        long stations = activeStations;
        return new Aggregate(activeStations,
                craftAttempts * stations,
                itemUnitsMoved * stations,
                slotInspections * stations,
                inventorySlotsCaptured * stations,
                topologyRefreshes * stations,
                structureCellsScanned * stations,
                endpointProbes * stations);
    }

    public record Aggregate(
            int activeStations,
            long craftAttempts,
            long itemUnitsMoved,
            long slotInspections,
            long inventorySlotsCaptured,
            long topologyRefreshes,
            long structureCellsScanned,
            long endpointProbes
    ) {
    }
}
