// Stand-in for the loader's menu screen registration event; records each screen factory.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends Event {
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    private final Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType, ScreenConstructor<M, U> factory) {
        // A repeated menu type silently replaces its factory here; the loader's registration
        // throws on duplicates instead.
        screens.put(menuType, factory);
    }

    public Map<MenuType<?>, ScreenConstructor<?, ?>> screens() { return screens; }
}
