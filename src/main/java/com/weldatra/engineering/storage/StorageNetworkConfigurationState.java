/*
 * Bundles a storage host's network settings into one immutable value that STREAM_CODEC writes and
 * reads field by field: name, group, access mode, membership status, filter, selected editor rule
 * kind and upgrade stacks. The constructor normalizes names and copies the upgrade stacks, so
 * values built locally and values decoded from a buffer follow the same limits. EMPTY supplies
 * defaults for an unknown, unbound host.
 */
package com.weldatra.engineering.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record StorageNetworkConfigurationState(
		HostKind hostKind,
		String networkName,
		String group,
		StorageAccessMode mode,
		MembershipStatus membershipStatus,
		boolean endpointOnline,
		StorageKeyFilter filter,
		StorageKeyFilter.Kind editorKind,
		List<ItemStack> upgrades
) {
	/**
	 * Upper bound that the decoder enforces on the upgrade count.
	 */
	private static final int MAX_UPGRADES = 12;

	public enum HostKind {
		UNKNOWN,
		INTERFACE,
		MANAGER
	}

	public enum MembershipStatus {
		UNBOUND,
		ACTIVE,
		WAITING_UNLOADED,
		STRUCTURE_INCOMPLETE,
		BROKEN
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkConfigurationState> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public StorageNetworkConfigurationState decode(RegistryFriendlyByteBuf buffer) {
			// Arguments are read in the exact order encode writes them; changing the order on
			// either side misreads every field that follows.
			return new StorageNetworkConfigurationState(
					buffer.readEnum(HostKind.class),
					buffer.readUtf(StorageNetworkConfigurationPolicy.MAX_GROUP_LENGTH),
					buffer.readUtf(StorageNetworkConfigurationPolicy.MAX_GROUP_LENGTH),
					buffer.readEnum(StorageAccessMode.class),
					buffer.readEnum(MembershipStatus.class),
					buffer.readBoolean(),
					StorageKeyFilter.STREAM_CODEC.decode(buffer),
					buffer.readEnum(StorageKeyFilter.Kind.class),
					readUpgrades(buffer)
			);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkConfigurationState state) {
			buffer.writeEnum(state.hostKind());
			// Both strings are written with the 64-character limit, which the constructor's
			// trimming and truncation keep them within.
			buffer.writeUtf(state.networkName(), StorageNetworkConfigurationPolicy.MAX_GROUP_LENGTH);
			buffer.writeUtf(state.group(), StorageNetworkConfigurationPolicy.MAX_GROUP_LENGTH);
			buffer.writeEnum(state.mode());
			buffer.writeEnum(state.membershipStatus());
			buffer.writeBoolean(state.endpointOnline());
			StorageKeyFilter.STREAM_CODEC.encode(buffer, state.filter());
			buffer.writeEnum(state.editorKind());
			buffer.writeVarInt(state.upgrades().size());
			for (ItemStack upgrade : state.upgrades()) {
				ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, upgrade);
			}
		}
	};

	public static final StorageNetworkConfigurationState EMPTY = new StorageNetworkConfigurationState(
			HostKind.UNKNOWN,
			"",
			StorageNetworkConfigurationPolicy.DEFAULT_GROUP,
			StorageAccessMode.DISABLED,
			MembershipStatus.UNBOUND,
			false,
			StorageKeyFilter.ALLOW_ALL,
			StorageKeyFilter.Kind.ITEM,
			List.of()
	);

	public StorageNetworkConfigurationState {
		Objects.requireNonNull(hostKind, "hostKind");
		// Trimmed first, then cut to 64 characters and trimmed again, as normalizeGroup does for
		// group, except that a blank name stays empty instead of becoming "default".
		networkName = Objects.requireNonNull(networkName, "networkName").trim();
		if (networkName.length() > StorageNetworkConfigurationPolicy.MAX_GROUP_LENGTH) {
			networkName = networkName.substring(0, StorageNetworkConfigurationPolicy.MAX_GROUP_LENGTH).trim();
		}
		group = StorageNetworkConfigurationPolicy.normalizeGroup(group);
		Objects.requireNonNull(mode, "mode");
		Objects.requireNonNull(membershipStatus, "membershipStatus");
		Objects.requireNonNull(filter, "filter");
		Objects.requireNonNull(editorKind, "editorKind");
		// Each stack is copied, so later changes to the caller's stacks do not reach this state,
		// and the list is unmodifiable; a null element makes List.copyOf throw.
		upgrades = List.copyOf(Objects.requireNonNull(upgrades, "upgrades")).stream().map(ItemStack::copy).toList();
	}

	private static List<ItemStack> readUpgrades(RegistryFriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		// The count is validated before the list is sized, so a negative or oversized varint fails
		// at once.
		if (count < 0 || count > MAX_UPGRADES) {
			throw new IllegalArgumentException("Interface upgrade count exceeds its network limit");
		}
		List<ItemStack> upgrades = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			upgrades.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
		}
		return List.copyOf(upgrades);
	}
}
