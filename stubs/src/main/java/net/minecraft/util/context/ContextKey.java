// Stand-in for Minecraft's ContextKey (no registry serves it): a typed key into a ContextMap.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) { this.name = name; }

    @Override public String toString() { return "<" + name + ">"; }
}
