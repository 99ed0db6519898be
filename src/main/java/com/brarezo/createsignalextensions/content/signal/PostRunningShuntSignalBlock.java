/*
 * Declares a shunt signal block that keeps the parent shunt signal behaviour but supplies its own
 * codec, description text and a 14-pixel-tall outline, and attaches a ShuntTheatreBlockEntity
 * through Create's IBE interface. The outline is modelled facing south and turned to the block's
 * FACING by the inherited rotateSouthShape. Removal is handed to IBE.onRemove instead of the
 * superclass, so the attached block entity is dealt with when the state is replaced.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.ModBlockEntityTypes;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Post-mounted running-equipped shunt signal. */
public class PostRunningShuntSignalBlock extends GroundShuntSignalBlock implements IBE<ShuntTheatreBlockEntity> {
    /**
     * Built by simpleCodec from the Properties constructor and returned from codec(), so the block
     * can be reconstructed from its properties alone.
     */
    public static final MapCodec<PostRunningShuntSignalBlock> CODEC =
            simpleCodec(PostRunningShuntSignalBlock::new);

    public PostRunningShuntSignalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GroundShuntSignalBlock> codec() {
        return CODEC;
    }

    @Override
    protected String signalDescription() {
        return "Post-mounted running-equipped shunt signal";
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Coordinates are in sixteenths of a block on the south-facing model: a column 8 wide, 14
        // high and 9 deep, with the 2-high base box lying inside it.
        VoxelShape mast = Shapes.or(
                Block.box(4.0, 0.0, 4.0, 12.0, 14.0, 13.0),
                Block.box(4.0, 0.0, 4.0, 12.0, 2.0, 12.0));
        return rotateSouthShape(mast, state.getValue(FACING));
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        IBE.onRemove(state, level, pos, newState);
    }

    // ================================================================
    // IBE — theatre block entity
    // ================================================================

    @Override
    public Class<ShuntTheatreBlockEntity> getBlockEntityClass() {
        return ShuntTheatreBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ShuntTheatreBlockEntity> getBlockEntityType() {
        return ModBlockEntityTypes.SHUNT_THEATRE.get();
    }
}
