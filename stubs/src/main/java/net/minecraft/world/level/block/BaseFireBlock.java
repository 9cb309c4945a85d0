// Stand-in for Minecraft's BaseFireBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

/**
 * A plain block in this stub; Minecraft's fire also sets entities alight.
 */
public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) { super(properties); }
}
