// Stand-in for the loader's menu factory taking the opening buffer; written from the mod's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inventory, RegistryFriendlyByteBuf data);

    @Override
    default T create(int windowId, Inventory inventory) { return create(windowId, inventory, null); }
}
