package com.weldatra.engineering.portal;

import java.util.UUID;

/**
 * Small immutable destination row sent to the portal picker.
 */
public record TeleportDestinationView(
		UUID id,
		String name,
		String dimension,
		double distance,
		boolean crossDimension) {
}
