/*
 * Declares a shunt signal block that attaches a ShuntTheatreBlockEntity through Create's IBE
 * interface, on top of its own codec, description and outline. Its outline and block entity wiring
 * match the post-mounted running variant, so only the codec and the description text set the two
 * apart.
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

/** Post-mounted theatre shunt signal. */
public class PostTheatreShuntSignalBlock extends GroundShuntSignalBlock implements IBE<ShuntTheatreBlockEntity> {
    public static final MapCodec<PostTheatreShuntSignalBlock> CODEC =
            simpleCodec(PostTheatreShuntSignalBlock::new);

    public PostTheatreShuntSignalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GroundShuntSignalBlock> codec() {
        return CODEC;
    }

    @Override
    protected String signalDescription() {
        return "Post-mounted theatre shunt signal";
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A south-facing column 8 wide, 14 high and 9 deep in sixteenths of a block, rotated to
        // the state's FACING before it is returned.
        VoxelShape south = Shapes.or(
                Block.box(4.0, 0.0, 4.0, 12.0, 14.0, 13.0),
                Block.box(4.0, 0.0, 4.0, 12.0, 2.0, 12.0));
        return rotateSouthShape(south, state.getValue(FACING));
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Delegates to IBE.onRemove rather than the superclass so the ShuntTheatreBlockEntity is
        // handled when the block is replaced; isMoving is not passed on.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<ShuntTheatreBlockEntity> getBlockEntityClass() {
        return ShuntTheatreBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ShuntTheatreBlockEntity> getBlockEntityType() {
        // Looked up from the mod's registered block entity types on every call rather than kept in
        // a field.
        return ModBlockEntityTypes.SHUNT_THEATRE.get();
    }
}
