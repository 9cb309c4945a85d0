/*
 * Registers nine menu types under the etg_engineering namespace through one deferred register,
 * whose holders resolve only once that register has been attached to the mod event bus and
 * registration has run. Seven types use the vanilla constructor, which rebuilds the menu on the
 * client from a window id and the player inventory alone. The storage network configuration and
 * logistics terminal types use the NeoForge extension factory, whose constructor also receives the
 * extra data buffer sent when the menu is opened. Reading any holder before registration fires
 * fails, because it is not yet bound.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.menu.ComprehensiveStationMenu;
import com.weldatra.engineering.menu.DimensionUpdaterMenu;
import com.weldatra.engineering.menu.EnergyWorkbenchMenu;
import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.menu.MatterUpdaterMenu;
import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.menu.TeleportAnchorMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenuTypes {
    /**
     * Every holder in this class is added to this register, and each supplier runs when the menu
     * registry fires rather than when the class loads.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, "etg_engineering");

    /**
     * Holds only static registrations; it is never instantiated.
     */
    private ModMenuTypes() {
    }

    /**
     * Plain vanilla type: the client constructor gets no extra data. VANILLA_SET makes the menu
     * available whenever base game features are on.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MatterUpdaterMenu>> MATTER_UPDATER =
            MENU_TYPES.register("matter_updater",
                    () -> new MenuType<>(MatterUpdaterMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<EnergyWorkbenchMenu>> ENERGY_WORKBENCH =
            MENU_TYPES.register("energy_workbench",
                    () -> new MenuType<>(EnergyWorkbenchMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<ComprehensiveStationMenu>> COMPREHENSIVE_STATION =
            MENU_TYPES.register("comprehensive_station",
                    () -> new MenuType<>(ComprehensiveStationMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<DimensionUpdaterMenu>> DIMENSION_UPDATER =
            MENU_TYPES.register("dimension_updater",
                    () -> new MenuType<>(DimensionUpdaterMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<AreaProjectorMenu>> AREA_PROJECTOR =
            MENU_TYPES.register("area_projector",
                    () -> new MenuType<>(AreaProjectorMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<ProjectionBlueprintLibraryMenu>> PROJECTION_BLUEPRINT_LIBRARY =
            MENU_TYPES.register("projection_blueprint_library",
                    () -> new MenuType<>(ProjectionBlueprintLibraryMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * The NeoForge factory passes the client constructor a buffer carrying data written by the
     * server at open time, which the plain vanilla type above cannot deliver.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageNetworkConfigurationMenu>>
            STORAGE_NETWORK_CONFIGURATION = MENU_TYPES.register("storage_network_configuration",
                    () -> IMenuTypeExtension.create(StorageNetworkConfigurationMenu::new));

    /**
     * Uses the same buffer-carrying factory as the configuration menu, so this menu's client
     * constructor also reads data sent at open.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LogisticsStorageTerminalMenu>>
            LOGISTICS_STORAGE_TERMINAL = MENU_TYPES.register("logistics_storage_terminal",
                    () -> IMenuTypeExtension.create(LogisticsStorageTerminalMenu::new));

    /**
     * Plain vanilla type like the first six, built without open-time data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TeleportAnchorMenu>> TELEPORT_ANCHOR =
            MENU_TYPES.register("teleport_anchor",
                    () -> new MenuType<>(TeleportAnchorMenu::new, FeatureFlags.VANILLA_SET));
}
