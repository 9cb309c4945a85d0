/*
 * Makes the exit-side variant of the creative door by returning true from isExitDoor. That changes
 * the flag entityInside passes to CreativeDoorService and turns off the portal particles.
 */
package com.weldatra.engineering.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class CreativeExitDoorBlock extends CreativeDoorBlock {
    /**
     * It has its own codec, so decoding rebuilds this subclass and not the base door.
     */
    public static final MapCodec<CreativeExitDoorBlock> CODEC = simpleCodec(CreativeExitDoorBlock::new);

    public CreativeExitDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends DoorBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean isExitDoor() {
        return true;
    }
}
