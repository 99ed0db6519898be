/*
 * Decorative horizontal-facing block with a facing and a vertical-offset state and a fixed
 * outline; it has no ticking or interaction of its own. Placement turns it toward the player, and
 * getShape rotates a south-facing outline to the current facing.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EndOfLineMarkerBlock extends HorizontalDirectionalBlock implements IWrenchable {
    /**
     * Built from the one-argument constructor, the only one this class has.
     */
    public static final MapCodec<EndOfLineMarkerBlock> CODEC = simpleCodec(EndOfLineMarkerBlock::new);

    public EndOfLineMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placer, so a player looking north places it facing
        // south.
        return this.defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Pixel boxes for the south-facing model: a 4-wide, 23-high post taller than one block,
        // and a base that reaches 13 pixels past the block edge.
        VoxelShape south = Shapes.or(
                Block.box(6, 0, 0, 10, 23, 5),
                Block.box(3, 0, -13, 13, 6, 1)
        );

        int turns = switch (state.getValue(FACING)) {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };

        VoxelShape out = south;
        // Each pass turns every box a quarter turn by mapping (x, z) to (1 - z, x) in block units,
        // then multiplying back by 16 for Block.box. For example, the post at x 6..10, z 0..5
        // becomes x 11..16, z 6..10 after one pass.
        for (int i = 0; i < turns; i++) {
            VoxelShape rotated = Shapes.empty();
            for (var b : out.toAabbs()) {
                rotated = Shapes.or(rotated, Block.box(
                        (1 - b.maxZ) * 16,
                        b.minY * 16,
                        b.minX * 16,
                        (1 - b.minZ) * 16,
                        b.maxY * 16,
                        b.maxX * 16
                ));
            }
            out = rotated;
        }
        return out;
    }


    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor and in
        // placement would be rejected.
        builder.add(FACING, HeightVariable.VERTICAL_OFFSET);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
