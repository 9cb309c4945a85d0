/*
 * Names one storage taking part in a network, together with the groups it serves and two
 * priorities kept as given.
 */
package com.weldatra.engineering.storage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record StorageNetworkEndpoint<K>(
		UUID endpointId,
		StorageInterface<K> storage,
		Set<String> groups,
		int routePriority,
		int sourcePriority
) {
	public StorageNetworkEndpoint {
		Objects.requireNonNull(endpointId, "endpointId");
		Objects.requireNonNull(storage, "storage");
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		// Groups are trimmed, blanks are dropped and duplicates are merged; a null entry throws.
		for (String group : Objects.requireNonNull(groups, "groups")) {
			String value = Objects.requireNonNull(group, "group").trim();
			if (!value.isEmpty()) {
				normalized.add(value);
			}
		}
		groups = Set.copyOf(normalized);
	}

	public boolean belongsTo(String requestedGroup) {
		// A null or blank request matches any endpoint; otherwise the trimmed name must be present
		// exactly, including case.
		return requestedGroup == null
				|| requestedGroup.isBlank()
				|| groups.contains(requestedGroup.trim());
	}
}
