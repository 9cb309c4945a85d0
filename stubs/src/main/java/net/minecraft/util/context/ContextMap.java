// Stand-in for Minecraft's ContextMap (no registry serves it): values by ContextKey.
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

public class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    public ContextMap(Map<ContextKey<?>, Object> values) { this.values = new HashMap<>(values); }

}
