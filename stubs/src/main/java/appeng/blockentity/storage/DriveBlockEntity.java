// Stand-in for AE2's drive block entity (AE2 is not loaded here); written from the mod's calls.
package appeng.blockentity.storage;

import appeng.util.inv.AppEngInternalInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class DriveBlockEntity extends BlockEntity {
    protected DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public abstract AppEngInternalInventory getInternalInventory();

    public abstract boolean isPowered();
}
