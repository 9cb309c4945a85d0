/*
 * Stores one station recipe in an item stack's custom data component and reads it back from any of
 * three stored layouts. Writing always produces schema 3: recipe id, a sparse list of slot and
 * stack entries, the encoded output, an optional fingerprint and permission, plus the legacy
 * output and ingredient fields. Reading copies the custom data, picks a path by the stored schema
 * number (a missing number means schema 1), and returns null or an empty result for malformed data
 * instead of throwing. writeRecipe and clearRecipe also set or remove the stack's displayed item
 * name together with the data.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.SynthesisPermission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Blueprint item that stores one comprehensive station recipe in its custom data.
 *
 * <p>Schema 3 records the recipe id, a positional 25-slot pattern, the output
 * stack, an optional semantic fingerprint and the synthesis permission.</p>
 */
public class ProcessingBlueprintItem extends Item {
    /**
     * Schemas 2 and 3 share the pattern and output-stack layout and differ only in how the
     * permission is stored; schema 1 keeps just item ids and counts.
     */
    public static final int CURRENT_SCHEMA = 3;
    private static final int SINGLE_METHOD_SCHEMA = 2;

    private static final int LEGACY_SCHEMA = 1;
    /**
     * These key strings are the stored format, so changing one makes blueprints already written
     * under the old key unreadable.
     */
    private static final String TAG_SCHEMA = "IntentSchema";
    private static final String TAG_RECIPE = "ComprehensiveStationRecipe";
    private static final String TAG_OUTPUT_ITEM = "OutputItem";
    private static final String TAG_OUTPUT_COUNT = "OutputCount";
    private static final String TAG_INGREDIENTS = "Ingredients";
    private static final String TAG_ITEM = "Item";
    private static final String TAG_COUNT = "Count";
    private static final String TAG_PATTERN = "Pattern";
    private static final String TAG_SLOT = "Slot";
    private static final String TAG_STACK = "Stack";
    private static final String TAG_OUTPUT_STACK = "OutputStack";
    private static final String TAG_SEMANTIC_FINGERPRINT = "SemanticFingerprint";
    private static final String TAG_SYNTHESIS_METHOD = "SynthesisMethod";
    private static final String TAG_SYNTHESIS_PERMISSION_MODE = "SynthesisPermissionMode";
    private static final String TAG_SYNTHESIS_PERMISSION_ITEMS = "SynthesisPermissionItems";

    public ProcessingBlueprintItem(Properties properties) {
        super(properties);
    }

    public static boolean hasRecipe(ItemStack stack) {
        return recipe(stack) != null;
    }

    /**
     * Returns the stored number when present, otherwise 1 if any legacy key exists, otherwise 0
     * for a blank stack; recipeFromData instead treats a missing number as 1 regardless of other
     * keys.
     */
    public static int schema(ItemStack stack) {
        CompoundTag tag = customTag(stack);
        if (tag.contains(TAG_SCHEMA)) return tag.getIntOr(TAG_SCHEMA, 0);
        return tag.contains(TAG_RECIPE) || tag.contains(TAG_OUTPUT_ITEM) || tag.contains(TAG_INGREDIENTS)
            ? LEGACY_SCHEMA
            : 0;
    }

    /**
     * Reads from a copy of the custom data, so parsing never changes the stack.
     */
    public static ComprehensiveStationRecipe recipe(ItemStack stack) {
        return recipeFromData(customTag(stack));
    }

    public static ItemStack output(ItemStack stack) {
        return output(customTag(stack));
    }

    public static Map<Item, Integer> ingredients(ItemStack stack) {
        return ingredients(customTag(stack));
    }

    public static void writeRecipe(ItemStack stack, ComprehensiveStationRecipe recipe) {
        // CustomData.update edits the existing tag, so keys unrelated to the recipe survive a
        // rewrite.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> writeRecipeData(tag, recipe));
        stack.set(
            DataComponents.ITEM_NAME,
            Component.translatable(
                "item.etg_engineering.processing_blueprint.recorded",
                recipe.output().getHoverName()
            )
        );
    }

    public static boolean requiresSynthesisPlugin(ItemStack stack) {
        ComprehensiveStationRecipe recipe = recipe(stack);
        return recipe != null && recipe.requiresSynthesisPlugin();
    }

    public static void clearRecipe(ItemStack stack) {
        // Removes every key that any of the three schemas writes, so afterwards schema returns 0
        // and hasRecipe returns false.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(TAG_RECIPE);
            tag.remove(TAG_OUTPUT_ITEM);
            tag.remove(TAG_OUTPUT_COUNT);
            tag.remove(TAG_INGREDIENTS);
            tag.remove(TAG_SCHEMA);
            tag.remove(TAG_PATTERN);
            tag.remove(TAG_OUTPUT_STACK);
            tag.remove(TAG_SEMANTIC_FINGERPRINT);
            tag.remove(TAG_SYNTHESIS_METHOD);
            tag.remove(TAG_SYNTHESIS_PERMISSION_MODE);
            tag.remove(TAG_SYNTHESIS_PERMISSION_ITEMS);
        });
        stack.remove(DataComponents.ITEM_NAME);
    }

    /**
     * Can run on a tag that already holds a recipe; fingerprint, method and permission keys are
     * removed when the new recipe lacks them, so stale values from an earlier recording do not
     * linger.
     */
    public static void writeRecipeData(CompoundTag tag, ComprehensiveStationRecipe recipe) {
        tag.putInt(TAG_SCHEMA, CURRENT_SCHEMA);
        tag.putString(TAG_RECIPE, recipe.id());
        writeSynthesisPermission(tag, recipe.synthesisPermission());
        tag.put(TAG_OUTPUT_STACK, encodeStack(recipe.output()));
        if (recipe.semanticFingerprint().isBlank()) tag.remove(TAG_SEMANTIC_FINGERPRINT);
        else tag.putString(TAG_SEMANTIC_FINGERPRINT, recipe.semanticFingerprint());
        ListTag pattern = new ListTag();
        // Empty slots are skipped but each entry keeps its index, so positions survive; for
        // example items in slots 0 and 24 give two entries with Slot 0 and Slot 24. The reader
        // rejects any slot of 25 or more.
        for (int slot = 0; slot < recipe.pattern().size(); slot++) {
            ItemStack stack = recipe.pattern().get(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt(TAG_SLOT, slot);
            entry.put(TAG_STACK, encodeStack(stack));
            pattern.add(entry);
        }
        tag.put(TAG_PATTERN, pattern);

        // Legacy fields are written as well; schema 3 reads never take
        // ingredients from them.
        tag.putString(TAG_OUTPUT_ITEM, BuiltInRegistries.ITEM.getKey(recipe.output().getItem()).toString());
        tag.putInt(TAG_OUTPUT_COUNT, recipe.output().getCount());
        ListTag ingredients = new ListTag();
        // Each map entry becomes one Item and Count pair, read back only by the schema 1 path.
        recipe.ingredients().forEach((item, count) -> {
            CompoundTag ingredient = new CompoundTag();
            ingredient.putString(TAG_ITEM, BuiltInRegistries.ITEM.getKey(item).toString());
            ingredient.putInt(TAG_COUNT, count);
            ingredients.add(ingredient);
        });
        tag.put(TAG_INGREDIENTS, ingredients);
    }

    /**
     * Schemas 2 and 3 require a valid pattern, a non-empty output and a non-blank id, and always
     * recompute ingredients from the pattern rather than from the stored Ingredients list.
     */
    public static ComprehensiveStationRecipe recipeFromData(CompoundTag tag) {
        int schema = tag.getIntOr(TAG_SCHEMA, LEGACY_SCHEMA);
        if (schema == CURRENT_SCHEMA || schema == SINGLE_METHOD_SCHEMA) {
            List<ItemStack> pattern = pattern(tag);
            ItemStack output = decodeStack(tag.get(TAG_OUTPUT_STACK));
            String recipeId = tag.getStringOr(TAG_RECIPE, "");
            if (pattern == null || output.isEmpty() || recipeId.isBlank()) return null;
            String fingerprint = tag.getStringOr(TAG_SEMANTIC_FINGERPRINT, "");
            // A fingerprint longer than 128 characters makes the whole recipe unreadable rather
            // than being cut short.
            if (fingerprint.length() > 128) return null;
            SynthesisPermission permission;
            try {
                // Permission parsers signal bad data with IllegalArgumentException, which is
                // turned into a null recipe here.
                permission = schema == CURRENT_SCHEMA ? readSynthesisPermission(tag) : readSingleMethodPermission(tag);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
            return new ComprehensiveStationRecipe(
                recipeId,
                pattern,
                output,
                ComprehensiveStationRecipe.aggregateIngredients(pattern),
                "",
                fingerprint,
                permission
            );
        }
        // Any other stored number, such as 0 or 4, yields no recipe.
        if (schema != LEGACY_SCHEMA) return null;

        ItemStack output = output(tag);
        Map<Item, Integer> ingredients = ingredients(tag);
        if (output.isEmpty() || ingredients.isEmpty()) return null;
        // Schema 1 stored no positions, so the recipe gets an all-empty 25-slot pattern and its
        // ingredients come from the stored list.
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        // Unlike schemas 2 and 3, a blank recipe id is accepted here.
        return new ComprehensiveStationRecipe(
            tag.getStringOr(TAG_RECIPE, ""),
            pattern,
            output,
            ingredients,
            ""
        );
    }

    private static ItemStack output(CompoundTag tag) {
        int schema = tag.getIntOr(TAG_SCHEMA, LEGACY_SCHEMA);
        if (schema == CURRENT_SCHEMA || schema == SINGLE_METHOD_SCHEMA) {
            return decodeStack(tag.get(TAG_OUTPUT_STACK));
        }
        String itemId = tag.getStringOr(TAG_OUTPUT_ITEM, "");
        // Counts are clamped to at least 1, so a stored 0 or -3 becomes 1.
        int count = Math.max(1, tag.getIntOr(TAG_OUTPUT_COUNT, 1));
        Identifier id = Identifier.tryParse(itemId);
        // An unparsable id or an id missing from the item registry both give an empty stack, which
        // makes recipeFromData return null.
        if (id == null) return ItemStack.EMPTY;
        return BuiltInRegistries.ITEM.getOptional(id).map(item -> new ItemStack(item, count)).orElse(ItemStack.EMPTY);
    }

    private static Map<Item, Integer> ingredients(CompoundTag tag) {
        int schema = tag.getIntOr(TAG_SCHEMA, LEGACY_SCHEMA);
        if (schema == CURRENT_SCHEMA || schema == SINGLE_METHOD_SCHEMA) {
            List<ItemStack> pattern = pattern(tag);
            // A malformed pattern gives an empty map here rather than null.
            if (pattern == null) return Map.of();
            return ComprehensiveStationRecipe.aggregateIngredients(pattern);
        }
        Map<Item, Integer> ingredients = new LinkedHashMap<>();
        ListTag list = tag.getListOrEmpty(TAG_INGREDIENTS);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag ingredient = list.getCompoundOrEmpty(index);
            Identifier id = Identifier.tryParse(ingredient.getStringOr(TAG_ITEM, ""));
            int count = ingredient.getIntOr(TAG_COUNT, 0);
            // Entries with an unparsable id or a count of zero or less are skipped, and ids
            // unknown to the registry are dropped silently.
            if (id == null || count <= 0) continue;
            // Duplicate items are summed, so entries of 3 and 2 for the same item give 5; the
            // LinkedHashMap keeps first-seen order.
            BuiltInRegistries.ITEM.getOptional(id).ifPresent(item -> ingredients.merge(item, count, Integer::sum));
        }
        return ingredients;
    }

    /**
     * Returns null if any single entry is bad, so one broken slot rejects the whole pattern; an
     * empty or missing list gives an all-empty pattern, which is accepted.
     */
    private static List<ItemStack> pattern(CompoundTag tag) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(
            25,
            ItemStack.EMPTY
        );
        boolean[] occupied = new boolean[25];
        ListTag encodedPattern = tag.getListOrEmpty(TAG_PATTERN);
        for (int index = 0; index < encodedPattern.size(); index++) {
            CompoundTag entry = encodedPattern.getCompoundOrEmpty(index);
            int slot = entry.getIntOr(TAG_SLOT, -1);
            ItemStack stack = decodeStack(entry.get(TAG_STACK));
            // A missing Slot reads as -1 and is rejected; the occupied array rejects a second
            // entry for the same slot instead of letting it overwrite the first.
            if (slot < 0 || slot >= pattern.size() || occupied[slot] || stack.isEmpty()) return null;
            occupied[slot] = true;
            pattern.set(slot, stack);
        }
        return pattern;
    }

    /**
     * Removes the schema 2 method field and writes the permission mode and
     * items; a NONE permission writes neither.
     */
    private static void writeSynthesisPermission(CompoundTag tag, SynthesisPermission permission) {
        // Removing the schema 2 method key means rewriting an old blueprint leaves only the schema
        // 3 permission form.
        tag.remove(TAG_SYNTHESIS_METHOD);
        if (permission.mode() == SynthesisPermission.Mode.NONE) {
            tag.remove(TAG_SYNTHESIS_PERMISSION_MODE);
            tag.remove(TAG_SYNTHESIS_PERMISSION_ITEMS);
            return;
        }
        tag.putString(TAG_SYNTHESIS_PERMISSION_MODE, permission.mode().serializedName());
        ListTag items = new ListTag();
        for (Identifier itemId : permission.itemAlternatives()) {
            CompoundTag entry = new CompoundTag();
            entry.putString(TAG_ITEM, itemId.toString());
            items.add(entry);
        }
        tag.put(TAG_SYNTHESIS_PERMISSION_ITEMS, items);
    }

    private static SynthesisPermission readSynthesisPermission(CompoundTag tag) {
        // A missing mode key is read as the string none.
        SynthesisPermission.Mode mode = SynthesisPermission.Mode.fromSerializedName(
            tag.getStringOr(TAG_SYNTHESIS_PERMISSION_MODE, "none")
        );
        ListTag items = tag.getListOrEmpty(TAG_SYNTHESIS_PERMISSION_ITEMS);
        // More than 256 items throws, which recipeFromData turns into a null recipe.
        if (items.size() > 256) {
            throw new IllegalArgumentException("Too many blueprint permission items");
        }
        List<Identifier> itemIds = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            Identifier itemId = Identifier.tryParse(items.getCompoundOrEmpty(index).getStringOr(TAG_ITEM, ""));
            // One unparsable item id rejects the whole permission rather than being skipped.
            if (itemId == null) throw new IllegalArgumentException("Invalid blueprint permission item");
            itemIds.add(itemId);
        }
        return new SynthesisPermission(mode, itemIds);
    }

    /**
     * Reads the single method field of schema 2 as a synthesis permission.
     */
    private static SynthesisPermission readSingleMethodPermission(CompoundTag tag) {
        String methodId = tag.getStringOr(TAG_SYNTHESIS_METHOD, "");
        // Ids longer than 128 characters are rejected before conversion.
        if (methodId.length() > 128) {
            throw new IllegalArgumentException("Legacy blueprint permission is too long");
        }
        return SynthesisPermission.fromLegacyMethod(methodId);
    }

    private static Tag encodeStack(ItemStack stack) {
        // Unlike decoding, an encoding failure throws IllegalStateException, so writing a recipe
        // whose stacks cannot encode fails loudly.
        return ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).result()
            .orElseThrow(() -> new IllegalStateException("Processing blueprint ItemStack did not encode"));
    }

    private static ItemStack decodeStack(Tag tag) {
        if (tag == null) return ItemStack.EMPTY;
        // Parse failures give an empty stack, and a successful parse returns a copy of the decoded
        // stack.
        return ItemStack.CODEC.parse(NbtOps.INSTANCE, tag)
            .result()
            .map(ItemStack::copy)
            .orElse(ItemStack.EMPTY);
    }

    private static CompoundTag customTag(ItemStack stack) {
        // A stack without custom data yields an empty tag, so every lookup then falls back to its
        // default value.
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag();
    }
}
