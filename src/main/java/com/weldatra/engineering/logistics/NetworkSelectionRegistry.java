/*
 * Keeps a two-way mapping between network UUIDs and random opaque tokens. issue returns the same
 * token for a network on every call and creates it on first use. resolve maps a token back only
 * when its network is in the caller's active set. Neither map has entries removed here.
 */
package com.weldatra.engineering.logistics;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Issues one random token per network and resolves tokens back to still-active networks. */
public final class NetworkSelectionRegistry {
	/**
	 * 18 random bytes encode to exactly 24 URL-safe Base64 characters without padding, which fits
	 * the token's 32-character limit and allowed alphabet.
	 */
	private static final int TOKEN_BYTES = 18;

	private final SecureRandom random = new SecureRandom();
	private final Map<UUID, NetworkSelectionToken> byNetwork = new LinkedHashMap<>();
	private final Map<NetworkSelectionToken, UUID> byToken = new LinkedHashMap<>();

	public NetworkSelectionToken issue(UUID networkId) {
		Objects.requireNonNull(networkId, "networkId");
		// newToken runs only for a network seen for the first time, and it records the reverse
		// mapping, so the two maps stay in step.
		return byNetwork.computeIfAbsent(networkId, ignored -> newToken(networkId));
	}

	public Optional<UUID> resolve(NetworkSelectionToken token, Collection<UUID> activeNetworkIds) {
		Objects.requireNonNull(token, "token");
		Objects.requireNonNull(activeNetworkIds, "activeNetworkIds");
		UUID networkId = byToken.get(token);
		return networkId != null && activeNetworkIds.contains(networkId)
			? Optional.of(networkId)
			: Optional.empty();
	}

	private NetworkSelectionToken newToken(UUID networkId) {
		NetworkSelectionToken token;
		// A new token is drawn whenever one collides with an existing token, so each token maps
		// back to a single network.
		do {
			byte[] bytes = new byte[TOKEN_BYTES];
			random.nextBytes(bytes);
			token = new NetworkSelectionToken(
				Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
			);
		} while (byToken.containsKey(token));
		byToken.put(token, networkId);
		return token;
	}
}
