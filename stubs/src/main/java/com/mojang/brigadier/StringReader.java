// Stand-in for Mojang's brigadier StringReader (no registry serves it): a cursor over command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }
    public String readQuotedString() throws CommandSyntaxException {
        // Uses the first character as the quote unchecked, unlike brigadier, which returns empty
        // at end of input and throws unless a single or double quote comes first.
        char quote = read();
        StringBuilder b = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') throw error("Invalid escape sequence '" + c + "' in quoted string");
                b.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed quoted string");
    }
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return peek() == '"' || peek() == '\'' ? readQuotedString() : readUnquotedString();
    }
    private String readNumberText() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) cursor++;
        return string.substring(start, cursor);
    }
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumberText();
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw error(n.isEmpty() ? "Expected integer" : "Invalid integer '" + n + "'"); }
    }
    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumberText();
        try { return Long.parseLong(n); } catch (NumberFormatException e) { cursor = start; throw error(n.isEmpty() ? "Expected long" : "Invalid long '" + n + "'"); }
    }
    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }
}
