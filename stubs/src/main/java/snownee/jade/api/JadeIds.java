// Stand-in for the block-tooltip plug-in API's JadeIds (no registry serves it); written from the mod's calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

public final class JadeIds {
    public static final Identifier CORE_OBJECT_NAME = Identifier.fromNamespaceAndPath("jade", "core_object_name");

    private JadeIds() {
    }
}
