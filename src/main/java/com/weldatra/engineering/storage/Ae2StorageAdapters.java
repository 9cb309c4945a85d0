/*
 * Finds AE2 storage reachable at one block face and wraps it in an Ae2StorageAdapter. It first
 * tries a terminal-style part on that face. That part must have an online node with a grid and a
 * connected link status, and then the terminal's own inventory is used with the part as the access
 * identity. Otherwise it takes the grid node exposed on the face and uses the whole grid storage
 * inventory, with the node as the access identity. An empty result means no usable online grid was
 * found.
 */
package com.weldatra.engineering.storage;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.PartHelper;
import appeng.api.storage.ITerminalHost;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

final class Ae2StorageAdapters {
    private Ae2StorageAdapters() {
    }

    static Optional<StorageInterface<StorageKey>> resolve(
            ServerLevel level, BlockPos pos, Direction contactedFace,
            StorageAccessMode mode) {
        IPart contactedPart = PartHelper.getPart(level, pos, contactedFace);
        if (contactedPart instanceof ITerminalHost terminalHost) {
            IGridNode terminalNode = contactedPart.getGridNode();
            if (terminalNode != null && terminalNode.isOnline()
                    && terminalNode.getGrid() != null
                    && terminalHost.getLinkStatus().connected()) {
                // A part that is also an action host gets a machine source; otherwise an empty
                // source with no actor is used.
                IActionSource actionSource = contactedPart instanceof IActionHost host
                        ? IActionSource.ofMachine(host)
                        : IActionSource.empty();
                // The grid is the storage identity in both branches, so a terminal and a bare node
                // on the same grid report equal storage but different access identities.
                return Optional.of(new Ae2StorageAdapter(terminalHost.getInventory(),
                        actionSource, mode, terminalNode.getGrid(), contactedPart));
            }
        }

        // Fall back to the grid node exposed on the contacted face.
        IGridNode node = GridHelper.getExposedNode(level, pos, contactedFace);
        // An offline node, or one without a grid, yields no adapter.
        if (node == null || !node.isOnline() || node.getGrid() == null) {
            return Optional.empty();
        }
        IActionSource actionSource = node.getOwner() instanceof IActionHost host
                ? IActionSource.ofMachine(host)
                : IActionSource.empty();
        return Optional.of(new Ae2StorageAdapter(
                node.getGrid().getStorageService().getInventory(), actionSource,
                mode, node.getGrid(), node));
    }
}
