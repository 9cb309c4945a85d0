/*
 * Gathers the tuning numbers for ETG devices in one place: capacities, costs, access distances,
 * per-tick work limits and scan intervals. Several values derive from others at class load, so
 * changing a base constant also moves the totals built on it.
 */
package com.weldatra.engineering.etg;

public final class EtgBalance {
    /**
     * At 1 ETG per 20 ticks an empty prism needs 40,000 ticks to fill.
     */
    public static final int COLLECTOR_PRISM_CAPACITY = 2000;
    public static final int COLLECTOR_PRISM_GENERATION_PER_SECOND = 1;
    public static final int COLLECTOR_PRISM_GENERATION_INTERVAL_TICKS = 20;
    public static final int COLLECTOR_PRISM_TRANSFER_PER_TICK = 8;
    public static final int COLLECTOR_CORE_LINK_RADIUS = 6;
    /**
     * Full edge of the link cube: 6 * 2 + 1 = 13 cells.
     */
    public static final int COLLECTOR_CORE_LINK_DIAMETER = COLLECTOR_CORE_LINK_RADIUS * 2 + 1;

    public static final int CRYSTAL_CORE_CAPACITY = 100_000;
    public static final int SECONDARY_CRYSTAL_CAPACITY = 2000;
    public static final int ENERGY_WORKBENCH_CRAFT_COST = 1;
    /**
     * Default neighborDistance in AdjacentEtgAccess; sources must sit exactly this far away along
     * an axis.
     */
    public static final int ENERGY_WORKBENCH_ETG_ACCESS_DISTANCE = 1;

    public static final int PROJECTOR_INPUT_TYPES = 5;
    public static final int PROJECTOR_UPGRADE_SLOTS = 12;
    public static final int PROJECTOR_ETG_PER_BLOCK = 25;
    /**
     * Base placement limit; with speed upgrades the extra amount is added on top of this.
     */
    public static final int PROJECTOR_MAX_PLACEMENTS_PER_TICK = 16;
    public static final int PROJECTOR_SPEED_UPGRADE_EXTRA_PLACEMENTS_PER_TICK = 48;
    public static final int PROJECTOR_MAX_QUEUE_ATTEMPTS_PER_TICK = 64;
    public static final int PROJECTOR_FAILED_TASK_RETRY_TICKS = 20;
    public static final int PROJECTOR_TICKS_PER_PLACEMENT = 1;
    public static final int PROJECTOR_WORK_RADIUS = 64;
    public static final int PROJECTOR_VERTICAL_RADIUS = 64;
    public static final int PROJECTOR_RANGE_UPGRADE_EXTRA_RADIUS = 64;
    public static final int PROJECTOR_RANGE_UPGRADE_EXTRA_VERTICAL_RADIUS = 32;
    /**
     * Largest horizontal radius with every upgrade slot holding a range upgrade: 64 + 12 * 64 =
     * 832.
     */
    public static final int PROJECTOR_MAX_WORK_RADIUS = PROJECTOR_WORK_RADIUS
            + PROJECTOR_UPGRADE_SLOTS * PROJECTOR_RANGE_UPGRADE_EXTRA_RADIUS;
    /**
     * Largest vertical radius under the same rule: 64 + 12 * 32 = 448.
     */
    public static final int PROJECTOR_MAX_VERTICAL_RADIUS = PROJECTOR_VERTICAL_RADIUS
            + PROJECTOR_UPGRADE_SLOTS * PROJECTOR_RANGE_UPGRADE_EXTRA_VERTICAL_RADIUS;
    public static final int PROJECTOR_QUEUE_SCAN_MARKERS_PER_TICK = 64;
    /**
     * 262,144 is 64 cubed, the default cell budget; the hard ceiling below is 256 cubed.
     */
    public static final int PROJECTION_BLUEPRINT_DEFAULT_MAX_CELLS = 262_144;
    public static final int PROJECTION_BLUEPRINT_MAX_CELLS = 16_777_216;

    public static final int MATTER_UPDATER_INVENTORY_SIZE = 54;
    public static final int MATTER_UPDATER_OUTPUTS_PER_TICK = 4;
    public static final int MATTER_UPDATER_ETG_CAPACITY = 100_000;
    /**
     * If given to AdjacentEtgAccess as neighborDistance, only blocks two away are read and
     * adjacent ones are skipped.
     */
    public static final int MATTER_UPDATER_ETG_ACCESS_DISTANCE = 2;
    public static final int MATTER_UPDATER_QUEUE_SIZE = 36;
    public static final int MATTER_UPDATER_TASK_SIZE = 64;
    /**
     * Task sizes per click type; shift-right queues the count below of 64-item tasks, up to 5 * 64
     * = 320.
     */
    public static final int MATTER_UPDATER_LEFT_CLICK_TASK_SIZE = 1;
    public static final int MATTER_UPDATER_RIGHT_CLICK_TASK_SIZE = 10;
    public static final int MATTER_UPDATER_SHIFT_LEFT_TASK_SIZE = 64;
    public static final int MATTER_UPDATER_SHIFT_RIGHT_TASK_SIZE = 64;
    public static final int MATTER_UPDATER_SHIFT_RIGHT_TASK_COUNT = 5;
    public static final int MATTER_UPDATER_COAL_COST = 2;
    public static final int MATTER_UPDATER_RAW_COPPER_COST = 2;
    public static final int MATTER_UPDATER_RAW_IRON_COST = 3;
    public static final int MATTER_UPDATER_RAW_GOLD_COST = 4;
    public static final int MATTER_UPDATER_REDSTONE_COST = 2;
    public static final int MATTER_UPDATER_LAPIS_COST = 3;
    public static final int MATTER_UPDATER_QUARTZ_COST = 3;
    public static final int MATTER_UPDATER_DIAMOND_COST = 12;
    public static final int MATTER_UPDATER_EMERALD_COST = 12;
    public static final int MATTER_UPDATER_ANCIENT_DEBRIS_COST = 64;

    // Measured in tenths of ETG.
    public static final int COMPREHENSIVE_STATION_ETG_TENTHS_CAPACITY = 1_000_000;
    /**
     * One tenth of ETG per craft; the capacity above equals 100,000 whole ETG, matching the other
     * device capacities.
     */
    public static final int COMPREHENSIVE_STATION_CRAFT_COST_TENTHS = 1;
    public static final int COMPREHENSIVE_STATION_ETG_ACCESS_DISTANCE = 1;
    public static final int COMPREHENSIVE_STATION_SCAN_INTERVAL_TICKS = 10;
    public static final int COMPREHENSIVE_STATION_AUTOMATION_ITEMS_PER_TICK = 16;
    public static final int COMPREHENSIVE_STATION_MAX_SINGLE_CRAFT_ITEM_UNITS = 128;
    public static final int COMPREHENSIVE_STATION_BLUEPRINT_INSPECTIONS_PER_TICK = 12;
    public static final int COMPREHENSIVE_STATION_INVENTORY_SLOTS_PER_TICK = 256;
    public static final int COMPREHENSIVE_STATION_MAX_CRAFTS_PER_TICK = 16;
    public static final int COMPREHENSIVE_STATION_RECURSION_MAX_DEPTH = 16;
    public static final int COMPREHENSIVE_STATION_QUEUE_SIZE = 256;
    public static final int COMPREHENSIVE_STATION_MAINTAIN_TARGET = 64;
    public static final int COMPREHENSIVE_STATION_ENDPOINT_CAP = 96;
    public static final int COMPREHENSIVE_STATION_ENDPOINT_PRUNE_REFRESHES = 20;

    public static final int LOGISTICS_STORAGE_SLOTS = 54;
    public static final int LOGISTICS_TRANSFER_INTERVAL_TICKS = 10;
    public static final int LOGISTICS_ITEMS_PER_TRANSFER = 16;

    public static final int CREATIVE_DOOR_DEFAULT_ROOM_SIZE = 16;
    /**
     * Selectable room sizes; the default above is the first entry.
     */
    public static final int[] CREATIVE_DOOR_ROOM_SIZES = {16, 32, 64, 128, 256, 648};
    public static final int CREATIVE_DOOR_ROOM_BLOCKS_PER_TICK = 4096;

    public static final int DIMENSION_UPDATER_ETG_CAPACITY = 100_000;
    public static final int DIMENSION_UPDATER_INVENTORY_SIZE = 18;
    public static final int DIMENSION_UPDATER_FILTER_SIZE = 9;
    public static final int DIMENSION_UPDATER_ETG_ACCESS_DISTANCE = 1;
    /**
     * Twelve multipliers, each double the one before, so entry i is 2 to the power i, from 1 to
     * 2048.
     */
    public static final int[] DIMENSION_UPDATER_GROWTH_MULTIPLIERS =
            {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
    public static final int DIMENSION_UPDATER_SCAN_INTERVAL_TICKS = 10;
    public static final int DIMENSION_UPDATER_ETG_PER_GROWTH = 1;
    public static final int DIMENSION_UPDATER_MAX_GROWTH_PARTICLE_EMISSIONS_PER_SCAN = 64;
    /**
     * Caps on growth work per scan; at the 10-tick interval that is at most 4096 attempts every 10
     * ticks.
     */
    public static final int DIMENSION_UPDATER_MAX_GROWTH_ATTEMPTS_PER_SCAN = 4096;
    public static final int DIMENSION_UPDATER_ETG_PER_TILL = 1;
    public static final int DIMENSION_UPDATER_ETG_PER_HARVEST = 1;
    public static final int DIMENSION_UPDATER_MAX_TILLS_PER_SCAN = 32;
    public static final int DIMENSION_UPDATER_MAX_HARVESTS_PER_SCAN = 32;
    /**
     * Scan window reaches 1 block below and 5 above the device level.
     */
    public static final int DIMENSION_UPDATER_VERTICAL_SCAN_BELOW = 1;
    public static final int DIMENSION_UPDATER_VERTICAL_SCAN_ABOVE = 5;

    private EtgBalance() {
    }
}
