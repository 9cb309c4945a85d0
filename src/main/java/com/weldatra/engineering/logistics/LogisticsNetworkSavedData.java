/*
 * Keeps one world-save object, attached to the overworld's data storage, that holds every
 * logistics network and a table mapping legacy controller identities to network ids. Each network
 * holds its groups, endpoint members and in-transit amounts. Each NetworkRecord is immutable: a
 * mutator looks a record up by id, builds a replacement through a with... copy that advances its
 * revision, puts it back in the map and calls setDirty so the game persists it. Record
 * constructors repair data on every build: they force a leading default group, drop disabled or
 * repeated members, move orphaned members and transit rows to default, and merge transit rows.
 * Loading goes through CODEC, which rebuilds records through those constructors, keeps only
 * aliases of loaded networks and removes endpoints listed by more than one network.
 */
package com.weldatra.engineering.logistics;

import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageNetworkConfigurationPolicy;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class LogisticsNetworkSavedData extends SavedData {
    /**
     * Written into every save; a save carrying a larger number is not read into records but
     * replaced by empty data in decode.
     */
    public static final int SCHEMA_VERSION = 8;
    public static final int MAX_NETWORK_NAME_LENGTH = 64;
    /**
     * Size caps; the codecs bound saved list lengths by the same values and the mutators refuse to
     * grow past them.
     */
    public static final int MAX_NETWORKS = 16_384;
    public static final int MAX_GROUPS_PER_NETWORK = 256;
    public static final int MAX_MEMBERS_PER_NETWORK = 65_536;
    public static final int MAX_TRANSIT_ROWS_PER_NETWORK = 65_536;
    public static final int MAX_LEGACY_ALIASES = 65_536;

    /**
     * Parses the string form of a UUID, turning a malformed value into a DataResult error instead
     * of an exception, and writes UUID.toString.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
            value -> {
                try {
                    return DataResult.success(UUID.fromString(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(() -> "Malformed UUID: " + value);
                }
            },
            UUID::toString);
    /**
     * Enum codecs store the constant name; an unknown name becomes a DataResult error, so renaming
     * a constant breaks existing saves.
     */
    private static final Codec<StorageAccessMode> ACCESS_MODE_CODEC = Codec.STRING.comapFlatMap(
            value -> {
                try {
                    return DataResult.success(StorageAccessMode.valueOf(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(() -> "Unknown storage access mode: " + value);
                }
            }, Enum::name);
    private static final Codec<EndpointKind> ENDPOINT_KIND_CODEC = Codec.STRING.comapFlatMap(
            value -> {
                try {
                    return DataResult.success(EndpointKind.valueOf(value));
                } catch (IllegalArgumentException exception) {
                    return DataResult.error(() -> "Unknown logistics endpoint kind: " + value);
                }
            }, Enum::name);

    /**
     * Every field is optional, so an empty compound decodes to empty data. On save, networks are
     * sorted by id string and aliases by key string, which makes the output independent of map
     * order.
     */
    public static final Codec<LogisticsNetworkSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(data -> SCHEMA_VERSION),
                    NetworkRecord.CODEC.listOf(0, MAX_NETWORKS).optionalFieldOf("networks", List.of())
                            .forGetter(LogisticsNetworkSavedData::recordsForSave),
                    LegacyAlias.CODEC.listOf(0, MAX_LEGACY_ALIASES).optionalFieldOf("legacy_aliases", List.of())
                            .forGetter(LogisticsNetworkSavedData::aliasesForSave))
            .apply(instance, LogisticsNetworkSavedData::decode));
    /**
     * Through get, computeIfAbsent uses the no-argument constructor when no saved entry exists and
     * CODEC otherwise.
     */
    public static final SavedDataType<LogisticsNetworkSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "logistics_networks"),
            LogisticsNetworkSavedData::new,
            CODEC);

    /**
     * Both maps keep insertion order; after a load that is the sorted save order, which decides
     * which network wins in removeDuplicateMemberships and which one the endpoint lookups find
     * first.
     */
    private final Map<UUID, NetworkRecord> networks = new LinkedHashMap<>();
    private final Map<LegacyAliasKey, UUID> legacyAliases = new LinkedHashMap<>();

    public LogisticsNetworkSavedData() {
    }

    /**
     * Load path. A repeated network id keeps its first record. An alias is kept only while under
     * the alias cap and only if its network was loaded, so aliases of missing networks vanish.
     * Cross-network duplicate memberships are removed last, once all records exist.
     */
    private LogisticsNetworkSavedData(List<NetworkRecord> records, List<LegacyAlias> aliases) {
        for (NetworkRecord record : records) {
            networks.putIfAbsent(record.networkId(), record);
        }
        for (LegacyAlias alias : aliases) {
            if (legacyAliases.size() < MAX_LEGACY_ALIASES && networks.containsKey(alias.networkId())) {
                legacyAliases.putIfAbsent(alias.key(), alias.networkId());
            }
        }
        removeDuplicateMemberships();
    }

    /**
     * A newer schema than this code knows yields empty data rather than a partial read; equal or
     * older versions are read as they are.
     */
    private static LogisticsNetworkSavedData decode(
            int schemaVersion,
            List<NetworkRecord> records,
            List<LegacyAlias> aliases) {
        return schemaVersion > SCHEMA_VERSION
                ? new LogisticsNetworkSavedData()
                : new LogisticsNetworkSavedData(records, aliases);
    }

    public static LogisticsNetworkSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Draws random ids until one is unused; the cap check here keeps ensureNetwork from throwing
     * after an id has been chosen.
     */
    public UUID createNetwork(String requestedName) {
        if (networks.size() >= MAX_NETWORKS) {
            throw new IllegalStateException("Logistics network limit reached");
        }
        UUID networkId;
        do {
            networkId = UUID.randomUUID();
        } while (networks.containsKey(networkId));
        ensureNetwork(networkId, requestedName);
        return networkId;
    }

    /**
     * Idempotent: an existing network is returned unchanged and requestedName is ignored. A new
     * one starts at revision 0 with only the default group at priority 0, and with no members and
     * no transit.
     */
    public NetworkRecord ensureNetwork(UUID networkId, String requestedName) {
        Objects.requireNonNull(networkId, "networkId");
        NetworkRecord existing = networks.get(networkId);
        if (existing != null) {
            return existing;
        }
        if (networks.size() >= MAX_NETWORKS) {
            throw new IllegalStateException("Logistics network limit reached");
        }
        NetworkRecord created = new NetworkRecord(
                networkId,
                normalizeName(requestedName, networkId),
                0L,
                List.of(new GroupConfiguration("default", 0)),
                List.of(),
                List.of());
        networks.put(networkId, created);
        setDirty();
        return created;
    }

    /**
     * Maps an old controller identity (dimension, position, old id) to a current network id,
     * creating that network on first sight. The old id is reused only when no network has it and
     * no other alias key has claimed it; otherwise an id is derived from the key. Example: two
     * controllers in different dimensions that stored the same old id. The first call keeps that
     * id and the second gets a derived one, so the two do not merge.
     */
    public UUID resolveLegacyNetwork(String dimension, BlockPos controllerPos, UUID oldNetworkId) {
        LegacyAliasKey key = new LegacyAliasKey(dimension, controllerPos, oldNetworkId);
        UUID existing = legacyAliases.get(key);
        if (existing != null) {
            return existing;
        }
        if (legacyAliases.size() >= MAX_LEGACY_ALIASES) {
            throw new IllegalStateException("Legacy logistics alias limit reached");
        }
        // Linear scan over all alias keys, so the cost grows with the alias table.
        boolean oldIdentityAlreadyClaimed = legacyAliases.keySet().stream()
                .anyMatch(alias -> alias.oldNetworkId().equals(oldNetworkId));
        UUID migratedId = oldIdentityAlreadyClaimed || networks.containsKey(oldNetworkId)
                ? derivedLegacyId(key)
                : oldNetworkId;
        // The created network's name is built from the first eight characters of the chosen id.
        ensureNetwork(migratedId, "Migrated Network " + migratedId.toString().substring(0, 8));
        legacyAliases.put(key, migratedId);
        setDirty();
        return migratedId;
    }

    public Optional<NetworkRecord> network(UUID networkId) {
        return Optional.ofNullable(networks.get(networkId));
    }

    /**
     * Names are not unique. Matching ignores case after trimming, and ties go to the smallest id
     * string so the result does not depend on map order. A null or blank request finds nothing,
     * because stored names are never empty.
     */
    public Optional<NetworkRecord> networkByName(String requestedName) {
        String normalized = requestedName == null ? "" : requestedName.trim();
        return networks.values().stream()
                .filter(network -> network.name().equalsIgnoreCase(normalized))
                .sorted(Comparator.comparing(record -> record.networkId().toString()))
                .findFirst();
    }

    /**
     * Sorted by name in case-sensitive String order, then by id string; memberCount is the size of
     * the member list.
     */
    public List<NetworkSummary> summaries() {
        return networks.values().stream()
                .sorted(Comparator.comparing(NetworkRecord::name).thenComparing(record -> record.networkId().toString()))
                .map(record -> new NetworkSummary(record.networkId(), record.name(), record.members().size()))
                .toList();
    }

    /**
     * Refuses to delete a network that still has members or transit rows, so nothing in flight is
     * lost. Aliases pointing at the deleted id are dropped too, so resolveLegacyNetwork resolves
     * those keys afresh.
     */
    public boolean deleteNetwork(UUID networkId) {
        NetworkRecord network = networks.get(Objects.requireNonNull(networkId, "networkId"));
        if (network == null || !network.members().isEmpty() || !network.transit().isEmpty()) {
            return false;
        }
        networks.remove(networkId);
        legacyAliases.entrySet().removeIf(entry -> entry.getValue().equals(networkId));
        setDirty();
        return true;
    }

    /**
     * An unknown id gives an empty list; otherwise the group names come in configuration order,
     * with default always first.
     */
    public List<String> groups(UUID networkId) {
        NetworkRecord network = networks.get(networkId);
        return network == null ? List.of() : network.groups();
    }

    /**
     * Returns 0 both for an unknown network and for a group not configured in it, so callers
     * cannot tell those cases from a real priority of 0.
     */
    public int groupPriority(UUID networkId, String requestedGroup) {
        NetworkRecord network = networks.get(networkId);
        String group = StorageNetworkConfigurationPolicy.normalizeGroup(requestedGroup);
        if (network == null) {
            return 0;
        }
        return network.groupConfigurations().stream()
                .filter(configuration -> configuration.name().equals(group))
                .mapToInt(GroupConfiguration::priority)
                .findFirst()
                .orElse(0);
    }

    /**
     * Returns true without touching revision or dirty state when nothing changes. The check uses
     * record equality, and GroupConfiguration normalizes priority on construction, so both sides
     * compare normalized values.
     */
    public boolean setGroupPriority(UUID networkId, String requestedGroup, int priority) {
        NetworkRecord network = networks.get(networkId);
        String group = StorageNetworkConfigurationPolicy.normalizeGroup(requestedGroup);
        if (network == null || !network.groups().contains(group)) {
            return false;
        }
        List<GroupConfiguration> replacement = network.groupConfigurations().stream()
                .map(configuration -> configuration.name().equals(group)
                        ? new GroupConfiguration(group, priority)
                        : configuration)
                .toList();
        if (replacement.equals(network.groupConfigurations())) {
            return true;
        }
        networks.put(networkId, network.withGroupConfigurations(replacement));
        setDirty();
        return true;
    }

    /**
     * The cap counts the default group, so at most 255 further groups fit. New groups get priority
     * 0 and go after the existing ones.
     */
    public boolean addGroup(UUID networkId, String requestedGroup) {
        NetworkRecord network = networks.get(networkId);
        String group = StorageNetworkConfigurationPolicy.normalizeGroup(requestedGroup);
        if (network == null
                || network.groups().contains(group)
                || network.groupConfigurations().size() >= MAX_GROUPS_PER_NETWORK) {
            return false;
        }
        List<GroupConfiguration> replacement = new ArrayList<>(network.groupConfigurations());
        replacement.add(new GroupConfiguration(
                group, 0));
        networks.put(networkId, network.withGroupConfigurations(replacement));
        setDirty();
        return true;
    }

    public boolean deleteGroup(UUID networkId, String requestedGroup) {
        NetworkRecord network = networks.get(networkId);
        String group = StorageNetworkConfigurationPolicy.normalizeGroup(requestedGroup);
        if (!canDeleteGroup(network, group)) {
            return false;
        }
        List<GroupConfiguration> replacement = network.groupConfigurations().stream()
                .filter(configuration -> !configuration.name().equals(group)).toList();
        networks.put(networkId, network.withGroupConfigurations(replacement));
        setDirty();
        return true;
    }

    /**
     * The default group can never be deleted, and a group is deletable only when no member and no
     * transit row uses it, so deletion never triggers the constructor's move-to-default repair.
     */
    private static boolean canDeleteGroup(NetworkRecord network, String group) {
        return network != null
                && !group.equals("default")
                && network.groups().contains(group)
                && network.members().stream().noneMatch(member -> member.group().equals(group))
                && network.transit().stream().noneMatch(entry -> entry.key().group().equals(group));
    }

    /**
     * Scans every network's member list. join and the load repair keep each endpoint in at most
     * one network, so the first match is the only one.
     */
    public Optional<EndpointMembership> membership(UUID endpointId) {
        Objects.requireNonNull(endpointId, "endpointId");
        return networks.values().stream()
                .flatMap(network -> network.members().stream())
                .filter(member -> member.endpointId().equals(endpointId))
                .findFirst();
    }

    public Optional<UUID> networkOf(UUID endpointId) {
        Objects.requireNonNull(endpointId, "endpointId");
        return networks.values().stream()
                .filter(network -> network.members().stream()
                        .anyMatch(member -> member.endpointId().equals(endpointId)))
                .map(NetworkRecord::networkId)
                .findFirst();
    }

    /**
     * Moves an endpoint into a network, replacing any earlier membership anywhere. Disabled
     * members and unknown groups are refused here, because the NetworkRecord constructor would
     * otherwise drop or regroup them silently. A full network still accepts an endpoint that is
     * already its member, since that only replaces an entry.
     */
    public boolean join(UUID networkId, EndpointMembership membership) {
        Objects.requireNonNull(networkId, "networkId");
        Objects.requireNonNull(membership, "membership");
        NetworkRecord target = networks.get(networkId);
        if (target == null
                || membership.mode() == StorageAccessMode.DISABLED
                || !target.groups().contains(membership.group())) {
            return false;
        }
        boolean alreadyInTarget = target.members().stream()
                .anyMatch(existing -> existing.endpointId().equals(membership.endpointId()));
        if (!alreadyInTarget && target.members().size() >= MAX_MEMBERS_PER_NETWORK) {
            return false;
        }
        // Removes the endpoint from every network, the target included, which replaces the target
        // record. It is read again so the new member list builds on the current copy and not the
        // one fetched above.
        removeMembershipInternal(membership.endpointId());
        target = networks.get(networkId);
        List<EndpointMembership> replacement = new ArrayList<>(target.members());
        replacement.removeIf(existing -> existing.endpointId().equals(membership.endpointId()));
        // Appended at the end, so a re-joined endpoint moves to the end of the member order.
        replacement.add(membership);
        networks.put(networkId, target.withMembers(replacement));
        setDirty();
        return true;
    }

    /**
     * Returns false and leaves dirty state unchanged when the endpoint belongs to no network.
     */
    public boolean leave(UUID endpointId) {
        boolean removed = removeMembershipInternal(Objects.requireNonNull(endpointId, "endpointId"));
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * TransitKey normalizes the group before comparison, so callers may pass the raw group name. A
     * missing network or key gives 0.
     */
    public long transitAmount(UUID networkId, String group, StorageKey key) {
        NetworkRecord network = networks.get(networkId);
        if (network == null) {
            return 0L;
        }
        TransitKey transitKey = new TransitKey(group, key);
        return network.transit().stream()
                .filter(row -> row.key().equals(transitKey))
                .mapToLong(TransitEntry::amount)
                .findFirst()
                .orElse(0L);
    }

    /**
     * Room left before the stored amount would overflow a long. Example: a stored amount of 10
     * returns Long.MAX_VALUE - 10. A key with no row gets 0 once the network holds the maximum
     * number of rows, matching the check in addTransit.
     */
    public long transitCapacity(UUID networkId, String group, StorageKey key) {
        NetworkRecord network = networks.get(networkId);
        TransitKey transitKey = new TransitKey(group, key);
        if (network == null || !network.groups().contains(transitKey.group())) {
            return 0L;
        }
        long previous = network.transit().stream()
                .filter(row -> row.key().equals(transitKey))
                .mapToLong(TransitEntry::amount)
                .findFirst()
                .orElse(0L);
        if (previous == 0L && network.transit().size() >= MAX_TRANSIT_ROWS_PER_NETWORK) {
            return 0L;
        }
        return Long.MAX_VALUE - previous;
    }

    /**
     * Adds up to amount and returns how much was accepted, saturating at Long.MAX_VALUE instead of
     * overflowing. Example: with Long.MAX_VALUE - 5 stored and amount 10, accepted is 5 and the
     * row stores Long.MAX_VALUE. A further call then accepts 0 and changes nothing.
     */
    public long addTransit(UUID networkId, String group, StorageKey key, long amount) {
        if (amount <= 0L) {
            return 0L;
        }
        NetworkRecord network = networks.get(networkId);
        TransitKey transitKey = new TransitKey(group, key);
        if (network == null || !network.groups().contains(transitKey.group())) {
            return 0L;
        }
        List<TransitEntry> replacement = new ArrayList<>(network.transit());
        long previous = replacement.stream()
                .filter(row -> row.key().equals(transitKey))
                .mapToLong(TransitEntry::amount)
                .findFirst()
                .orElse(0L);
        // A new key needs a new row, so it is refused once the row cap is reached; an existing key
        // can always grow.
        if (previous == 0L && replacement.size() >= MAX_TRANSIT_ROWS_PER_NETWORK) {
            return 0L;
        }
        long accepted = Math.min(amount, Long.MAX_VALUE - previous);
        if (accepted <= 0L) {
            return 0L;
        }
        // The updated row is appended, but the NetworkRecord constructor re-sorts transit by group
        // and storage key string, so row order stays stable.
        replacement.removeIf(row -> row.key().equals(transitKey));
        replacement.add(new TransitEntry(transitKey, previous + accepted));
        networks.put(networkId, network.withTransit(replacement));
        setDirty();
        return accepted;
    }

    /**
     * Removes at most what is stored and returns the amount taken. Example: with 7 stored, a
     * request of 10 removes 7 and drops the row, since TransitEntry rejects a zero amount. With 7
     * stored, a request of 3 leaves a row of 4.
     */
    public long removeTransit(UUID networkId, String group, StorageKey key, long amount) {
        if (amount <= 0L) {
            return 0L;
        }
        NetworkRecord network = networks.get(networkId);
        if (network == null) {
            return 0L;
        }
        TransitKey transitKey = new TransitKey(group, key);
        List<TransitEntry> replacement = new ArrayList<>(network.transit());
        long previous = replacement.stream()
                .filter(row -> row.key().equals(transitKey))
                .mapToLong(TransitEntry::amount)
                .findFirst()
                .orElse(0L);
        long removed = Math.min(previous, amount);
        if (removed <= 0L) {
            return 0L;
        }
        replacement.removeIf(row -> row.key().equals(transitKey));
        if (previous > removed) {
            replacement.add(new TransitEntry(transitKey, previous - removed));
        }
        networks.put(networkId, network.withTransit(replacement));
        setDirty();
        return removed;
    }

    /**
     * Walks a snapshot of the entries while putting replacement records into the same map. It does
     * not call setDirty; callers decide that.
     */
    private boolean removeMembershipInternal(UUID endpointId) {
        boolean removed = false;
        for (Map.Entry<UUID, NetworkRecord> entry : new ArrayList<>(networks.entrySet())) {
            NetworkRecord network = entry.getValue();
            List<EndpointMembership> replacement = network.members().stream()
                    .filter(member -> !member.endpointId().equals(endpointId))
                    .toList();
            if (replacement.size() != network.members().size()) {
                networks.put(entry.getKey(), network.withMembers(replacement));
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Keeps each endpoint only in the first network, in map order, that lists it. Example: if
     * networks A then B both list endpoint E, A keeps E and B's copy is removed, and B's revision
     * rises by one through withMembers.
     */
    private void removeDuplicateMemberships() {
        Map<UUID, UUID> firstNetworkByEndpoint = new LinkedHashMap<>();
        for (Map.Entry<UUID, NetworkRecord> entry : new ArrayList<>(networks.entrySet())) {
            NetworkRecord network = entry.getValue();
            // putIfAbsent returns null only the first time an endpoint id is seen, which lets this
            // stateful filter keep exactly the first occurrence.
            List<EndpointMembership> unique = network.members().stream()
                    .filter(member -> firstNetworkByEndpoint.putIfAbsent(member.endpointId(), entry.getKey()) == null)
                    .toList();
            if (unique.size() != network.members().size()) {
                networks.put(entry.getKey(), network.withMembers(unique));
            }
        }
    }

    /**
     * Ordering by id string keeps the saved output the same across runs regardless of insertion
     * order.
     */
    private List<NetworkRecord> recordsForSave() {
        return networks.values().stream()
                .sorted(Comparator.comparing(record -> record.networkId().toString()))
                .toList();
    }

    private List<LegacyAlias> aliasesForSave() {
        return legacyAliases.entrySet().stream()
                .map(entry -> new LegacyAlias(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(alias -> alias.key().toString()))
                .toList();
    }

    /**
     * Hashes a fixed prefix, the key's record string form and a counter into a name-based UUID,
     * raising the counter until the result is unused. When suffix 0 is free, the same key always
     * yields the same id.
     */
    private UUID derivedLegacyId(LegacyAliasKey key) {
        int suffix = 0;
        UUID candidate;
        do {
            String seed = "etg-logistics-legacy:" + key + ":" + suffix++;
            candidate = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        } while (networks.containsKey(candidate));
        return candidate;
    }

    /**
     * Trims, falls back to the word Network plus the id's first eight characters when empty, and
     * cuts to 64 characters; the second trim removes spaces exposed at the cut. The result is
     * never empty, since the first character after the first trim is not whitespace.
     */
    private static String normalizeName(String requestedName, UUID networkId) {
        String normalized = requestedName == null ? "" : requestedName.trim();
        if (normalized.isEmpty()) {
            normalized = "Network " + networkId.toString().substring(0, 8);
        }
        return normalized.length() <= MAX_NETWORK_NAME_LENGTH
                ? normalized
                : normalized.substring(0, MAX_NETWORK_NAME_LENGTH).trim();
    }

    /**
     * Used when merging transit rows, so duplicate keys sum to Long.MAX_VALUE instead of wrapping
     * to a negative value.
     */
    private static long saturatingAdd(long first, long second) {
        try {
            return Math.addExact(first, second);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    public enum EndpointKind {
        STORAGE_INTERFACE,
        STATION_PORT
    }

    /**
     * Immutable snapshot of one network; mutators replace it whole through the with... methods,
     * each of which advances revision by one.
     */
    public record NetworkRecord(
            UUID networkId,
            String name,
            long revision,
            List<GroupConfiguration> groupConfigurations,
            List<EndpointMembership> members,
            List<TransitEntry> transit) {
        /**
         * A network saved without groups decodes with only the default group; each group entry may
         * be a plain string or an object through the compatibility codec.
         */
        private static final Codec<NetworkRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        UUID_CODEC.fieldOf("network_id").forGetter(NetworkRecord::networkId),
                        Codec.STRING.fieldOf("name").forGetter(NetworkRecord::name),
                        Codec.LONG.optionalFieldOf("revision", 0L).forGetter(NetworkRecord::revision),
                        GroupConfiguration.COMPATIBILITY_CODEC.listOf(0, MAX_GROUPS_PER_NETWORK)
                                .optionalFieldOf("groups", List.of(new GroupConfiguration(
                                        "default",
                                        0)))
                                .forGetter(NetworkRecord::groupConfigurations),
                        EndpointMembership.CODEC.listOf(0, MAX_MEMBERS_PER_NETWORK).optionalFieldOf("members", List.of())
                                .forGetter(NetworkRecord::members),
                        TransitEntry.CODEC.listOf(0, MAX_TRANSIT_ROWS_PER_NETWORK).optionalFieldOf("transit", List.of())
                                .forGetter(NetworkRecord::transit))
                .apply(instance, NetworkRecord::new));

        /**
         * The canonical constructor repairs its input on every build, including each with... copy
         * and each decode. A negative revision is raised to 0.
         */
        public NetworkRecord {
            Objects.requireNonNull(networkId, "networkId");
            name = normalizeName(name, networkId);
            revision = Math.max(0L, revision);

            LinkedHashMap<String, GroupConfiguration> uniqueGroups = new LinkedHashMap<>();
            for (GroupConfiguration configuration : Objects.requireNonNull(groupConfigurations, "groupConfigurations")) {
                uniqueGroups.putIfAbsent(configuration.name(), configuration);
            }
            // The default group is taken out and put back first, so it always leads the list with
            // its stored priority, or priority 0 if it was absent. A repeated group name keeps its
            // first configuration.
            GroupConfiguration defaultGroup = uniqueGroups.remove("default");
            LinkedHashMap<String, GroupConfiguration> orderedGroups = new LinkedHashMap<>();
            orderedGroups.put(
                    "default",
                    defaultGroup == null
                            ? new GroupConfiguration("default", 0)
                            : defaultGroup);
            orderedGroups.putAll(uniqueGroups);
            groupConfigurations = List.copyOf(orderedGroups.values());

            Map<UUID, EndpointMembership> uniqueMembers = new LinkedHashMap<>();
            for (EndpointMembership member : Objects.requireNonNull(members, "members")) {
                // Disabled members are dropped, members of unknown groups move to default, and a
                // repeated endpoint id keeps its first entry.
                if (member.mode() == StorageAccessMode.DISABLED) {
                    continue;
                }
                EndpointMembership normalized = orderedGroups.containsKey(member.group())
                        ? member
                        : member.withGroup("default");
                uniqueMembers.putIfAbsent(normalized.endpointId(), normalized);
            }
            members = List.copyOf(uniqueMembers.values());

            Map<TransitKey, Long> amounts = new LinkedHashMap<>();
            for (TransitEntry row : Objects.requireNonNull(transit, "transit")) {
                // Rows of unknown groups are folded into default, and rows that then share a key
                // are summed with saturation. Example: rows (old, K, 5) and (default, K, 3) with
                // group old absent become one row (default, K, 8).
                TransitKey key = orderedGroups.containsKey(row.key().group())
                        ? row.key()
                        : new TransitKey(
                                "default",
                                row.key().storageKey());
                amounts.merge(key, row.amount(), LogisticsNetworkSavedData::saturatingAdd);
            }
            // Sorted by group name, then storage key string, so transit order never depends on
            // insertion order.
            transit = amounts.entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<TransitKey, Long> entry) -> entry.getKey().group())
                            .thenComparing(entry -> entry.getKey().storageKey().toString()))
                    .map(entry -> new TransitEntry(entry.getKey(), entry.getValue()))
                    .toList();
        }

        public List<String> groups() {
            return groupConfigurations.stream().map(GroupConfiguration::name).toList();
        }

        private NetworkRecord withGroupConfigurations(List<GroupConfiguration> replacement) {
            return new NetworkRecord(
                    networkId, name, nextRevision(), replacement, members, transit);
        }

        private NetworkRecord withMembers(List<EndpointMembership> replacement) {
            return new NetworkRecord(
                    networkId, name, nextRevision(), groupConfigurations, replacement, transit);
        }

        private NetworkRecord withTransit(List<TransitEntry> replacement) {
            return new NetworkRecord(
                    networkId, name, nextRevision(), groupConfigurations, members, replacement);
        }

        /**
         * Saturates at Long.MAX_VALUE so a record edited that often keeps a non-negative revision.
         */
        private long nextRevision() {
            return revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L;
        }
    }

    /**
     * Name and priority pass through the storage policy's normalizers, so equality checks such as
     * the one in setGroupPriority compare normalized values.
     */
    public record GroupConfiguration(String name, int priority) {
        private static final Codec<GroupConfiguration> STRUCTURED_CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                                Codec.STRING.fieldOf("name").forGetter(GroupConfiguration::name),
                                Codec.INT.optionalFieldOf(
                                        "priority",
                                        0)
                                        .forGetter(GroupConfiguration::priority))
                        .apply(instance, GroupConfiguration::new));
        /**
         * Decodes either a bare group name, given priority 0, or a structured object; it always
         * encodes the structured form.
         */
        private static final Codec<GroupConfiguration> COMPATIBILITY_CODEC = Codec.either(
                        Codec.STRING, STRUCTURED_CODEC)
                .xmap(value -> value.map(
                        name -> new GroupConfiguration(
                                name, 0),
                        configuration -> configuration), Either::right);

        public GroupConfiguration {
            name = StorageNetworkConfigurationPolicy.normalizeGroup(name);
            priority = StorageNetworkConfigurationPolicy.normalizePriority(priority);
        }
    }

    public record EndpointMembership(
            UUID endpointId,
            String dimension,
            BlockPos pos,
            EndpointKind kind,
            StorageAccessMode mode,
            String group) {
        /**
         * kind defaults to STORAGE_INTERFACE and group to default when absent; mode is required.
         */
        private static final Codec<EndpointMembership> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        UUID_CODEC.fieldOf("endpoint_id").forGetter(EndpointMembership::endpointId),
                        Codec.STRING.fieldOf("dimension").forGetter(EndpointMembership::dimension),
                        BlockPos.CODEC.fieldOf("pos").forGetter(EndpointMembership::pos),
                        ENDPOINT_KIND_CODEC.optionalFieldOf("kind", EndpointKind.STORAGE_INTERFACE)
                                .forGetter(EndpointMembership::kind),
                        ACCESS_MODE_CODEC.fieldOf("mode").forGetter(EndpointMembership::mode),
                        Codec.STRING.optionalFieldOf("group", "default")
                                .forGetter(EndpointMembership::group))
                .apply(instance, EndpointMembership::new));

        public EndpointMembership {
            Objects.requireNonNull(endpointId, "endpointId");
            // A null or blank dimension becomes the overworld id, and pos is stored as an
            // immutable copy so a mutable position passed in cannot change it later.
            dimension = dimension == null || dimension.isBlank()
                    ? "minecraft:overworld"
                    : dimension.trim();
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(mode, "mode");
            group = StorageNetworkConfigurationPolicy.normalizeGroup(group);
        }

        private EndpointMembership withGroup(String replacement) {
            return new EndpointMembership(endpointId, dimension, pos, kind, mode, replacement);
        }
    }

    /**
     * A transit row is identified by group plus storage key; the group is normalized here so keys
     * built from raw names match stored ones.
     */
    public record TransitKey(String group, StorageKey storageKey) {
        private static final Codec<TransitKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("group").forGetter(TransitKey::group),
                        StorageKey.CODEC.fieldOf("storage_key").forGetter(TransitKey::storageKey))
                .apply(instance, TransitKey::new));

        public TransitKey {
            group = StorageNetworkConfigurationPolicy.normalizeGroup(group);
            Objects.requireNonNull(storageKey, "storageKey");
        }
    }

    public record TransitEntry(TransitKey key, long amount) {
        private static final Codec<TransitEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        TransitKey.CODEC.fieldOf("key").forGetter(TransitEntry::key),
                        Codec.LONG.fieldOf("amount").forGetter(TransitEntry::amount))
                .apply(instance, TransitEntry::new));

        /**
         * Zero and negative amounts are rejected, so removal must drop a row instead of storing 0.
         */
        public TransitEntry {
            Objects.requireNonNull(key, "key");
            if (amount <= 0L) {
                throw new IllegalArgumentException("Transit amount must be positive");
            }
        }
    }

    /**
     * Read-only view built by summaries.
     */
    public record NetworkSummary(UUID networkId, String name, int memberCount) {
        public NetworkSummary {
            Objects.requireNonNull(networkId, "networkId");
            Objects.requireNonNull(name, "name");
            if (memberCount < 0) {
                throw new IllegalArgumentException("Member count cannot be negative");
            }
        }
    }

    /**
     * Record equality over dimension, position and old id makes this the alias map key; a null and
     * a blank dimension both normalize to the overworld id, so they match the same entry.
     */
    private record LegacyAliasKey(String dimension, BlockPos controllerPos, UUID oldNetworkId) {
        private static final Codec<LegacyAliasKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("dimension").forGetter(LegacyAliasKey::dimension),
                        BlockPos.CODEC.fieldOf("controller_pos").forGetter(LegacyAliasKey::controllerPos),
                        UUID_CODEC.fieldOf("old_network_id").forGetter(LegacyAliasKey::oldNetworkId))
                .apply(instance, LegacyAliasKey::new));

        private LegacyAliasKey {
            dimension = dimension == null || dimension.isBlank()
                    ? "minecraft:overworld"
                    : dimension.trim();
            controllerPos = Objects.requireNonNull(controllerPos, "controllerPos").immutable();
            Objects.requireNonNull(oldNetworkId, "oldNetworkId");
        }
    }

    /**
     * Save form of one entry of the alias map.
     */
    private record LegacyAlias(LegacyAliasKey key, UUID networkId) {
        private static final Codec<LegacyAlias> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        LegacyAliasKey.CODEC.fieldOf("key").forGetter(LegacyAlias::key),
                        UUID_CODEC.fieldOf("network_id").forGetter(LegacyAlias::networkId))
                .apply(instance, LegacyAlias::new));

        private LegacyAlias {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(networkId, "networkId");
        }
    }
}
