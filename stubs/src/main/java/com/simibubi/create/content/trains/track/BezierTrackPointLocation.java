// Stand-in for Create's BezierTrackPointLocation: a selected point on a curve, by the curve's other
// end and the half-block segment along it.
package com.simibubi.create.content.trains.track;

import net.minecraft.core.BlockPos;

public record BezierTrackPointLocation(BlockPos curveTarget, int segment) {
}
