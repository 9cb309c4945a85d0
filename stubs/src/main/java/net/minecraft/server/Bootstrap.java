// Stand-in for Minecraft's Bootstrap (no registry serves it): loads the vanilla content classes so they register.
package net.minecraft.server;

import java.util.List;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (Class<?> type : List.of(Blocks.class, Items.class, EntityType.class, Enchantments.class, WorldClocks.class)) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
