/*
 * Lets automation check whether an external container's backing block still holds at a position.
 */
package com.weldatra.engineering.automation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface AutomationExternalContainer {
    boolean backingStillValid(ServerLevel adjacentLevel, BlockPos adjacentPos);
}
