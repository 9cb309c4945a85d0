// Stand-in for Mojang's brigadier LongArgumentType (no registry serves it); written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long min, max;

    private LongArgumentType(long min, long max) { this.min = min; this.max = max; }

    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, long.class); }

    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long v = reader.readLong();
        if (v < min || v > max) {
            reader.setCursor(start);
            throw reader.error("Long must not be " + (v < min ? "less than " + min : "more than " + max) + ", found " + v);
        }
        return v;
    }
}
