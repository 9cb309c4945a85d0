// Stand-in for Minecraft's Identifier (no registry serves it); written from the mod's calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(s -> {
        Identifier id = tryParse(s);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid identifier: " + s);
    }, Identifier::toString);
    private final String namespace, path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        // An invalid id throws IllegalArgumentException here, whereas Minecraft throws its own
        // exception type for a bad identifier.
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        return id;
    }
    public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }
    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int i = text.indexOf(':');
        return i < 0 ? tryBuild(DEFAULT_NAMESPACE, text) : tryBuild(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }
    public static Identifier tryBuild(String namespace, String path) {
        return valid(namespace, "_-.") && valid(path, "_-./") ? new Identifier(namespace, path) : null;
    }
    private static boolean valid(String s, String extra) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
