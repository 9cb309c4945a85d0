/*
 * Saves a machine's queued recipes as a list of child records and loads them back, tolerating
 * malformed rows and rows written in older layouts. write tags each row with a schema number. Rows
 * that have a real grid pattern store the output stack and the non-empty slots. Every row also
 * gets a flat output and ingredient summary that the legacy reader can rebuild from. readWithStats
 * sends each row to readLegacyRecipe or readCurrentRecipe by its schema number and drops rows with
 * a bad index, a bad count, a repeated index or an unreadable recipe. Entry runs its recipe
 * through copyRecipe both when it is built and when it is read.
 */
package com.weldatra.engineering.machine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ComprehensiveStationQueueCodec {
    public static final int LEGACY_SCHEMA = 1;
    public static final int SINGLE_METHOD_SCHEMA = 2;
    public static final int CURRENT_SCHEMA = 3;
    /**
     * MAX_PERSISTED_ROWS bounds both the accepted index range and the number of rows written.
     * MAX_ROWS_TO_SCAN bounds how many rows a read examines, rejected ones included.
     */
    public static final int MAX_PERSISTED_ROWS = 256;
    public static final int MAX_ROWS_TO_SCAN = 512;

    private static final String TAG_SCHEMA = "QueueSchema";
    private static final String TAG_INDEX = "Index";
    private static final String TAG_COUNT = "Count";
    private static final String TAG_RECIPE = "ComprehensiveStationRecipe";
    private static final String TAG_OUTPUT_STACK = "QueueOutputStack";
    private static final String TAG_PATTERN = "QueuePattern";
    private static final String TAG_SLOT = "Slot";
    private static final String TAG_STACK = "Stack";
    private static final String TAG_SEMANTIC_FINGERPRINT = "SemanticFingerprint";
    private static final String TAG_SYNTHESIS_METHOD = "SynthesisMethod";
    private static final String TAG_SYNTHESIS_PERMISSION_MODE = "SynthesisPermissionMode";
    private static final String TAG_SYNTHESIS_PERMISSION_ITEMS = "SynthesisPermissionItems";
    private static final String TAG_OUTPUT_ITEM = "OutputItem";
    private static final String TAG_OUTPUT_COUNT = "OutputCount";
    private static final String TAG_INGREDIENTS = "Ingredients";
    private static final String TAG_ITEM = "Item";

    private ComprehensiveStationQueueCodec() {
    }

    public record Entry(int index, int count, ComprehensiveStationRecipe recipe) {
        public Entry {
            recipe = copyRecipe(recipe);
        }

        @Override
        public ComprehensiveStationRecipe recipe() {
            return copyRecipe(recipe);
        }
    }

    /**
     * inspectedRows counts every row examined, including rejected ones. truncated is true only
     * when rows remained beyond MAX_ROWS_TO_SCAN.
     */
    public record ReadResult(List<Entry> entries, int inspectedRows, boolean truncated) {
        public ReadResult {
            entries = List.copyOf(entries);
        }
    }

    public static List<Entry> read(ValueInput input, String tagName, int queueSize) {
        return readWithStats(input, tagName, queueSize).entries();
    }

    public static ReadResult readWithStats(ValueInput input, String tagName, int queueSize) {
        List<Entry> entries = new ArrayList<>();
        Set<Integer> occupiedIndexes = new HashSet<>();
        // Clamps the caller's queue size into 0..256, so a queueSize of 300 accepts indexes
        // 0..255, and a negative size rejects every row.
        int acceptedQueueSize = Math.max(0, Math.min(queueSize, MAX_PERSISTED_ROWS));
        int inspectedRows = 0;
        boolean truncated = false;
        for (var task : input.childrenListOrEmpty(tagName)) {
            // The check comes before the increment, so exactly 512 rows are inspected, and
            // truncated is set only if a 513th row exists.
            if (inspectedRows >= MAX_ROWS_TO_SCAN) {
                truncated = true;
                break;
            }
            inspectedRows++;
            int index = task.getIntOr(TAG_INDEX, -1);
            int count = task.getIntOr(TAG_COUNT, 0);
            // occupiedIndexes.add doubles as the duplicate test: the first acceptable row for an
            // index claims it, and later rows with that index are skipped.
            if (index < 0 || index >= acceptedQueueSize || count <= 0 || !occupiedIndexes.add(index)) {
                continue;
            }
            // Rows with no schema tag are treated as the legacy layout.
            int schema = task.getIntOr(TAG_SCHEMA, LEGACY_SCHEMA);
            ComprehensiveStationRecipe recipe = switch (schema) {
            case LEGACY_SCHEMA -> readLegacyRecipe(task);
            case SINGLE_METHOD_SCHEMA, CURRENT_SCHEMA -> readCurrentRecipe(task, schema);
            // Unknown schema numbers give null, so the row is dropped instead of failing the read.
            default -> null;
            };
            if (recipe != null) {
                entries.add(new Entry(index, count, recipe));
            } else {
                // Releases the index when the recipe could not be rebuilt, so a later row with the
                // same index can still fill that slot.
                occupiedIndexes.remove(index);
            }
        }
        return new ReadResult(entries, inspectedRows, truncated);
    }

    public static void write(ValueOutput output, String tagName, List<Entry> entries) {
        var list = output.childrenList(tagName);
        Set<Integer> writtenIndexes = new HashSet<>();
        int writtenRows = 0;
        for (var entry : entries) {
            // Only rows actually written count toward the cap, so skipped entries do not use it
            // up.
            if (writtenRows >= MAX_PERSISTED_ROWS) {
                break;
            }
            ComprehensiveStationRecipe recipe = entry.recipe();
            // Indexes are limited to MAX_PERSISTED_ROWS here, not to a queue size; the reader
            // applies its own, possibly smaller, queueSize.
            if (entry.index() < 0 || entry.index() >= MAX_PERSISTED_ROWS || entry.count() <= 0
                    || recipe == null || !writtenIndexes.add(entry.index())) {
                continue;
            }
            var task = list.addChild();
            task.putInt(TAG_INDEX, entry.index());
            task.putInt(TAG_COUNT, entry.count());
            // The recipe constructor recomputes key from the pattern, so a non-blank key means a
            // 25-slot grid with at least one item. Recipes rebuilt by readLegacyRecipe have an
            // all-empty grid and are therefore written back as legacy rows. write never emits
            // SINGLE_METHOD_SCHEMA.
            boolean currentIntent = recipe.pattern().size() == ComprehensiveStationRecipe.GRID_SLOTS
                    && !recipe.key().isBlank();
            task.putInt(TAG_SCHEMA, currentIntent ? CURRENT_SCHEMA : LEGACY_SCHEMA);
            task.putString(TAG_RECIPE, recipe.id());
            // Permission tags are written for both schemas, but readLegacyRecipe does not read
            // them, so a legacy-schema row reloads with no permission.
            writeSynthesisPermission(task, recipe.synthesisPermission());
            if (currentIntent) {
                task.store(TAG_OUTPUT_STACK, ItemStack.OPTIONAL_CODEC, recipe.output());
                // A blank fingerprint is omitted; the reader defaults the missing tag to "".
                if (!recipe.semanticFingerprint().isBlank()) {
                    task.putString(TAG_SEMANTIC_FINGERPRINT, recipe.semanticFingerprint());
                }
                var pattern = task.childrenList(TAG_PATTERN);
                for (int slot = 0; slot < recipe.pattern().size(); slot++) {
                    ItemStack stack = recipe.pattern().get(slot);
                    // Empty slots are not stored. readPattern refills them with EMPTY and rejects
                    // any stored empty stack.
                    if (stack.isEmpty()) {
                        continue;
                    }
                    var patternEntry = pattern.addChild();
                    patternEntry.putInt(TAG_SLOT, slot);
                    patternEntry.store(TAG_STACK, ItemStack.OPTIONAL_CODEC, stack);
                }
            }
            // The summary is written for every row, current-schema rows included.
            writeLegacySummary(task, recipe);
            writtenRows++;
        }
    }

    private static ComprehensiveStationRecipe readCurrentRecipe(ValueInput input, int schema) {
        String id = input.getStringOr(TAG_RECIPE, "");
        ItemStack output = readStack(input, TAG_OUTPUT_STACK);
        List<ItemStack> pattern = readPattern(input);
        // A row is rejected when the id is blank, the output is empty, the pattern is malformed
        // (null) or every grid slot is empty.
        if (id.isBlank() || output.isEmpty() || pattern == null || pattern.stream().allMatch(ItemStack::isEmpty)) {
            return null;
        }
        String fingerprint = input.getStringOr(TAG_SEMANTIC_FINGERPRINT, "");
        // Checked here because the recipe constructor throws on an over-long fingerprint, and that
        // would otherwise escape the load.
        if (fingerprint.length() > ComprehensiveStationRecipe.MAX_SEMANTIC_FINGERPRINT_LENGTH) {
            return null;
        }
        SynthesisPermission permission;
        try {
            // Schema 3 stores a mode plus an item list; schema 2 stores a single method string
            // that SynthesisPermission converts.
            permission = schema == CURRENT_SCHEMA
                    ? readSynthesisPermission(input)
                    : readSingleMethodPermission(input);
        } catch (IllegalArgumentException ignored) {
            // A malformed permission drops only this row rather than aborting the whole queue
            // read.
            return null;
        }
        // Ingredients are recomputed from the pattern, not read from the stored summary. The ""
        // key is replaced by the constructor's canonicalKey.
        return new ComprehensiveStationRecipe(id, pattern, output, ComprehensiveStationRecipe.aggregateIngredients(pattern), "",
                fingerprint, permission);
    }

    private static ComprehensiveStationRecipe readLegacyRecipe(ValueInput input) {
        Identifier outputId = Identifier.tryParse(input.getStringOr(TAG_OUTPUT_ITEM, ""));
        if (outputId == null) {
            return null;
        }
        // An unknown item id yields EMPTY and rejects the row. A stored count below 1, or a
        // missing count, becomes 1.
        ItemStack output = BuiltInRegistries.ITEM.getOptional(outputId)
                .map(item -> new ItemStack(item, Math.max(1, input.getIntOr(TAG_OUTPUT_COUNT, 1))))
                .orElse(ItemStack.EMPTY);
        if (output.isEmpty()) {
            return null;
        }
        Map<Item, Integer> ingredients = new LinkedHashMap<>();
        for (var ingredient : input.childrenListOrEmpty(TAG_INGREDIENTS)) {
            Identifier itemId = Identifier.tryParse(ingredient.getStringOr(TAG_ITEM, ""));
            int count = ingredient.getIntOr(TAG_COUNT, 0);
            if (itemId != null && count > 0) {
                // Repeated item ids are summed. Unparseable ids, unregistered items and
                // non-positive counts are skipped without rejecting the row.
                BuiltInRegistries.ITEM.getOptional(itemId).ifPresent(item -> ingredients.merge(item, count, Integer::sum));
            }
        }
        if (ingredients.isEmpty()) {
            return null;
        }
        // A legacy recipe gets an all-empty grid, so its canonical key is "" and it keeps the
        // legacy schema when written again.
        NonNullList<ItemStack> pattern = NonNullList.withSize(ComprehensiveStationRecipe.GRID_SLOTS, ItemStack.EMPTY);
        // Unlike readCurrentRecipe, a blank or missing recipe id is accepted here.
        return new ComprehensiveStationRecipe(input.getStringOr(TAG_RECIPE, ""), pattern, output, ingredients, "");
    }

    private static List<ItemStack> readPattern(ValueInput input) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(ComprehensiveStationRecipe.GRID_SLOTS, ItemStack.EMPTY);
        boolean[] occupied = new boolean[pattern.size()];
        for (var entry : input.childrenListOrEmpty(TAG_PATTERN)) {
            int slot = entry.getIntOr(TAG_SLOT, -1);
            ItemStack stack = readStack(entry, TAG_STACK);
            // One bad entry invalidates the whole pattern, not just its slot. For example, two
            // entries both naming slot 3 return null.
            if (slot < 0 || slot >= pattern.size() || occupied[slot] || stack.isEmpty()) {
                return null;
            }
            occupied[slot] = true;
            pattern.set(slot, stack);
        }
        return pattern;
    }

    private static ItemStack readStack(ValueInput input, String tagName) {
        try {
            // Returns a copy the caller owns. Any decoding exception becomes EMPTY, which every
            // caller treats as a rejection.
            return input.read(tagName, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY).copy();
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static void writeSynthesisPermission(ValueOutput output, SynthesisPermission permission) {
        // Mode NONE writes no tags at all, so on reading the mode falls back to the "none" default
        // string.
        if (permission.mode() == SynthesisPermission.Mode.NONE) {
            return;
        }
        output.putString(TAG_SYNTHESIS_PERMISSION_MODE, permission.mode().serializedName());
        if (permission.itemAlternatives().isEmpty()) {
            return;
        }
        var items = output.childrenList(TAG_SYNTHESIS_PERMISSION_ITEMS);
        for (Identifier itemId : permission.itemAlternatives()) {
            var entry = items.addChild();
            entry.putString(TAG_ITEM, itemId.toString());
        }
    }

    private static SynthesisPermission readSynthesisPermission(ValueInput input) {
        var mode = SynthesisPermission.Mode.fromSerializedName(input.getStringOr(
                TAG_SYNTHESIS_PERMISSION_MODE, "none"));
        List<Identifier> itemIds = new ArrayList<>();
        for (var entry : input.childrenListOrEmpty(TAG_SYNTHESIS_PERMISSION_ITEMS)) {
            // At most 256 items are accepted; a 257th entry throws, and readCurrentRecipe turns
            // that into a dropped row.
            if (itemIds.size() >= 256) {
                throw new IllegalArgumentException("Too many queued permission items");
            }
            Identifier itemId = Identifier.tryParse(entry.getStringOr(TAG_ITEM, ""));
            if (itemId == null) {
                throw new IllegalArgumentException("Invalid queued permission item");
            }
            itemIds.add(itemId);
        }
        return new SynthesisPermission(mode, itemIds);
    }

    private static SynthesisPermission readSingleMethodPermission(ValueInput input) {
        String methodId = input.getStringOr(TAG_SYNTHESIS_METHOD, "");
        // Method strings longer than 128 characters are refused before conversion.
        if (methodId.length() > 128) {
            throw new IllegalArgumentException("Legacy queued permission is too long");
        }
        return SynthesisPermission.fromLegacyMethod(methodId);
    }

    private static void writeLegacySummary(ValueOutput output, ComprehensiveStationRecipe recipe) {
        output.putString(TAG_OUTPUT_ITEM,
                BuiltInRegistries.ITEM.getKey(recipe.output().getItem()).toString());
        output.putInt(TAG_OUTPUT_COUNT, recipe.output().getCount());
        var ingredients = output.childrenList(TAG_INGREDIENTS);
        // Entries are sorted by registry id so the output is the same whatever the map's iteration
        // order; Map.copyOf in the recipe gives no fixed order.
        recipe.ingredients().entrySet().stream()
                .sorted(Comparator.comparing(entry -> BuiltInRegistries.ITEM.getKey(entry.getKey()).toString()))
                .forEach(entry -> {
                    var ingredient = ingredients.addChild();
                    ingredient.putString(TAG_ITEM,
                            BuiltInRegistries.ITEM.getKey(entry.getKey()).toString());
                    ingredient.putInt(TAG_COUNT, entry.getValue());
                });
    }

    /**
     * Null passes through. Otherwise the recipe constructor copies the pattern stacks, the output
     * and the ingredient map into the new instance.
     */
    private static ComprehensiveStationRecipe copyRecipe(ComprehensiveStationRecipe recipe) {
        return recipe == null ? null : new ComprehensiveStationRecipe(recipe.id(), recipe.pattern(),
                recipe.output(), recipe.ingredients(), recipe.key(), recipe.semanticFingerprint(),
                recipe.synthesisPermission());
    }
}
