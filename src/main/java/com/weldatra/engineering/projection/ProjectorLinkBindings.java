/*
 * Keeps a world-wide record of Projector Link Upgrade groups and mirrors each item's place in them
 * onto its custom data and display name. Two maps hold the state: groups keyed by group id, and a
 * reverse index from every bound upgrade id to its group. Public calls (rename, bind, clear,
 * membership) first resolve the item through membership(), which checks the item's stored upgrade
 * id against these maps and rewrites or clears the item mirror to match. Mutations replace the
 * immutable GroupRecord, update both maps, rewrite the mirrors and call setDirty so the codec
 * saves the new state.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.registry.ModItems;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * World-level authority for Projector Link Upgrade identity.
 *
 * <p>The item's custom data is mirrored from, but never treated as, the canonical truth.</p>
 */
public final class ProjectorLinkBindings extends SavedData {

    /** Maximum name length, measured in UTF-16 code units. */
    public static final int MAX_NAME_LENGTH = 32;

    /**
     * Keys written into the item's CUSTOM_DATA compound; upgrade and group ids are stored as UUID
     * strings, the role as one of the two role strings below.
     */
    private static final String TAG_UPGRADE_ID = "EtgProjectorLinkUpgradeId";
    private static final String TAG_GROUP_ID = "EtgProjectorLinkGroupId";
    private static final String TAG_ROLE = "EtgProjectorLinkRole";
    private static final String TAG_ORDINAL = "EtgProjectorLinkOrdinal";
    private static final String TAG_CONFIGURED_NAME = "EtgProjectorLinkConfiguredName";
    private static final String ROLE_PRIMARY = "primary";
    private static final String ROLE_SECONDARY = "secondary";

    /**
     * Stores UUIDs in their string form; an unparsable string becomes a DataResult error instead
     * of an exception escaping the decoder.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Invalid Projector Link Upgrade UUID: " + text);
        }
    }, UUID::toString);

    /**
     * Persists only the group list, which may be absent on decode; the reverse index is rebuilt
     * from it through the private constructor.
     */
    public static final Codec<ProjectorLinkBindings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GroupRecord.CODEC.listOf().optionalFieldOf("groups", List.of()).forGetter(ProjectorLinkBindings::records)
    ).apply(instance, ProjectorLinkBindings::new));

    /**
     * The default constructor supplies an empty instance when no saved data exists yet.
     */
    public static final SavedDataType<ProjectorLinkBindings> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projector_link_upgrade_bindings"),
            ProjectorLinkBindings::new,
            CODEC
    );

    /**
     * Groups keyed by group id, with each value replaced as a whole on every change.
     */
    private final Map<UUID, GroupRecord> groupsById = new HashMap<>();
    /**
     * Reverse index from each primary and secondary upgrade id to its group id; code that edits
     * groupsById keeps this in step so one lookup resolves any bound item.
     */
    private final Map<UUID, UUID> groupIdByUpgradeId = new HashMap<>();

    public ProjectorLinkBindings() {
    }

    /**
     * Used by the codec; each record goes through restore so duplicate or conflicting entries are
     * dropped instead of overwriting earlier ones.
     */
    private ProjectorLinkBindings(List<GroupRecord> records) {
        for (GroupRecord record : records) {
            restore(record);
        }
    }

    /**
     * Always stored on the overworld's data storage, so every dimension shares one instance per
     * server.
     */
    public static ProjectorLinkBindings get(MinecraftServer server) {
        return Objects.requireNonNull(server, "server").overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Reads only the item mirror and never consults the saved maps, so the answer can be stale;
     * membership() is the checked form.
     */
    public static Role itemRole(ItemStack upgrade) {
        if (upgrade == null || upgrade.isEmpty() || upgrade.getItem() != ModItems.PROJECTOR_LINK_UPGRADE.get()) {
            return Role.UNBOUND;
        }
        CompoundTag tag = customTag(upgrade);
        // Both ids must parse as UUIDs, otherwise the item counts as unbound whatever role string
        // it carries.
        if (readUuid(upgrade, TAG_UPGRADE_ID) == null || readUuid(upgrade, TAG_GROUP_ID) == null) {
            return Role.UNBOUND;
        }
        return switch (tag.getStringOr(TAG_ROLE, "")) {
            case ROLE_PRIMARY -> Role.PRIMARY;
            case ROLE_SECONDARY -> Role.SECONDARY;
            default -> Role.UNBOUND;
        };
    }

    /**
     * Stores only the server-normalized unbound Link name.  The authoritative identity is assigned on bind.
     */
    public MutationResult rename(ItemStack upgrade, String requestedName) {
        // Only a stack of exactly one upgrade item is accepted, so a name is never written to
        // several items sharing one stack.
        if (!isSingleUpgrade(upgrade)) {
            return MutationResult.rejected(Rejection.INVALID_UPGRADE);
        }
        // membership() also repairs the item mirror as a side effect, so a stale bound mirror is
        // cleared before this check.
        if (membership(upgrade).role() != Role.UNBOUND) {
            return MutationResult.rejected(Rejection.ALREADY_BOUND);
        }
        // The name is normalized before the blank test, so input made only of control characters
        // or section signs is rejected as blank.
        String name = normalizeName(requestedName);
        if (name.isBlank()) {
            return MutationResult.rejected(Rejection.BLANK_NAME);
        }
        writeConfiguredName(upgrade, name);
        upgrade.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // Accepted with no group id because renaming touches only the item, not the saved groups,
        // and so does not mark this data dirty.
        return MutationResult.accepted(null, 0L, 0);
    }

    /**
     * Assigns a fresh secondary ordinal to {@code secondaryUpgrade} and inserts it into the primary group.
     */
    public MutationResult bind(ItemStack primaryUpgrade, ItemStack secondaryUpgrade) {
        // Both items must be single upgrade stacks; a primary that is already a group's primary
        // may gain more secondaries.
        if (!isSingleUpgrade(primaryUpgrade) || !isSingleUpgrade(secondaryUpgrade)) {
            return MutationResult.rejected(Rejection.INVALID_UPGRADE);
        }
        Membership primaryMembership = membership(primaryUpgrade);
        if (primaryMembership.role() == Role.SECONDARY) {
            return MutationResult.rejected(Rejection.ROLE_CONFLICT);
        }
        Membership secondaryMembership = membership(secondaryUpgrade);
        if (secondaryMembership.role() != Role.UNBOUND) {
            return MutationResult.rejected(Rejection.SECONDARY_ALREADY_BOUND);
        }
        // Ids are created on demand, so an item never bound before gets one written to its custom
        // data here, even if a later check rejects the bind.
        UUID primaryUpgradeId = ensureUpgradeId(primaryUpgrade);
        UUID secondaryUpgradeId = ensureUpgradeId(secondaryUpgrade);
        // Guards against binding an item to itself or to a copy carrying the same stored upgrade
        // id.
        if (primaryUpgradeId.equals(secondaryUpgradeId)) {
            return MutationResult.rejected(Rejection.ROLE_CONFLICT);
        }

        GroupRecord existing;
        // An unbound primary starts a new group: it needs a configured name from rename, and
        // begins with no secondaries, next ordinal 1 and revision 0.
        if (primaryMembership.role() == Role.UNBOUND) {
            String primaryName = configuredName(primaryUpgrade);
            if (primaryName.isBlank()) {
                return MutationResult.rejected(Rejection.PRIMARY_NAME_REQUIRED);
            }
            existing = new GroupRecord(UUID.randomUUID(), primaryUpgradeId, primaryName, List.of(), 1, 0L);
        } else {
            existing = groupsById.get(primaryMembership.groupId());
            // The item claims primary but the saved group is gone or owned by another upgrade id,
            // so its mirror is cleared while the configured name is kept.
            if (existing == null || !existing.primaryUpgradeId().equals(primaryUpgradeId)) {
                clearBindingMirror(primaryUpgrade, true);
                return MutationResult.rejected(Rejection.PRIMARY_NOT_FOUND);
            }
        }

        // Ordinals come from the counter, not the list size, so removed ordinals are never reused:
        // after binding ordinals 1 and 2 and clearing 1, the next bind still gets 3.
        int ordinal = existing.nextSecondaryOrdinal();
        List<SecondaryRecord> secondaries = new ArrayList<>(existing.secondaries());
        secondaries.add(new SecondaryRecord(secondaryUpgradeId, ordinal));
        GroupRecord updated = new GroupRecord(existing.groupId(), existing.primaryUpgradeId(), existing.name(),
                secondaries, ordinal + 1, existing.revision() + 1L);
        // Both upgrade ids are indexed to the group before the mirrors are written, keeping the
        // saved state and items consistent.
        groupsById.put(updated.groupId(), updated);
        groupIdByUpgradeId.put(updated.primaryUpgradeId(), updated.groupId());
        groupIdByUpgradeId.put(secondaryUpgradeId, updated.groupId());
        // The secondary mirror looks up its upgrade id by this ordinal, which is present because
        // it was just added.
        writeBindingMirror(primaryUpgrade, updated, Role.PRIMARY, 0);
        writeBindingMirror(secondaryUpgrade, updated, Role.SECONDARY, ordinal);
        setDirty();
        return MutationResult.accepted(updated.groupId(), updated.revision(), ordinal);
    }

    /**
     * Clears one secondary, or a primary plus all retained secondaries when the primary is cleared.
     */
    public MutationResult clear(ItemStack upgrade) {
        if (!isSingleUpgrade(upgrade)) {
            return MutationResult.rejected(Rejection.INVALID_UPGRADE);
        }
        Membership membership = membership(upgrade);
        // A group id on the membership without a bound role, or the reverse, is treated as not
        // bound.
        if (membership.role() == Role.UNBOUND || membership.groupId() == null) {
            return MutationResult.rejected(Rejection.NOT_BOUND);
        }
        GroupRecord group = groupsById.get(membership.groupId());
        if (group == null) {
            clearBindingMirror(upgrade, membership.role() == Role.PRIMARY);
            return MutationResult.rejected(Rejection.PRIMARY_NOT_FOUND);
        }

        // Clearing the primary removes the whole group and unindexes every secondary, but only the
        // primary item's mirror is touched here; each secondary item is found unbound and cleared
        // the next time membership() reads it.
        if (membership.role() == Role.PRIMARY) {
            groupsById.remove(group.groupId());
            groupIdByUpgradeId.remove(group.primaryUpgradeId());
            for (SecondaryRecord secondary : group.secondaries()) {
                groupIdByUpgradeId.remove(secondary.upgradeId());
            }
            clearBindingMirror(upgrade, true);
            setDirty();
            // The group is gone, so the returned revision is the last saved one plus one.
            return MutationResult.accepted(group.groupId(), group.revision() + 1L, 0);
        }

        UUID upgradeId = readUuid(upgrade, TAG_UPGRADE_ID);
        if (upgradeId == null) {
            clearBindingMirror(upgrade, false);
            return MutationResult.rejected(Rejection.NOT_BOUND);
        }
        // Filters by upgrade id; if nothing was removed, the index and group disagree and the item
        // is simply cleared.
        List<SecondaryRecord> remaining = group.secondaries().stream()
                .filter(secondary -> !secondary.upgradeId().equals(upgradeId))
                .toList();
        if (remaining.size() == group.secondaries().size()) {
            clearBindingMirror(upgrade, false);
            return MutationResult.rejected(Rejection.NOT_BOUND);
        }
        // nextSecondaryOrdinal is carried over unchanged so the freed ordinal stays retired.
        GroupRecord updated = new GroupRecord(group.groupId(), group.primaryUpgradeId(), group.name(), remaining,
                group.nextSecondaryOrdinal(), group.revision() + 1L);
        groupsById.put(updated.groupId(), updated);
        groupIdByUpgradeId.remove(upgradeId);
        clearBindingMirror(upgrade, false);
        setDirty();
        return MutationResult.accepted(updated.groupId(), updated.revision(), membership.ordinal());
    }

    /**
     * Resolves the item against the saved maps and rewrites its mirror to match, so calling it on
     * a stale item repairs it; the returned display name matches what the mirror writes.
     */
    public Membership membership(ItemStack upgrade) {
        if (upgrade == null || upgrade.isEmpty() || upgrade.getItem() != ModItems.PROJECTOR_LINK_UPGRADE.get()) {
            return Membership.unbound();
        }
        UUID upgradeId = readUuid(upgrade, TAG_UPGRADE_ID);
        // With no valid upgrade id, bound fields are cleared; a configured name set by rename
        // survives only if it is non-blank.
        if (upgradeId == null) {
            clearBindingMirror(upgrade, !configuredName(upgrade).isBlank());
            return Membership.unbound();
        }
        UUID groupId = groupIdByUpgradeId.get(upgradeId);
        GroupRecord group = groupId == null ? null : groupsById.get(groupId);
        if (group == null) {
            clearBindingMirror(upgrade, !configuredName(upgrade).isBlank());
            return Membership.unbound();
        }
        // Primary ordinal is reported as 0 since secondary ordinals start at 1.
        if (group.primaryUpgradeId().equals(upgradeId)) {
            writeBindingMirror(upgrade, group, Role.PRIMARY, 0);
            return new Membership(Role.PRIMARY, group.groupId(), group.primaryUpgradeId(), group.name(), 0,
                    group.revision(), group.secondaries().size());
        }
        // The index pointed at a group that no longer lists this secondary, so the stale index
        // entry is dropped along with the mirror.
        SecondaryRecord secondary = group.secondary(upgradeId);
        if (secondary == null) {
            groupIdByUpgradeId.remove(upgradeId);
            clearBindingMirror(upgrade, false);
            return Membership.unbound();
        }
        writeBindingMirror(upgrade, group, Role.SECONDARY, secondary.ordinal());
        // Secondary display names append the ordinal, e.g. group "Lab" and ordinal 2 give "Lab-2".
        return new Membership(Role.SECONDARY, group.groupId(), group.primaryUpgradeId(),
                group.name() + "-" + secondary.ordinal(), secondary.ordinal(), group.revision(),
                group.secondaries().size());
    }

    /**
     * Earlier records win: a later group with a taken group id or primary id is skipped, and a
     * secondary already indexed elsewhere or equal to the primary is dropped from this group.
     */
    private void restore(GroupRecord record) {
        if (groupsById.containsKey(record.groupId()) || groupIdByUpgradeId.containsKey(record.primaryUpgradeId())) {
            return;
        }
        List<SecondaryRecord> accepted = new ArrayList<>();
        for (SecondaryRecord secondary : record.secondaries()) {
            if (secondary.upgradeId().equals(record.primaryUpgradeId())
                    || groupIdByUpgradeId.containsKey(secondary.upgradeId())) {
                continue;
            }
            accepted.add(secondary);
            groupIdByUpgradeId.put(secondary.upgradeId(), record.groupId());
        }
        GroupRecord restored = new GroupRecord(record.groupId(), record.primaryUpgradeId(), record.name(), accepted,
                record.nextSecondaryOrdinal(), record.revision());
        groupsById.put(restored.groupId(), restored);
        groupIdByUpgradeId.put(restored.primaryUpgradeId(), restored.groupId());
    }

    /**
     * Sorted by group id so saves list groups in a stable order regardless of HashMap iteration.
     */
    private List<GroupRecord> records() {
        return groupsById.values().stream().sorted((left, right) -> left.groupId().compareTo(right.groupId())).toList();
    }

    private static boolean isSingleUpgrade(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getCount() == 1
                && stack.getItem() == ModItems.PROJECTOR_LINK_UPGRADE.get();
    }

    /**
     * Returns the stored upgrade id when it parses, otherwise creates one and writes it into the
     * item.
     */
    private static UUID ensureUpgradeId(ItemStack stack) {
        UUID existing = readUuid(stack, TAG_UPGRADE_ID);
        if (existing != null) {
            return existing;
        }
        UUID created = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(TAG_UPGRADE_ID, created.toString()));
        return created;
    }

    /**
     * A missing, blank or malformed value all read as null, so callers treat bad data as an absent
     * id.
     */
    private static @Nullable UUID readUuid(ItemStack stack, String key) {
        String encoded = customTag(stack).getStringOr(key, "");
        if (encoded.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(encoded);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String configuredName(ItemStack stack) {
        return normalizeName(customTag(stack).getStringOr(TAG_CONFIGURED_NAME, ""));
    }

    private static void writeConfiguredName(ItemStack stack, String name) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(TAG_CONFIGURED_NAME, name));
    }

    /**
     * Writes the full bound state; a primary keeps its configured name so it survives a later
     * clear, while a secondary drops any name it had.
     */
    private static void writeBindingMirror(ItemStack stack, GroupRecord group, Role role, int ordinal) {
        String displayName = role == Role.PRIMARY ? group.name() : group.name() + "-" + ordinal;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // secondaryByOrdinal throws here if the group has no secondary with this ordinal, so
            // callers must pass an ordinal present in the group.
            tag.putString(TAG_UPGRADE_ID, role == Role.PRIMARY
                    ? group.primaryUpgradeId().toString()
                    : Objects.requireNonNull(group.secondaryByOrdinal(ordinal), "secondary").upgradeId().toString());
            tag.putString(TAG_GROUP_ID, group.groupId().toString());
            tag.putString(TAG_ROLE, role == Role.PRIMARY ? ROLE_PRIMARY : ROLE_SECONDARY);
            tag.putInt(TAG_ORDINAL, ordinal);
            if (role == Role.PRIMARY) {
                tag.putString(TAG_CONFIGURED_NAME, group.name());
            } else {
                tag.remove(TAG_CONFIGURED_NAME);
            }
        });
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(displayName));
    }

    /**
     * The upgrade id is never removed, so a cleared item keeps its identity for a later bind.
     */
    private static void clearBindingMirror(ItemStack stack, boolean preserveConfiguredName) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The name is read before the update so the custom name can be restored from it
        // afterwards.
        String retainedName = preserveConfiguredName ? configuredName(stack) : "";
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(TAG_GROUP_ID);
            tag.remove(TAG_ROLE);
            tag.remove(TAG_ORDINAL);
            if (!preserveConfiguredName) {
                tag.remove(TAG_CONFIGURED_NAME);
            }
        });
        // With no retained name the custom name is removed, reverting the item to its default
        // name.
        if (retainedName.isBlank()) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(retainedName));
        }
    }

    /**
     * Absent custom data reads as an empty compound, so lookups fall back to their defaults.
     */
    private static CompoundTag customTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Drops ISO control characters and the section sign, trims, then cuts to 32 code units and
     * trims again; e.g. "  Lab\n " becomes "Lab", and a cut ending in a space yields 31 units.
     */
    private static String normalizeName(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        StringBuilder safeName = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character) && character != '\u00a7') {
                safeName.append(character);
            }
        }
        String normalized = safeName.toString().trim();
        if (normalized.length() > MAX_NAME_LENGTH) {
            normalized = normalized.substring(0, MAX_NAME_LENGTH).trim();
        }
        return normalized;
    }

    /**
     * UNBOUND also covers items that are not upgrades or whose mirror is invalid.
     */
    public enum Role {
        UNBOUND,
        PRIMARY,
        SECONDARY
    }

    /**
     * Reasons a mutation was refused; rejected results carry exactly one of these.
     */
    public enum Rejection {
        INVALID_UPGRADE,
        BLANK_NAME,
        PRIMARY_NAME_REQUIRED,
        PRIMARY_NOT_FOUND,
        SECONDARY_ALREADY_BOUND,
        ALREADY_BOUND,
        NOT_BOUND,
        ROLE_CONFLICT
    }

    public record Membership(Role role, @Nullable UUID groupId, @Nullable UUID primaryUpgradeId,
            String displayName, int ordinal, long revision, int secondaryCount) {
        /**
         * Negative numbers are clamped to 0 rather than rejected; group ids stay null only for the
         * unbound form.
         */
        public Membership {
            Objects.requireNonNull(role, "role");
            displayName = Objects.requireNonNull(displayName, "displayName");
            ordinal = Math.max(0, ordinal);
            revision = Math.max(0L, revision);
            secondaryCount = Math.max(0, secondaryCount);
        }

        public static Membership unbound() {
            return new Membership(Role.UNBOUND, null, null, "", 0, 0L, 0);
        }
    }

    public record MutationResult(@Nullable UUID groupId, long revision, int secondaryOrdinal,
            @Nullable Rejection rejection) {
        /**
         * An accepted result may have a null group id, as rename does, but a result with a group
         * id can never carry a rejection.
         */
        public MutationResult {
            revision = Math.max(0L, revision);
            secondaryOrdinal = Math.max(0, secondaryOrdinal);
            if (groupId != null && rejection != null) {
                throw new IllegalArgumentException("Accepted Projector Link mutation cannot have a rejection");
            }
        }

        private static MutationResult accepted(@Nullable UUID groupId, long revision, int secondaryOrdinal) {
            return new MutationResult(groupId, revision, secondaryOrdinal, null);
        }

        private static MutationResult rejected(Rejection rejection) {
            return new MutationResult(null, 0L, 0, Objects.requireNonNull(rejection, "rejection"));
        }

        /**
         * Success is judged only by the missing rejection, not by the group id.
         */
        public boolean accepted() {
            return rejection == null;
        }
    }

    private record SecondaryRecord(UUID upgradeId, int ordinal) {
        private static final Codec<SecondaryRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("upgrade_id").forGetter(SecondaryRecord::upgradeId),
                Codec.INT.fieldOf("ordinal").forGetter(SecondaryRecord::ordinal)
        ).apply(instance, SecondaryRecord::new));

        /**
         * Ordinal 0 belongs to the primary, so secondaries must be 1 or higher; a bad saved
         * ordinal throws during decode.
         */
        private SecondaryRecord {
            Objects.requireNonNull(upgradeId, "upgradeId");
            if (ordinal < 1) {
                throw new IllegalArgumentException("Secondary Projector Link ordinal must be positive");
            }
        }
    }

    private record GroupRecord(UUID groupId, UUID primaryUpgradeId, String name, List<SecondaryRecord> secondaries,
            int nextSecondaryOrdinal, long revision) {
        private static final Codec<GroupRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("group_id").forGetter(GroupRecord::groupId),
                UUID_CODEC.fieldOf("primary_upgrade_id").forGetter(GroupRecord::primaryUpgradeId),
                Codec.STRING.fieldOf("name").forGetter(GroupRecord::name),
                SecondaryRecord.CODEC.listOf().optionalFieldOf("secondaries", List.of()).forGetter(GroupRecord::secondaries),
                Codec.INT.optionalFieldOf("next_secondary_ordinal", 1).forGetter(GroupRecord::nextSecondaryOrdinal),
                Codec.LONG.optionalFieldOf("revision", 0L).forGetter(GroupRecord::revision)
        ).apply(instance, GroupRecord::new));

        /**
         * Normalizes decoded or built groups: the name is re-normalized and must stay non-blank,
         * and secondaries equal to the primary or repeating an earlier id or ordinal are dropped
         * in list order.
         */
        private GroupRecord {
            Objects.requireNonNull(groupId, "groupId");
            Objects.requireNonNull(primaryUpgradeId, "primaryUpgradeId");
            name = normalizeName(name);
            if (name.isBlank()) {
                throw new IllegalArgumentException("Primary Projector Link name must not be blank");
            }
            LinkedHashSet<UUID> seenUpgradeIds = new LinkedHashSet<>();
            LinkedHashSet<Integer> seenOrdinals = new LinkedHashSet<>();
            List<SecondaryRecord> normalized = new ArrayList<>();
            int highestOrdinal = 0;
            for (SecondaryRecord secondary : Objects.requireNonNull(secondaries, "secondaries")) {
                if (secondary.upgradeId().equals(primaryUpgradeId)
                        || !seenUpgradeIds.add(secondary.upgradeId())
                        || !seenOrdinals.add(secondary.ordinal())) {
                    continue;
                }
                normalized.add(secondary);
                highestOrdinal = Math.max(highestOrdinal, secondary.ordinal());
            }
            // Secondaries are kept sorted by ordinal in an immutable copy.
            normalized.sort((left, right) -> Integer.compare(left.ordinal(), right.ordinal()));
            secondaries = List.copyOf(normalized);
            // The counter is raised above the highest kept ordinal, e.g. ordinals [2, 5] with a
            // stored next of 3 become next 6, so a fresh bind cannot collide.
            nextSecondaryOrdinal = Math.max(Math.max(1, nextSecondaryOrdinal), highestOrdinal + 1);
            revision = Math.max(0L, revision);
        }

        /**
         * Linear scans are used since groups are small lists.
         */
        private @Nullable SecondaryRecord secondary(UUID upgradeId) {
            for (SecondaryRecord secondary : secondaries) {
                if (secondary.upgradeId().equals(upgradeId)) {
                    return secondary;
                }
            }
            return null;
        }

        private @Nullable SecondaryRecord secondaryByOrdinal(int ordinal) {
            for (SecondaryRecord secondary : secondaries) {
                if (secondary.ordinal() == ordinal) {
                    return secondary;
                }
            }
            return null;
        }
    }
}
