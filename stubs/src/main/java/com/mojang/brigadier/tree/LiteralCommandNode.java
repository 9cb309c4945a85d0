// Stand-in for Mojang's brigadier LiteralCommandNode (no registry serves it).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }
    @Override public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String rest = reader.getRemaining();
        if (rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ')) {
            reader.setCursor(start + literal.length());
            return;
        }
        throw reader.error("Expected literal " + literal);
    }
}
