// Stand-in for Mojang's brigadier CommandSyntaxException (no registry serves it); written from the mod's calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage, input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage; this.input = input; this.cursor = cursor;
    }

    /**
     * Omits brigadier's "..." before clipped context.
     */
    @Override public String getMessage() { return input == null || cursor < 0 ? rawMessage : rawMessage + " at position " + cursor + ": " + input.substring(Math.max(0, cursor - 10), Math.min(input.length(), cursor)) + "<--[HERE]"; }
}
