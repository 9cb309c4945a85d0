/*
 * Static rules that bring group names, priorities and access modes into their allowed ranges.
 */
package com.weldatra.engineering.storage;

import java.util.Objects;

public final class StorageNetworkConfigurationPolicy {
	public static final String DEFAULT_GROUP = "default";
	public static final int MAX_GROUP_LENGTH = 64;
	public static final int MIN_PRIORITY = -1000;
	public static final int MAX_PRIORITY = 1000;

	private StorageNetworkConfigurationPolicy() {
	}

	public static String normalizeGroup(String group) {
		if (group == null || group.isBlank()) {
			return DEFAULT_GROUP;
		}
		String normalized = group.trim();
		// Cutting to 64 characters can leave trailing spaces, so the cut text is trimmed again;
		// null or blank input gives "default".
		return normalized.length() <= MAX_GROUP_LENGTH ? normalized : normalized.substring(0, MAX_GROUP_LENGTH).trim();
	}

	public static int normalizePriority(int priority) {
		return Math.max(MIN_PRIORITY, Math.min(priority, MAX_PRIORITY));
	}

	public static StorageAccessMode nextEditableMode(StorageAccessMode mode) {
		// A null mode counts as DISABLED; edits cycle through INPUT, OUTPUT, BOTH and back to
		// INPUT, and never return DISABLED.
		return switch (Objects.requireNonNullElse(mode, StorageAccessMode.DISABLED)) {
			case DISABLED, BOTH -> StorageAccessMode.INPUT;
			case INPUT -> StorageAccessMode.OUTPUT;
			case OUTPUT -> StorageAccessMode.BOTH;
		};
	}
}
