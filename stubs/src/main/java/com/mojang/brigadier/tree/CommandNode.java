// Stand-in for Mojang's brigadier CommandNode (no registry serves it): one word of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) { this.command = command; this.requirement = requirement; }

    public abstract String getName();
    /** Reads this node's word from the reader, storing any argument value. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) children.put(node.getName(), node);
        else {
            // Brigadier keeps the existing node and takes any non-null new command; here an old
            // command wins, and a commandless old node is replaced, new requirement included.
            if (existing.command == null && node.command != null) children.put(node.getName(), node);
            CommandNode<S> kept = children.get(node.getName());
            for (CommandNode<S> child : (kept == node ? existing : node).getChildren()) kept.addChild(child);
        }
    }
}
