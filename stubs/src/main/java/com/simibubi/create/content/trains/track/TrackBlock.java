// Stand-in for Create's straight track block, along the x or z axis.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Carries only straight track along x or z, unlike Create's track block, whose shape property also
 * covers diagonals and slopes.
 */
public class TrackBlock extends Block implements ITrackBlock, IBE<TrackBlockEntity> {
    /** True when the track runs along the x axis, false along z. */
    public static final BooleanProperty ALONG_X = BooleanProperty.create("along_x");

    public TrackBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ALONG_X);
    }

    @Override
    public Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter level, BlockPos pos, BlockState state, Vec3 lookVec) {
        Vec3 axis = state.getValue(ALONG_X) ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
        return Pair.of(axis, lookVec.dot(axis) >= 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }

    @Override
    public Class<TrackBlockEntity> getBlockEntityClass() {
        return TrackBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TrackBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.TRACK;
    }
}
