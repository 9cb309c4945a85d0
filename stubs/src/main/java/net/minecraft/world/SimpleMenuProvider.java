// Stand-in for Minecraft's SimpleMenuProvider (no registry serves it); written from the mod's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;
import org.jspecify.annotations.Nullable;

public final class SimpleMenuProvider implements MenuProvider {
    private final Component title;
    private final MenuConstructor menuConstructor;

    public SimpleMenuProvider(MenuConstructor menuConstructor, Component title) {
        this.menuConstructor = menuConstructor;
        this.title = title;
    }

    @Override public Component getDisplayName() { return title; }
    @Override public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return menuConstructor.createMenu(id, inventory, player); }
}
