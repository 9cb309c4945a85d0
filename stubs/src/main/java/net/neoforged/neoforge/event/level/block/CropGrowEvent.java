// Stand-in for the loader's crop growth events; written from the mod's calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class CropGrowEvent extends BlockEvent {
    protected CropGrowEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }

    public static class Pre extends CropGrowEvent {
        public enum Result { DEFAULT, DO_NOT_GROW }

        private Result result = Result.DEFAULT;

        public Pre(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }


        /**
         * Stored only; the loader's crop skips growing when this is DO_NOT_GROW.
         */
        public void setResult(Result result) { this.result = result; }
    }
}
