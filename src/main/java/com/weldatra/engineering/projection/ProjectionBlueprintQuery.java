/*
 * Filters blueprint library entries by case-insensitive substring constraints on text fields, an
 * exact revision and an inclusive block-count range. A Builder or one of the single-constraint
 * factories collects raw values, and the constructor normalizes them once: strings are trimmed and
 * lowercased, and numbers below ANY_INT are raised to it. matches wraps a library entry in an
 * EntryView and requires every set constraint to hold, while an unset one accepts anything.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ProjectionBlueprintQuery {
    /**
     * Sentinel meaning no numeric constraint. Because the constructor clamps with Math.max, any
     * negative input also becomes unconstrained: revision(-7) is stored as -1 and matches every
     * revision.
     */
    private static final int ANY_INT = -1;
    /**
     * Stored normalized; an empty string means the field places no constraint.
     */
    private final String text;
    private final String id;
    private final String name;
    private final String owner;
    private final String checksum;
    private final String exportPolicy;
    private final int revision;
    private final int minBlocks;
    private final int maxBlocks;

    private ProjectionBlueprintQuery(Builder builder) {
        this.text = normalize(builder.text);
        this.id = normalize(builder.id);
        this.name = normalize(builder.name);
        this.owner = normalize(builder.owner);
        this.checksum = normalize(builder.checksum);
        this.exportPolicy = normalize(builder.exportPolicy);
        this.revision = Math.max(ANY_INT, builder.revision);
        this.minBlocks = Math.max(ANY_INT, builder.minBlocks);
        this.maxBlocks = Math.max(ANY_INT, builder.maxBlocks);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ProjectionBlueprintQuery text(String query) {
        return builder().text(query).build();
    }

    /**
     * Builds a query with exactly one field constraint; a null field throws, while a null value
     * becomes an empty constraint that matches everything.
     */
    public static ProjectionBlueprintQuery contains(Field field, String value) {
        Objects.requireNonNull(field, "field");
        Builder builder = builder();
        return switch (field) {
            case ID -> builder.id(value).build();
            case NAME -> builder.name(value).build();
            case OWNER -> builder.owner(value).build();
            case CHECKSUM -> builder.checksum(value).build();
            case EXPORT_POLICY -> builder.exportPolicy(value).build();
        };
    }

    public static ProjectionBlueprintQuery revision(int revision) {
        return builder().revision(revision).build();
    }

    public static ProjectionBlueprintQuery minBlocks(int blocks) {
        return builder().minBlocks(blocks).build();
    }

    public static ProjectionBlueprintQuery maxBlocks(int blocks) {
        return builder().maxBlocks(blocks).build();
    }

    /**
     * Keeps input order; a null or empty list gives an empty unmodifiable list instead of
     * throwing.
     */
    public List<ProjectionBlueprintLibrary.Entry> filter(List<ProjectionBlueprintLibrary.Entry> entries) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        return entries.stream()
                .filter(this::matches)
                .toList();
    }

    public boolean matches(ProjectionBlueprintLibrary.Entry entry) {
        Objects.requireNonNull(entry, "entry");
        return matches(new LibraryEntryView(entry));
    }

    /**
     * Every constraint must pass. Entry values are normalized on each call, so comparisons are
     * case-insensitive on both sides; a null entry field becomes empty, which only satisfies a
     * blank constraint.
     */
    public boolean matches(EntryView entry) {
        Objects.requireNonNull(entry, "entry");
        return matchesText(entry)
                && contains(normalize(entry.id()), id)
                && contains(normalize(entry.name()), name)
                && contains(normalize(entry.owner()), owner)
                && contains(normalize(entry.checksum()), checksum)
                && contains(normalize(entry.exportPolicy()), exportPolicy)
                && matchesRevision(entry)
                && matchesBlockCount(entry);
    }

    /**
     * True only when no constraint is set, in which case matches accepts every entry.
     */
    public boolean isBlank() {
        return text.isBlank()
                && id.isBlank()
                && name.isBlank()
                && owner.isBlank()
                && checksum.isBlank()
                && exportPolicy.isBlank()
                && revision == ANY_INT
                && minBlocks == ANY_INT
                && maxBlocks == ANY_INT;
    }

    /**
     * The free-text term passes if it appears in any string field, or if it equals the revision
     * written in decimal. With text "3", an entry whose revision is 3 matches even if no field
     * contains 3; text "03" would need a substring hit instead.
     */
    private boolean matchesText(EntryView entry) {
        if (text.isBlank()) {
            return true;
        }
        return contains(normalize(entry.id()), text)
                || contains(normalize(entry.name()), text)
                || contains(normalize(entry.owner()), text)
                || contains(normalize(entry.checksum()), text)
                || contains(normalize(entry.exportPolicy()), text)
                || Integer.toString(entry.revision()).equals(text);
    }

    private boolean matchesRevision(EntryView entry) {
        return revision == ANY_INT || entry.revision() == revision;
    }

    /**
     * Both bounds are inclusive. If minBlocks exceeds maxBlocks, say 10 and 5, no entry can
     * satisfy both and the query matches nothing.
     */
    private boolean matchesBlockCount(EntryView entry) {
        return (minBlocks == ANY_INT || entry.blockCount() >= minBlocks)
                && (maxBlocks == ANY_INT || entry.blockCount() <= maxBlocks);
    }

    /**
     * Expects both arguments already normalized; a blank query always passes.
     */
    private static boolean contains(String value, String query) {
        return query.isBlank() || value.contains(query);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, so the same query matches
     * the same entries everywhere.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * label() supplies a readable field name; matching does not use it.
     */
    public enum Field {
        ID("id"),
        NAME("name"),
        OWNER("owner"),
        CHECKSUM("checksum"),
        EXPORT_POLICY("export policy");

        private final String label;

        Field(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Read-only view of the fields a query inspects, letting callers match data other than library
     * entries.
     */
    public interface EntryView {
        String id();

        String name();

        String owner();

        String checksum();

        String exportPolicy();

        int revision();

        int blockCount();
    }

    /**
     * Adapts a library entry: owner is read from the entry's author, the export policy is compared
     * by its id, and the block count comes from the entry's blueprint data.
     */
    private record LibraryEntryView(ProjectionBlueprintLibrary.Entry entry) implements EntryView {
        private LibraryEntryView {
            Objects.requireNonNull(entry, "entry");
        }

        @Override
        public String id() {
            return entry.id();
        }

        @Override
        public String name() {
            return entry.name();
        }

        @Override
        public String owner() {
            return entry.author();
        }

        @Override
        public String checksum() {
            return entry.checksum();
        }

        @Override
        public String exportPolicy() {
            return entry.exportPolicy().id();
        }

        @Override
        public int revision() {
            return entry.revision();
        }

        @Override
        public int blockCount() {
            return entry.data().blockCount();
        }
    }

    /**
     * Setters store values raw, including null; trimming, lowercasing and clamping happen only in
     * build, through the constructor. Unset fields keep the empty-string and ANY_INT defaults.
     */
    public static final class Builder {
        private String text = "";
        private String id = "";
        private String name = "";
        private String owner = "";
        private String checksum = "";
        private String exportPolicy = "";
        private int revision = ANY_INT;
        private int minBlocks = ANY_INT;
        private int maxBlocks = ANY_INT;

        private Builder() {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder checksum(String checksum) {
            this.checksum = checksum;
            return this;
        }

        public Builder exportPolicy(String exportPolicy) {
            this.exportPolicy = exportPolicy;
            return this;
        }

        public Builder revision(int revision) {
            this.revision = revision;
            return this;
        }

        public Builder minBlocks(int minBlocks) {
            this.minBlocks = minBlocks;
            return this;
        }

        public Builder maxBlocks(int maxBlocks) {
            this.maxBlocks = maxBlocks;
            return this;
        }

        public ProjectionBlueprintQuery build() {
            return new ProjectionBlueprintQuery(this);
        }
    }
}
