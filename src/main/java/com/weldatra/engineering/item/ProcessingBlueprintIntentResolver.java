/*
 * Checks a blueprint's recorded intent against the recipe registered now under its id, and returns
 * a Resolution without creating or moving items. Plain crafting recipes are matched, assembled and
 * compared with the recorded output, and the recipe is kept so the assignment step can match it
 * again. Synthesis intents, whether on crafting recipes with the intrinsic permission or on other
 * recipe types with the crafting-stations permission, are compared with a rebuilt snapshot and
 * marked for snapshot execution with no recipe. migrateLegacy rebuilds schema-1 blueprints from
 * non-special shapeless recipes. craftingInput trims a 5×5 pattern to its occupied rectangle for
 * every path.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.CraftingRecipeSupport;
import com.weldatra.engineering.machine.SynthesisPermission;
import com.weldatra.engineering.machine.SynthesisRecipeSupport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.FireworkRocketRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Resolves Processing Blueprint intent against the current recipe without creating or emitting items.
 * <p>The validated fingerprint is always measured from the current recipe outputs; legacy blueprint output is only a
 * compatibility check here and is never credited as authoritative output.</p>
 */
public final class ProcessingBlueprintIntentResolver {
    private ProcessingBlueprintIntentResolver() {
    }

    public static Resolution resolve(ServerLevel level, ItemStack blueprint) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(blueprint, "blueprint");
        // Schemas 0, 1 and any value above 3 are rejected here; the rest are parsed and resolved.
        int schema = ProcessingBlueprintItem.schema(blueprint);
        if (schema == 0) return Resolution.failure(Status.BLANK);
        if (schema == 1) return Resolution.failure(Status.LEGACY_UNVERIFIED);
        if (schema > 3) return Resolution.failure(Status.UNSUPPORTED_SCHEMA);
        ComprehensiveStationRecipe intent = ProcessingBlueprintItem.recipe(blueprint);
        if (intent == null) return Resolution.failure(Status.MALFORMED);
        return resolve(level, intent);
    }

    public static Resolution resolve(ServerLevel level, ComprehensiveStationRecipe intent) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(intent, "intent");
        // tryParse gives null for an id that is not a valid identifier, which is reported as
        // MALFORMED, not MISSING.
        var recipeId = Identifier.tryParse(intent.id());
        if (recipeId == null) return Resolution.failure(Status.MALFORMED);
        var key = ResourceKey.create(Registries.RECIPE, recipeId);
        var holder = level.recipeAccess().byKey(key).orElse(null);
        if (holder == null) return Resolution.failure(Status.MISSING);
        // Crafting recipes take one of two paths: synthesis-plugin intents are compared with a
        // rebuilt snapshot, and all others are matched and assembled directly.
        if (holder.value() instanceof CraftingRecipe craftingRecipe) {
            if (intent.requiresSynthesisPlugin()) {
                // A synthesis-plugin intent on a crafting recipe is valid only with the intrinsic
                // permission.
                if (intent.synthesisPermission().mode() != SynthesisPermission.Mode.INTRINSIC) {
                    return Resolution.failure(Status.CHANGED);
                }
                @SuppressWarnings("unchecked")
                var craftingHolder = (net.minecraft.world.item.crafting.RecipeHolder<CraftingRecipe>) holder;
                // The rebuilt snapshot is given the intrinsic permission so that it is compared
                // with the intent under the same permission.
                var current = CraftingRecipeSupport.snapshotForSynthesisBlueprint(level, craftingHolder)
                        .map(value -> value.withSynthesisPermission(SynthesisPermission.intrinsic()))
                        .orElse(null);
                if (current == null || !SynthesisRecipeSupport.sameIntent(intent, current)) {
                    return Resolution.failure(Status.CHANGED);
                }
                var input = craftingInput(intent.pattern());
                if (input == null) return Resolution.failure(Status.MALFORMED);
                // No recipe is kept, so the assignment step uses this output and these remainders
                // without matching the recipe again.
                return Resolution.validSynthesis(input, current.output(), craftingRecipe.getRemainingItems(input));
            }
            // Special crafting recipes are rejected, except firework rockets.
            if (craftingRecipe.isSpecial() && !(craftingRecipe instanceof FireworkRocketRecipe)) {
                return Resolution.failure(Status.UNSUPPORTED_RECIPE_FAMILY);
            }
            var input = craftingInput(intent.pattern());
            if (input == null) return Resolution.failure(Status.MALFORMED);
            // The recorded pattern must still satisfy the current recipe, or the intent counts as
            // changed.
            if (!craftingRecipe.matches(input, level)) return Resolution.failure(Status.CHANGED);
            var authoritativeOutput = craftingRecipe.assemble(input);
            // The output is assembled from the current recipe and must equal the recorded output
            // in item, count and components.
            if (authoritativeOutput.isEmpty() || !ItemStack.matches(authoritativeOutput, intent.output())) {
                return Resolution.failure(Status.CHANGED);
            }
            var remainders = craftingRecipe.getRemainingItems(input);
            // A blank fingerprint skips this check; otherwise the fingerprint is recomputed from
            // the current output and remainders, so a change in remainders alone also gives
            // CHANGED.
            if (!intent.semanticFingerprint().isBlank()
                    && !intent.semanticFingerprint().equals(ComprehensiveStationRecipe.semanticFingerprint(
                    intent.id(), intent.pattern(), authoritativeOutput, remainders))) {
                return Resolution.failure(Status.CHANGED);
            }
            return Resolution.valid(craftingRecipe, input, authoritativeOutput, remainders);
        }
        // Recipes that are not crafting recipes are accepted only from intents recorded with the
        // crafting-stations permission.
        if (intent.synthesisPermission().mode() != SynthesisPermission.Mode.JEI_CRAFTING_STATIONS) {
            return Resolution.failure(Status.INCOMPATIBLE);
        }
        // The intent's own permission is copied onto the rebuilt snapshot, so the comparison below
        // is made under the same permission.
        var current = SynthesisRecipeSupport.snapshotForBlueprint(level, holder)
                .map(value -> value.withSynthesisPermission(intent.synthesisPermission()))
                .orElse(null);
        // An empty snapshot means this recipe type cannot be rebuilt, which is reported as an
        // unsupported family, not as a change.
        if (current == null) return Resolution.failure(Status.UNSUPPORTED_RECIPE_FAMILY);
        if (!SynthesisRecipeSupport.sameIntent(intent, current)) return Resolution.failure(Status.CHANGED);
        // Remainders come from the current pattern; an empty result is treated as a changed
        // recipe.
        var remainders = SynthesisRecipeSupport.executionRemainders(holder, current.pattern()).orElse(null);
        if (remainders == null) return Resolution.failure(Status.CHANGED);
        var input = craftingInput(intent.pattern());
        return input == null ? Resolution.failure(Status.MALFORMED)
                : Resolution.validSynthesis(input, current.output(), remainders);
    }

    /**
     * Migration for schema-1 Processing Blueprints.
     * <p>
     * The migration upgrades a legacy blueprint only when the id resolves to a non-special shapeless recipe, every
     * ingredient choice is unique at its canonical shapeless-crafting position, the reconstructed counts equal the
     * legacy snapshot, and assembling the reconstructed input reproduces the recorded output.  If any assumption
     * fails, authoritative output and remainders are not fabricated; the original blueprint is copied and left at
     * schema 1.
     * </p>
     */
    public static MigrationResult migrateLegacy(ServerLevel level, ItemStack blueprint) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(blueprint, "blueprint");
        // Blueprints at any other schema come back as a copy, unchanged.
        if (ProcessingBlueprintItem.schema(blueprint) != 1) {
            return new MigrationResult(MigrationStatus.NOT_LEGACY, blueprint);
        }
        var legacy = ProcessingBlueprintItem.recipe(blueprint);
        if (legacy == null) return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        var recipeId = Identifier.tryParse(legacy.id());
        if (recipeId == null) return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        var key = ResourceKey.create(Registries.RECIPE, recipeId);
        var holder = level.recipeAccess().byKey(key).orElse(null);
        // Only non-special shapeless recipes qualify, since those alone are rebuilt by placing one
        // item per ingredient.
        if (holder == null || !(holder.value() instanceof ShapelessRecipe shapeless) || shapeless.isSpecial()) {
            return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        }
        List<net.minecraft.world.item.crafting.Ingredient> ingredients = shapeless.placementInfo().ingredients();
        // At most nine ingredients, because they are laid out in the top-left 3×3 of the 5×5
        // pattern.
        if (ingredients.isEmpty() || ingredients.size() > 9) {
            return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        }
        var pattern = net.minecraft.core.NonNullList.<ItemStack>withSize(25, ItemStack.EMPTY);
        Map<Item, Integer> reconstructedCounts = new LinkedHashMap<>();
        for (int index = 0; index < ingredients.size(); index++) {
            // Keeping two distinct items is enough to tell whether an ingredient has exactly one
            // possible item; any ambiguity stops the migration.
            List<Item> choices = ingredients.get(index).items()
                    .map(holderReference -> holderReference.value())
                    .distinct()
                    .limit(2)
                    .toList();
            if (choices.size() != 1) {
                return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
            }
            Item item = choices.getFirst();
            // Ingredients fill rows of three: index 4 gives x=1, y=1 and pattern cell 6, and index
            // 7 gives x=1, y=2 and cell 11.
            int x = index % 3, y = index / 3;
            pattern.set(x + y * 5, new ItemStack(item));
            // Counts each item the rebuilt pattern uses; two ingredients that both accept only
            // sticks give sticks=2.
            reconstructedCounts.merge(item, 1, Integer::sum);
        }
        // Map equality compares entries only, so the legacy counts must hold exactly the same
        // items with the same counts.
        if (!reconstructedCounts.equals(legacy.ingredients())) {
            return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        }
        var input = craftingInput(pattern);
        // Matching again confirms that the canonical layout is one the current recipe accepts.
        if (input == null || !shapeless.matches(input, level)) {
            return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        }
        var output = shapeless.assemble(input);
        // The assembled output must equal the legacy output exactly, so no output is invented.
        if (output.isEmpty() || !ItemStack.matches(output, legacy.output())) {
            return new MigrationResult(MigrationStatus.LEGACY_UNVERIFIED, blueprint);
        }
        // The new snapshot is written to a copy, so the caller's blueprint is never modified.
        var upgradedSnapshot = ComprehensiveStationRecipe.snapshot(
                legacy.id(), pattern, output, shapeless.getRemainingItems(input));
        var upgraded = blueprint.copy();
        ProcessingBlueprintItem.writeRecipe(upgraded, upgradedSnapshot);
        return new MigrationResult(MigrationStatus.UPGRADED, upgraded);
    }

    /**
     * Trims the 5×5 pattern to the smallest rectangle holding every non-empty cell. Example: items
     * at (1,1) and (2,3) give minX 1, maxX 2, minY 1, maxY 3, so width 2 and height 3, with the
     * other four cells empty. Returns null when the list is not 25 long or every cell is empty.
     */
    private static CraftingInput craftingInput(List<ItemStack> pattern) {
        if (pattern.size() != 25) return null;
        int minX = 5, minY = 5, maxX = -1, maxY = -1;
        for (int y = 0; y < 5; ++y) {
            for (int x = 0; x < 5; ++x) {
                if (pattern.get(x + y * 5).isEmpty()) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        // With no items the maxima stay at -1 and the minima at 5, so this test finds an empty
        // pattern.
        if (maxX < minX || maxY < minY) return null;
        int width = maxX - minX + 1, height = maxY - minY + 1;
        var items = net.minecraft.core.NonNullList.<ItemStack>withSize(width * height, ItemStack.EMPTY);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Cells are copied, so the returned input does not share stacks with the pattern.
                items.set(x + y * width, pattern.get(minX + x + (minY + y) * 5).copy());
            }
        }
        return CraftingInput.of(width, height, items);
    }

    public enum Status {
        VALID,
        BLANK,
        LEGACY_UNVERIFIED,
        UNSUPPORTED_SCHEMA,
        MALFORMED,
        MISSING,
        INCOMPATIBLE,
        UNSUPPORTED_RECIPE_FAMILY,
        CHANGED
    }

    public enum MigrationStatus {
        NOT_LEGACY,
        UPGRADED,
        LEGACY_UNVERIFIED
    }

    /**
     * Migration outcome; the blueprint is copied on construction and on each read, so neither side
     * can change the other.
     */
    public static final class MigrationResult {
        private final MigrationStatus status;
        private final ItemStack blueprint;

        private MigrationResult(MigrationStatus status, ItemStack blueprint) {
            this.status = Objects.requireNonNull(status, "status");
            this.blueprint = Objects.requireNonNull(blueprint, "blueprint").copy();
        }

        public MigrationStatus status() {
            return status;
        }

        public ItemStack blueprint() {
            return blueprint.copy();
        }
    }

    /**
     * Outcome of resolve. The recipe is non-null only for a valid plain crafting resolution, and
     * snapshotExecution is true only for valid synthesis resolutions.
     */
    public static final class Resolution {
        private final Status status;
        private final CraftingRecipe recipe;
        private final CraftingInput input;
        private final ItemStack authoritativeOutput;
        private final List<ItemStack> remainders;
        private final boolean snapshotExecution;

        private Resolution(Status status, CraftingRecipe recipe, CraftingInput input, ItemStack authoritativeOutput,
                           List<ItemStack> remainders, boolean snapshotExecution) {
            this.status = Objects.requireNonNull(status, "status");
            this.recipe = recipe;
            this.input = input;
            this.authoritativeOutput = authoritativeOutput.copy();
            this.remainders = remainders.stream().map(ItemStack::copy).toList();
            this.snapshotExecution = snapshotExecution;
        }

        private static Resolution valid(CraftingRecipe recipe, CraftingInput input, ItemStack authoritativeOutput,
                                        List<ItemStack> remainders) {
            return new Resolution(Status.VALID, recipe, input, authoritativeOutput, remainders, false);
        }

        private static Resolution validSynthesis(CraftingInput input, ItemStack authoritativeOutput,
                                                 List<ItemStack> remainders) {
            return new Resolution(Status.VALID, null, input, authoritativeOutput, remainders, true);
        }

        private static Resolution failure(Status status) {
            // Failures have a null input, an empty output and no remainders, and snapshotExecution
            // is false.
            return new Resolution(status, null, null, ItemStack.EMPTY, List.of(), false);
        }

        public Status status() { return status; }
        public ItemStack authoritativeOutput() { return authoritativeOutput.copy(); }
        public List<ItemStack> remainders() { return remainders.stream().map(ItemStack::copy).toList(); }
        public CraftingRecipe recipe() { return recipe; }
        public CraftingInput input() { return input; }
        public boolean snapshotExecution() { return snapshotExecution; }
    }
}
