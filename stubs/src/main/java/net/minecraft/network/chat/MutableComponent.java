// Stand-in for Minecraft's MutableComponent (no registry serves it); without a language table a translatable reads as key[args].
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String literal) { return append(Component.literal(literal)); }
    /**
     * This only appends to a list, so repeating or reordering the same formats changes equals
     * here, while Minecraft folds them into one Style value.
     */
    public MutableComponent withStyle(ChatFormatting... formats) { style.addAll(Arrays.asList(formats)); return this; }

    @Override public String getString() {
        StringBuilder b = new StringBuilder();
        if (key == null) b.append(text);
        else {
            b.append(key);
            if (args.length > 0) {
                b.append('[');
                for (int i = 0; i < args.length; i++)
                    b.append(i > 0 ? ", " : "").append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                b.append(']');
            }
        }
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && siblings.equals(c.siblings) && style.equals(c.style);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings); }
    @Override public String toString() { return getString(); }
}
