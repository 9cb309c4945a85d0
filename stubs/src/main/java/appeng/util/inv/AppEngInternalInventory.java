// Stand-in for AE2's internal inventory (AE2 is not loaded here); written from the mod's calls.
package appeng.util.inv;

import net.minecraft.world.item.ItemStack;

public interface AppEngInternalInventory {
    void setItemDirect(int slot, ItemStack stack);

    void sendChangeNotification(int slot);
}
