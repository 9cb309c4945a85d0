/*
 * Stores up to 100000 ETG with no behaviour of its own. Its tick returns without acting, and
 * energy arrives only through other blocks writing into `etg()`, such as Collector Prisms pushing
 * into a bound core. The stored amount is its only persisted state.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.etg.EtgStorage;
import com.weldatra.engineering.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Block entity for the ETG Crystal Core.
 *
 * <p>The Crystal Core stores large amounts of ETG.
 */
public class CrystalCoreBlockEntity extends BlockEntity implements EtgBlockEntity {
    private static final String TAG_ETG = "Etg";

    /**
     * 50 times the 2000-unit buffer of a Collector Prism.
     */
    private final EtgStorage etg = new EtgStorage(100000);

    public CrystalCoreBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.ETG_CRYSTAL_CORE.get(), worldPosition, blockState);
    }

    @Override
    public EtgStorage etg() {
        return this.etg;
    }

    /**
     * Has no effect on either side.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CrystalCoreBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // Draining first makes the loaded amount replace the current contents rather than add to
        // them.
        this.etg.extract(this.etg.capacity(), false);
        this.etg.receive(input.getIntOr(TAG_ETG, 0), false);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        output.putInt(TAG_ETG, this.etg.stored());
    }
}
