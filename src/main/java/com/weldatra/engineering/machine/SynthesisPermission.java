/*
 * Models how an item may be synthesised: no permission, an intrinsic permission, or a permission
 * tied to a set of item ids. The compact constructor normalises the ids and requires that only the
 * item-based mode carries ids and that it carries at least one. Factories return shared NONE and
 * INTRINSIC instances, and fromLegacyMethod maps older method id strings onto these modes.
 */
package com.weldatra.engineering.machine;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** An immutable item synthesis permission. */
public record SynthesisPermission(Mode mode, List<Identifier> itemAlternatives) {
    public static final int MAX_ITEM_ALTERNATIVES = 256;
    public static final int MAX_LEGACY_METHOD_ID_LENGTH = 128;

    /** Legacy method id for vanilla crafting. */
    public static final String LEGACY_CRAFTING_METHOD = "minecraft:crafting";

    /** Legacy method id for the energy workbench. */
    public static final String LEGACY_ENERGY_WORKBENCH_METHOD = "etg_engineering:energy_workbench";

    /**
     * Sharing these instances is possible because both modes require an empty item list.
     */
    private static final SynthesisPermission NONE = new SynthesisPermission(Mode.NONE, List.of());
    private static final SynthesisPermission INTRINSIC = new SynthesisPermission(Mode.INTRINSIC, List.of());

    public SynthesisPermission {
        mode = Objects.requireNonNull(mode, "mode");
        // Normalisation runs before the mode checks, so duplicates collapse before counting; a
        // list of repeats of one id counts as one item.
        itemAlternatives = normalizeItemAlternatives(itemAlternatives);
        if (mode == Mode.JEI_CRAFTING_STATIONS && itemAlternatives.isEmpty()) {
            throw new IllegalArgumentException("JEI crafting-station permission requires at least one item");
        }
        if (mode != Mode.JEI_CRAFTING_STATIONS && !itemAlternatives.isEmpty()) {
            throw new IllegalArgumentException("Only JEI crafting-station permission may carry item alternatives");
        }
    }

    public static SynthesisPermission none() {
        return NONE;
    }

    public static SynthesisPermission intrinsic() {
        return INTRINSIC;
    }

    public static SynthesisPermission jeiCraftingStations(Collection<Identifier> itemAlternatives) {
        // List.copyOf rejects null elements, so a null id fails here with NullPointerException
        // before normalisation.
        return new SynthesisPermission(Mode.JEI_CRAFTING_STATIONS, List.copyOf(itemAlternatives));
    }

    /**
     * Maps a legacy method id to a permission. Blank ids map to none, the
     * known crafting and workbench ids map to intrinsic, and any other id is
     * rejected.
     */
    public static SynthesisPermission fromLegacyMethod(String methodId) {
        // A null or whitespace-only id is treated as blank and gives none. Surrounding spaces are
        // trimmed before the exact comparisons.
        String normalized = methodId == null ? "" : methodId.trim();
        if (normalized.isEmpty()) {
            return none();
        }
        if (LEGACY_CRAFTING_METHOD.equals(normalized)) {
            return intrinsic();
        }
        if (LEGACY_ENERGY_WORKBENCH_METHOD.equals(normalized)) {
            return intrinsic();
        }
        throw new IllegalArgumentException("Legacy JEI item permission must be recorded again");
    }

    public static List<Identifier> normalizeItemAlternatives(Collection<Identifier> itemAlternatives) {
        Objects.requireNonNull(itemAlternatives, "itemAlternatives");
        // Sorting by string form after removing duplicates gives one canonical order, so two
        // permissions with the same ids in different orders are equal records.
        List<Identifier> normalized = itemAlternatives.stream()
                .map(itemId -> Objects.requireNonNull(itemId, "item alternative"))
                .distinct()
                .sorted(Comparator.comparing(Identifier::toString))
                .toList();
        // The cap applies to distinct ids; for example, 300 inputs containing 100 repeats pass as
        // 200.
        if (normalized.size() > MAX_ITEM_ALTERNATIVES) {
            throw new IllegalArgumentException("Too many JEI crafting-station alternatives");
        }
        return normalized;
    }

    public boolean requiresPlugin() {
        // True for both INTRINSIC and JEI_CRAFTING_STATIONS.
        return mode != Mode.NONE;
    }

    public enum Mode {
        /** No permission; no plugin is required. */
        NONE("none"),

        /** Permission without item alternatives. */
        INTRINSIC("intrinsic"),

        /** Requires at least one item alternative. */
        JEI_CRAFTING_STATIONS("jei_crafting_stations");

        private final String serializedName;

        Mode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Matching is exact and case-sensitive. A null or unknown name throws
         * IllegalArgumentException instead of falling back to a default.
         */
        public static Mode fromSerializedName(String value) {
            for (Mode mode : values()) {
                if (mode.serializedName.equals(value)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknown synthesis permission mode");
        }
    }
}
