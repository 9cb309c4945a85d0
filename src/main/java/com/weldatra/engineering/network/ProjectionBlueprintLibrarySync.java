/*
 * Sends a built library page to one player, and sends nothing when that player has no live
 * connection.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProjectionBlueprintLibrarySync {
	private ProjectionBlueprintLibrarySync() {
	}

	public static void sendTo(ServerPlayer player, ProjectionBlueprintLibraryPage page) {
		// Skips players whose connection is missing or already closed.
		if (player.connection != null && player.connection.getConnection().isConnected()) {
			PacketDistributor.sendToPlayer(player, new ProjectionBlueprintLibraryPayload(page));
		}
	}
}
