// Stand-in for Create's ITrackBlock: a block that carries track.
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface ITrackBlock {
    /** The track axis nearest the look vector, and whether the look runs along it or against it. */
    Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter level, BlockPos pos, BlockState state, Vec3 lookVec);
}
