package com.weldatra.engineering.machine;

/**
 * Per-tick work limit of one Comprehensive Station, shared by the ordinary and maintain channels.
 * Each try method spends budget only when enough is left.
 */
public final class ComprehensiveStationWorkBudget {
    private final int maxCraftAttempts;
    private final int maxItemUnitsMoved;
    private final int maxSlotInspections;
    private int craftAttempts;
    private int itemUnitsMoved;
    /**
     * Counters start at zero and nothing here resets them, so one instance covers one tick's work.
     */
    private int slotInspections;

    public ComprehensiveStationWorkBudget(int maxCraftAttempts, int maxItemUnitsMoved, int maxSlotInspections) {
        this.maxCraftAttempts = maxCraftAttempts;
        this.maxItemUnitsMoved = maxItemUnitsMoved;
        this.maxSlotInspections = maxSlotInspections;
    }

    public boolean tryStartCraftAttempt() {
        return tryStartCraftAttempts(1);
    }

    /**
     * Reserves several attempts at once, or none when they do not all fit. Zero always succeeds.
     */
    public boolean tryStartCraftAttempts(int additional) {
        // With max 16 and 14 used, asking for 3 fails and reserves nothing. Asking for 2 succeeds
        // and leaves 0.
        if (additional > remainingCraftAttempts()) {
            return false;
        }
        craftAttempts += additional;
        return true;
    }

    public int remainingCraftAttempts() {
        return maxCraftAttempts - craftAttempts;
    }

    public boolean canCommit(int itemUnits) {
        // Only checks and spends nothing; recordCommittedCrafts adds the units afterwards. Landing
        // exactly on the maximum is allowed.
        return itemUnitsMoved + itemUnits <= maxItemUnitsMoved;
    }

    /**
     * The crafts were already counted when their attempts started; only the moved units are added.
     */
    public void recordCommittedCrafts(int crafts, int itemUnits) {
        itemUnitsMoved += itemUnits;
    }

    public boolean tryInspectSlot() {
        // Each call spends one inspection, until the maximum is reached.
        if (slotInspections >= maxSlotInspections) {
            return false;
        }
        slotInspections++;
        return true;
    }

    public int craftAttempts() {
        return craftAttempts;
    }

    public int itemUnitsMoved() {
        return itemUnitsMoved;
    }

    public int slotInspections() {
        return slotInspections;
    }
}
