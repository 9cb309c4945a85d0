/*
 * Holds an immutable snapshot of a 5×5 grid recipe: the pattern, the output, per-item slot counts,
 * a canonical shape key, an optional content fingerprint and a synthesis permission. The canonical
 * constructor copies the stacks and the map, normalises null fingerprint and permission, and
 * always rebuilds key from the pattern, whatever key was passed. The snapshot factories derive
 * ingredients from the pattern. The overload that takes remainders also computes a SHA-256
 * fingerprint over the id, output, pattern and remainders.
 */
package com.weldatra.engineering.machine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ComprehensiveStationRecipe(String id, List<ItemStack> pattern, ItemStack output,
                                         Map<Item, Integer> ingredients, String key,
                                         String semanticFingerprint,
                                         SynthesisPermission synthesisPermission) {
    /**
     * Slots are stored row-major, so cell (x, y) is at index x + y * 5, giving 25 slots.
     */
    public static final int GRID_SIZE = 5;
    public static final int GRID_SLOTS = GRID_SIZE * GRID_SIZE;
    public static final int MAX_SEMANTIC_FINGERPRINT_LENGTH = 128;

    public ComprehensiveStationRecipe {
        pattern = pattern.stream().map(ItemStack::copy).toList();
        output = output.copy();
        ingredients = Map.copyOf(ingredients);
        // The key argument is ignored; it is always recomputed, and is "" unless the pattern has
        // 25 slots with at least one item.
        key = canonicalKey(pattern);
        semanticFingerprint = semanticFingerprint == null ? "" : semanticFingerprint;
        // The 128-character limit matches the check readCurrentRecipe makes before constructing,
        // and fits a 64-character SHA-256 hex digest.
        if (semanticFingerprint.length() > MAX_SEMANTIC_FINGERPRINT_LENGTH) {
            throw new IllegalArgumentException("Recipe semantic fingerprint exceeds its persistence limit");
        }
        synthesisPermission = synthesisPermission == null
                ? SynthesisPermission.none()
                : synthesisPermission;
    }

    public ComprehensiveStationRecipe(String id, List<ItemStack> pattern, ItemStack output,
                                      Map<Item, Integer> ingredients, String key,
                                      String semanticFingerprint) {
        this(id, pattern, output, ingredients, key, semanticFingerprint, SynthesisPermission.none());
    }

    public ComprehensiveStationRecipe(String id, List<ItemStack> pattern, ItemStack output,
                                      Map<Item, Integer> ingredients, String key) {
        this(id, pattern, output, ingredients, key, "");
    }

    public static ComprehensiveStationRecipe snapshot(String id, List<ItemStack> pattern, ItemStack output) {
        return new ComprehensiveStationRecipe(id, pattern, output, aggregateIngredients(pattern), "");
    }

    public static ComprehensiveStationRecipe snapshot(String id, List<ItemStack> pattern, ItemStack output,
                                                      List<ItemStack> remainders) {
        return snapshot(id, pattern, output, remainders, SynthesisPermission.none());
    }

    public static ComprehensiveStationRecipe snapshot(String id, List<ItemStack> pattern, ItemStack output,
                                                      List<ItemStack> remainders,
                                                      SynthesisPermission synthesisPermission) {
        return new ComprehensiveStationRecipe(id, pattern, output, aggregateIngredients(pattern), "",
                semanticFingerprint(id, pattern, output, remainders), synthesisPermission);
    }

    public ComprehensiveStationRecipe withSynthesisPermission(SynthesisPermission permission) {
        return new ComprehensiveStationRecipe(id, pattern, output, ingredients, key, semanticFingerprint, permission);
    }

    public boolean requiresSynthesisPlugin() {
        return synthesisPermission.requiresPlugin();
    }

    /**
     * Builds the text id|output|slot;slot;...|remainder;... with '-' for each empty stack, then
     * hashes it with SHA-256 into 64 lowercase hex characters. Slot order is kept, so the same
     * items in different cells give different fingerprints.
     */
    public static String semanticFingerprint(String id, List<ItemStack> pattern, ItemStack output,
                                            List<ItemStack> remainders) {
        StringBuilder canonical = new StringBuilder(id).append('|');
        appendStack(canonical, output);
        canonical.append('|');
        for (ItemStack stack : pattern) {
            appendStack(canonical, stack);
            canonical.append(';');
        }
        canonical.append('|');
        for (ItemStack stack : remainders) {
            appendStack(canonical, stack);
            canonical.append(';');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // The byte widens to a sign-extended int, so the shift is masked to the low
                // nibble. For example, byte -1 (0xFF) becomes "ff", and 0x0A becomes "0a".
                hex.append(Character.forDigit((value >>> 4) & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is required for recipe intent fingerprints", exception);
        }
    }

    private static void appendStack(StringBuilder canonical, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            canonical.append('-');
            return;
        }
        // The whole NBT encoding is used, so stacks that differ in count or components give
        // different fingerprints. A stack that cannot be encoded throws here.
        canonical.append(ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).result().orElseThrow().toString());
    }

    /**
     * Trims the grid to the bounding box of its non-empty cells. Rows are joined by '/', cells by
     * ',', and empty cells appear as '-'. For example, items A at (1,1) and B at (2,1) give "A,B"
     * (as registry ids) wherever that shape sits in the grid. The key ignores counts and
     * components.
     */
    public static String canonicalKey(List<ItemStack> pattern) {
        if (pattern.size() != GRID_SLOTS) {
            return "";
        }
        int minX = GRID_SIZE;
        int minY = GRID_SIZE;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < GRID_SIZE; y++) {
            for (int x = 0; x < GRID_SIZE; x++) {
                ItemStack stack = pattern.get(x + y * GRID_SIZE);
                if (stack.isEmpty()) {
                    continue;
                }
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        // No item was found, so maxX is still -1, below minX of 5.
        if (maxX < minX || maxY < minY) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        for (int y = minY; y <= maxY; y++) {
            if (y > minY) {
                key.append('/');
            }
            for (int x = minX; x <= maxX; x++) {
                if (x > minX) {
                    key.append(',');
                }
                ItemStack stack = pattern.get(x + y * GRID_SIZE);
                if (stack.isEmpty()) {
                    key.append('-');
                } else {
                    var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    key.append(id);
                }
            }
        }
        return key.toString();
    }

    /**
     * Counts occupied slots per item, not stack sizes: a slot holding 3 of an item adds 1. The
     * first-seen order is lost once the constructor applies Map.copyOf.
     */
    public static Map<Item, Integer> aggregateIngredients(List<ItemStack> pattern) {
        Map<Item, Integer> ingredients = new LinkedHashMap<>();
        for (ItemStack stack : pattern) {
            if (!stack.isEmpty()) {
                ingredients.merge(stack.getItem(), 1, Integer::sum);
            }
        }
        return ingredients;
    }
}
