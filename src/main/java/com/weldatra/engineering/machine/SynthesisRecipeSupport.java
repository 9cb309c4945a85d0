/*
 * Turns a recipe into a fixed 25-slot station snapshot of inputs, output and remainders. An input
 * plan comes from vanilla placement info or, for three AE2 recipe classes matched by name, from
 * reflective accessors. Each planned slot gets one representative item, and the output is the
 * first displayed result that resolves; both choices are ordered by registry id. Remainders are
 * vanilla crafting remainders, except that inputs marked retained are copied back whole. The
 * lookup, snapshot and execution entry points turn any runtime failure into an empty result.
 */
package com.weldatra.engineering.machine;

import com.weldatra.engineering.item.SynthesisPluginData;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.ItemLike;

/**
 * Input planning, snapshotting, and output resolution for the synthesis station.
 *
 * <p>Recipes are never assembled here; vanilla and AE2 recipe instances only describe their inputs and displayed outputs.
 */
public final class SynthesisRecipeSupport {
  /**
   * Caps how many of an ingredient's items representative examines, so the chosen item is the
   * smallest id among only the first 64 in the ingredient's stream.
   */
  private static final int MAX_INGREDIENT_CHOICES = 64;

  /**
   * Compared against getClass().getName(), so only these exact runtime classes match; a subclass
   * falls to the default branch and gets no plan.
   */
  private static final String AE2_CHARGER_RECIPE = "appeng.recipes.handlers.ChargerRecipe";
  private static final String AE2_INSCRIBER_RECIPE = "appeng.recipes.handlers.InscriberRecipe";
  private static final String AE2_TRANSFORM_RECIPE = "appeng.recipes.transform.TransformRecipe";

  private SynthesisRecipeSupport() {
  }

  /**
   * Null arguments, or any runtime exception from building the key or doing the lookup, give an
   * empty result instead of propagating.
   */
  public static Optional<RecipeHolder<?>> findRecipe(ServerLevel level, Identifier recipeId) {
    if (level == null || recipeId == null) {
      return Optional.empty();
    }
    try {
      ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, recipeId);
      return level.recipeAccess().byKey(key);
    } catch (RuntimeException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Any failed step aborts the whole snapshot: no plan, no resolvable output, or an ingredient
   * with no acceptable item.
   */
  public static Optional<ComprehensiveStationRecipe> snapshotForBlueprint(ServerLevel level, RecipeHolder<?> holder) {
    if (level == null || holder == null) {
      return Optional.empty();
    }
    try {
      Recipe<?> recipe = holder.value();
      InputPlan inputPlan = inputPlan(recipe).orElse(null);
      if (inputPlan == null) {
        return Optional.empty();
      }
      ItemStack output = selectOutput(level, recipe.display()).orElse(ItemStack.EMPTY);
      if (output.isEmpty()) {
        return Optional.empty();
      }

      // Plan slots are guaranteed to lie in 0..24 by PlannedInput, so every set below stays inside
      // this grid.
      NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
      for (PlannedInput input : inputPlan.inputs()) {
        // A single unresolvable ingredient rejects the snapshot rather than leaving a hole in the
        // pattern.
        ItemStack representative = representative(input.ingredient()).orElse(ItemStack.EMPTY);
        if (representative.isEmpty()) {
          return Optional.empty();
        }
        pattern.set(input.slot(), representative);
      }
      if (pattern.stream().allMatch(ItemStack::isEmpty)) {
        return Optional.empty();
      }
      // Remainders are derived from the representative items just placed, so the snapshot records
      // what those exact stacks leave behind.
      NonNullList<ItemStack> remainders = plannedRemainders(inputPlan, pattern);
      return Optional.of(ComprehensiveStationRecipe.snapshot(holder.id().identifier().toString(), pattern, output, remainders));
    } catch (RuntimeException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Rebuilds the plan from the live recipe and checks that every planned slot is filled in the
   * stored pattern. Slots outside the plan still contribute vanilla remainders for whatever they
   * hold.
   */
  public static Optional<List<ItemStack>> executionRemainders(RecipeHolder<?> holder, List<ItemStack> pattern) {
    if (holder == null || pattern == null || pattern.size() != 25) {
      return Optional.empty();
    }
    try {
      InputPlan plan = inputPlan(holder.value()).orElse(null);
      if (plan == null) {
        return Optional.empty();
      }
      for (PlannedInput input : plan.inputs()) {
        if (pattern.get(input.slot()).isEmpty()) {
          return Optional.empty();
        }
      }
      // Each remainder is copied, so callers get stacks not shared with the plan result.
      return Optional.of(plannedRemainders(plan, pattern).stream().map(ItemStack::copy).toList());
    } catch (RuntimeException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Two snapshots match only if id, permission, fingerprint and output agree and every pattern
   * slot passes ItemStack.matches, which compares item, count and components.
   */
  public static boolean sameIntent(ComprehensiveStationRecipe recorded, ComprehensiveStationRecipe current) {
    if (recorded == null || current == null
        || !recorded.id().equals(current.id())
        || !recorded.synthesisPermission().equals(current.synthesisPermission())
        || !recorded.semanticFingerprint().equals(current.semanticFingerprint())
        || !ItemStack.matches(recorded.output(), current.output())
        || recorded.pattern().size() != current.pattern().size()) {
      return false;
    }
    for (int slot = 0; slot < recorded.pattern().size(); slot++) {
      if (!ItemStack.matches(recorded.pattern().get(slot), current.pattern().get(slot))) {
        return false;
      }
    }
    return true;
  }

  public static boolean pluginAllows(ItemStack plugin, ComprehensiveStationRecipe recipe) {
    if (!SynthesisPluginData.isPlugin(plugin)) {
      return false;
    }
    return pluginAllows(SynthesisPluginData.read(plugin), recipe);
  }

  /**
   * Recipes that do not require a plugin are never allowed here. INTRINSIC permission accepts any
   * plugin snapshot, JEI_CRAFTING_STATIONS needs a matching item, and every other mode is denied.
   */
  public static boolean pluginAllows(SynthesisPluginData.Snapshot permissions, ComprehensiveStationRecipe recipe) {
    if (permissions == null || recipe == null || !recipe.requiresSynthesisPlugin()) {
      return false;
    }
    SynthesisPermission permission = recipe.synthesisPermission();
    if (permission.mode() == SynthesisPermission.Mode.INTRINSIC) {
      return true;
    }
    if (permission.mode() != SynthesisPermission.Mode.JEI_CRAFTING_STATIONS) {
      return false;
    }
    // Alternative ids that are missing from the item registry, or that resolve to air, are
    // skipped. For example, with alternatives a and b where a is unregistered, only b is checked
    // against the plugin.
    return permission.itemAlternatives().stream()
        .map(itemId -> BuiltInRegistries.ITEM.getOptional(itemId).orElse(null))
        .filter(item -> item != null && item != Items.AIR)
        .anyMatch(permissions::containsItem);
  }

  /**
   * Non-special recipes try placement info first. Special recipes, and recipes whose placement
   * cannot be planned, fall through to the AE2 class switch.
   */
  private static Optional<InputPlan> inputPlan(Recipe<?> recipe) {
    if (!recipe.isSpecial()) {
      Optional<InputPlan> standard = placementInputPlan(recipe.placementInfo());
      if (standard.isPresent()) {
        return standard;
      }
    }
    return switch (recipe.getClass().getName()) {
      case AE2_CHARGER_RECIPE -> ae2ChargerInputPlan(recipe);
      case AE2_INSCRIBER_RECIPE -> ae2InscriberInputPlan(recipe);
      case AE2_TRANSFORM_RECIPE -> ae2TransformInputPlan(recipe);
      default -> Optional.empty();
    };
  }

  /**
   * An empty slot mapping is treated as shapeless: ingredient i goes to slot i. Otherwise each
   * grid cell holds an ingredient index or -1 for an empty cell.
   */
  private static Optional<InputPlan> placementInputPlan(PlacementInfo placement) {
    List<Ingredient> ingredients = placement.ingredients();
    if (placement.isImpossibleToPlace()
        || ingredients.isEmpty()
        || ingredients.size() > 25) {
      return Optional.empty();
    }
    List<PlannedInput> inputs = new ArrayList<>();
    IntList mapping = placement.slotsToIngredientIndex();
    if (mapping.size() > 25) {
      return Optional.empty();
    }
    if (mapping.isEmpty()) {
      for (int index = 0; index < ingredients.size(); index++) {
        inputs.add(new PlannedInput(index, ingredients.get(index), false));
      }
      return Optional.of(new InputPlan(inputs));
    }
    // With two ingredients and mapping [0, -1, 1], the inputs land in slots 0 and 2. Any index
    // below -1 or past the ingredient list rejects the plan.
    boolean[] usedIngredients = new boolean[ingredients.size()];
    for (int cell = 0; cell < mapping.size(); cell++) {
      int ingredientIndex = mapping.getInt(cell);
      if (ingredientIndex < -1 || ingredientIndex >= ingredients.size()) {
        return Optional.empty();
      }
      if (ingredientIndex >= 0) {
        usedIngredients[ingredientIndex] = true;
        inputs.add(new PlannedInput(cell, ingredients.get(ingredientIndex), false));
      }
    }
    // Each ingredient must be placed by at least one cell; otherwise the plan would silently drop
    // an input, so it is rejected.
    for (boolean used : usedIngredients) {
      if (!used) {
        return Optional.empty();
      }
    }
    return inputs.isEmpty() ? Optional.empty() : Optional.of(new InputPlan(inputs));
  }

  /**
   * The charger's single ingredient takes slot 0 and is consumed.
   */
  private static Optional<InputPlan> ae2ChargerInputPlan(Recipe<?> recipe) {
    Object value = invokeNoArg(recipe, "ingredient").orElse(null);
    if (value instanceof Ingredient ingredient) {
      return Optional.of(new InputPlan(List.of(new PlannedInput(0, ingredient, false))));
    }
    return Optional.empty();
  }

  /**
   * The middle input takes slot 0, and top and bottom take the next free slots when present. For
   * example, top present and bottom absent gives middle 0 and top 1.
   */
  private static Optional<InputPlan> ae2InscriberInputPlan(Recipe<?> recipe) {
    Object middleValue = invokeNoArg(recipe, "getMiddleInput").orElse(null);
    Object topValue = invokeNoArg(recipe, "getTopOptional").orElse(null);
    Object bottomValue = invokeNoArg(recipe, "getBottomOptional").orElse(null);
    Object processValue = invokeNoArg(recipe, "getProcessType").orElse(null);
    if (!(middleValue instanceof Ingredient middle)
        || !(topValue instanceof Optional<?> top)
        || !(bottomValue instanceof Optional<?> bottom)
        || processValue == null) {
      return Optional.empty();
    }
    String processType = processValue.toString();
    boolean retainPresses;
    // Process types compare case-insensitively on toString. INSCRIBE marks top and bottom as
    // retained, so they come back as remainders, while PRESS consumes them; any other type has no
    // plan.
    if ("INSCRIBE".equalsIgnoreCase(processType)) {
      retainPresses = true;
    } else if ("PRESS".equalsIgnoreCase(processType)) {
      retainPresses = false;
    } else {
      return Optional.empty();
    }
    List<PlannedInput> inputs = new ArrayList<>();
    inputs.add(new PlannedInput(0, middle, false));
    if (!appendOptionalIngredient(inputs, top, retainPresses)
        || !appendOptionalIngredient(inputs, bottom, retainPresses)) {
      return Optional.empty();
    }
    return Optional.of(new InputPlan(inputs));
  }

  /**
   * Ingredients fill slots 0..n-1 in list order; one element that is not an Ingredient rejects the
   * whole plan.
   */
  private static Optional<InputPlan> ae2TransformInputPlan(Recipe<?> recipe) {
    Object value = invokeNoArg(recipe, "ingredients").orElse(null);
    if (!(value instanceof List<?> rawIngredients)
        || rawIngredients.isEmpty()
        || rawIngredients.size() > 25) {
      return Optional.empty();
    }
    List<PlannedInput> inputs = new ArrayList<>();
    for (Object candidate : rawIngredients) {
      if (!(candidate instanceof Ingredient ingredient)) {
        return Optional.empty();
      }
      inputs.add(new PlannedInput(inputs.size(), ingredient, false));
    }
    return Optional.of(new InputPlan(inputs));
  }

  /**
   * An absent optional counts as success and adds nothing. A present one takes the slot equal to
   * the current list size, so present entries fill consecutive slots.
   */
  private static boolean appendOptionalIngredient(List<PlannedInput> inputs, Optional<?> candidate, boolean retained) {
    if (candidate.isEmpty()) {
      return true;
    }
    if (!(candidate.orElseThrow() instanceof Ingredient ingredient)
        || inputs.size() >= 25) {
      return false;
    }
    inputs.add(new PlannedInput(inputs.size(), ingredient, retained));
    return true;
  }

  /**
   * getMethod finds only public methods, inherited ones included. A missing method, a thrown
   * exception or a null return all become empty.
   */
  private static Optional<Object> invokeNoArg(Object target, String methodName) {
    try {
      return Optional.ofNullable(target.getClass().getMethod(methodName).invoke(target));
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Displays are tried in order, and the first whose result resolves to a non-empty stack wins.
   * Within it, the stack with the smallest registry id is returned as a copy.
   */
  private static Optional<ItemStack> selectOutput(ServerLevel level, List<RecipeDisplay> displays) {
    ContextMap context = SlotDisplayContext.fromLevel(level);
    for (RecipeDisplay display : displays) {
      List<ItemStack> outputs = display.result().resolveForStacks(context).stream()
          .filter(stack -> !stack.isEmpty())
          .sorted(SynthesisRecipeSupport::compareStacks)
          .toList();
      if (outputs.isEmpty()) {
        continue;
      }
      return Optional.of(outputs.getFirst().copy());
    }
    return Optional.empty();
  }

  /**
   * Builds count-1 stacks from the ingredient's item holders, keeps those the ingredient itself
   * accepts, and picks the smallest registry id.
   */
  private static Optional<ItemStack> representative(Ingredient ingredient) {
    return ingredient.items()
        .limit(MAX_INGREDIENT_CHOICES)
        .map(reference -> new ItemStack((ItemLike) reference.value()))
        .filter(ingredient::test)
        .filter(stack -> !stack.isEmpty())
        .sorted(SynthesisRecipeSupport::compareStacks)
        .findFirst();
  }

  /**
   * The result has the same size as inputs, with EMPTY wherever a slot has no crafting remainder.
   */
  public static NonNullList<ItemStack> craftingRemainders(List<ItemStack> inputs) {
    NonNullList<ItemStack> remainders = NonNullList.withSize(inputs.size(), ItemStack.EMPTY);
    for (int slot = 0; slot < inputs.size(); slot++) {
      remainders.set(slot, craftingRemainder(inputs.get(slot)));
    }
    return remainders;
  }

  /**
   * A retained slot's vanilla remainder is replaced by a copy of its whole input stack, count
   * included.
   */
  private static NonNullList<ItemStack> plannedRemainders(InputPlan plan, List<ItemStack> inputs) {
    NonNullList<ItemStack> remainders = craftingRemainders(inputs);
    for (PlannedInput input : plan.inputs()) {
      if (input.retained()) {
        remainders.set(input.slot(), inputs.get(input.slot()).copy());
      }
    }
    return remainders;
  }

  /**
   * An empty input, or an item with no remainder template, gives EMPTY; otherwise a fresh stack is
   * created from the template.
   */
  private static ItemStack craftingRemainder(ItemStack input) {
    if (input.isEmpty() || input.getItem().getCraftingRemainder() == null) {
      return ItemStack.EMPTY;
    }
    return input.getItem().getCraftingRemainder().create();
  }

  /**
   * Compares full namespace:path id strings lexicographically, so "minecraft:apple" sorts before
   * "minecraft:stick". Stacks of the same item compare equal and keep their stream order in the
   * stable sort.
   */
  private static int compareStacks(ItemStack left, ItemStack right) {
    return Comparator
        .<ItemStack, String>comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
        .compare(left, right);
  }

  /**
   * The list is copied into an immutable one before validation, so a plan always holds 1 to 25
   * inputs.
   */
  private record InputPlan(List<PlannedInput> inputs) {
    private InputPlan {
      inputs = List.copyOf(inputs);
      if (inputs.isEmpty() || inputs.size() > 25) {
        throw new IllegalArgumentException("Invalid synthesis input count");
      }
    }
  }

  /**
   * Slot must be 0..24 and the ingredient non-null. A retained input is returned as a remainder
   * instead of being consumed.
   */
  private record PlannedInput(int slot, Ingredient ingredient, boolean retained) {
    private PlannedInput {
      if (slot < 0 || slot >= 25 || ingredient == null) {
        throw new IllegalArgumentException("Invalid synthesis input plan");
      }
    }
  }
}
