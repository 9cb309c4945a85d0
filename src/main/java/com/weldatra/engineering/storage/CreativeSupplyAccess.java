package com.weldatra.engineering.storage;

/** Whether creative supply is available, and on what grounds. */
public enum CreativeSupplyAccess {
    /**
     * Only DISABLED turns supply off. The other two constants differ only in the reason they
     * record.
     */
    DISABLED(false),
    CREATIVE_ACTOR(true),
    SERVER_EXPERIMENT(true);

    private final boolean enabled;

    CreativeSupplyAccess(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
