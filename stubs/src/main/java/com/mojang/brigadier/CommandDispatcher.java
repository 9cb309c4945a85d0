// Stand-in for Mojang's brigadier CommandDispatcher (no registry serves it): parses a line down the tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(root, reader, source, arguments);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.canUse(source)
                    && (reader.getRemaining() + " ").startsWith(literal.getLiteral() + " ")) {
                candidates = List.of(child);
                break;
            }
            if (!(child instanceof LiteralCommandNode) && child.canUse(source)) candidates.add(child);
        }
        CommandSyntaxException failure = null;
        int start = reader.getCursor();
        // Commits to the first candidate whose whole subtree parses; real brigadier parses every
        // candidate and keeps the best result, preferring one that consumed all input without
        // errors.
        for (CommandNode<S> child : candidates) {
            Map<String, Object> attempt = new HashMap<>(arguments);
            try {
                child.parse(reader, attempt);
                CommandNode<S> end = walk(child, reader, source, attempt);
                arguments.putAll(attempt);
                return end;
            } catch (CommandSyntaxException e) {
                if (failure == null) failure = e;
                reader.setCursor(start);
            }
        }
        throw failure != null ? failure : reader.error("Unknown or incomplete command");
    }
}
