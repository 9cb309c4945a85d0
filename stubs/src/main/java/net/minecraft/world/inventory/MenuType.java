// Stand-in for Minecraft's MenuType (no registry serves it); written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows, FeatureFlagSet.EMPTY);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows, FeatureFlagSet.EMPTY);

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int containerId, Inventory inventory); }

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

}
