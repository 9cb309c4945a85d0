// Stand-in for Minecraft's BlockStateParser (no registry serves it): reads "namespace:block[prop=value,...]" (no block NBT).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * allowNbt is ignored: a {...} tag after the id ends the id and then fails as trailing data,
     * where Minecraft parses it as block NBT when allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        int open = text.indexOf('['), brace = text.indexOf('{');
        int end = open >= 0 ? open : brace >= 0 ? brace : text.length();
        Identifier id = Identifier.tryParse(text.substring(0, end));
        if (id == null) throw new CommandSyntaxException("Invalid block id", text, 0);
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", text, 0)).value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        int pos = end;
        if (open >= 0) {
            int close = text.indexOf(']', open);
            if (close < 0) throw new CommandSyntaxException("Expected end of properties", text, text.length());
            String body = text.substring(open + 1, close).trim();
            if (!body.isEmpty()) for (String pair : body.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) throw new CommandSyntaxException("Expected value for property", text, open);
                String name = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + name + "'", text, open);
                // A property named twice is simply applied again, the later value winning;
                // Minecraft rejects the duplicate.
                state = with(state, property, value, properties, text, open);
            }
            pos = close + 1;
        }
        if (pos < text.length()) throw new CommandSyntaxException("Unexpected trailing data", text, pos);
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
                                                             Map<Property<?>, Comparable<?>> out, String text, int cursor) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) throw new CommandSyntaxException("Block property '" + property.getName() + "' can't take value '" + value + "'", text, cursor);
        out.put(property, parsed.get());
        return state.setValue(property, parsed.get());
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}
