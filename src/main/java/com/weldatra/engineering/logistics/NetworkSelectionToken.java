/*
 * Wraps a validated token string and provides a network codec that writes and reads it capped at
 * 32 characters; because decode goes through the constructor, malformed wire input fails with
 * IllegalArgumentException.
 */
package com.weldatra.engineering.logistics;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record NetworkSelectionToken(String value) implements Comparable<NetworkSelectionToken> {
	public static final int MAX_LENGTH = 32;
	public static final StreamCodec<RegistryFriendlyByteBuf, NetworkSelectionToken> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public NetworkSelectionToken decode(RegistryFriendlyByteBuf buffer) {
				return new NetworkSelectionToken(buffer.readUtf(MAX_LENGTH));
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, NetworkSelectionToken token) {
				buffer.writeUtf(token.value(), MAX_LENGTH);
			}
		};

	public NetworkSelectionToken {
		// Input is trimmed before it is checked, so " ab_9 " is stored as "ab_9"; empty, over-long
		// or out-of-alphabet values are rejected.
		value = Objects.requireNonNull(value, "value").trim();
		if (value.isEmpty() || value.length() > MAX_LENGTH || !value.matches("[A-Za-z0-9_-]+")) {
			throw new IllegalArgumentException("Malformed network selection token");
		}
	}

	@Override
	public int compareTo(NetworkSelectionToken other) {
		return value.compareTo(other.value);
	}
}
