/*
 * Base block entity for signs that point at a track. The target is either a track block or a point
 * along a curved connection leaving that block. On the server it registers with
 * SpeedRestrictionManager in initialize and unregisters in invalidate, so registration follows the
 * entity's lifetime. setTrackTarget stores the link. getTrackTargetPosition turns the link into a
 * world position. write and read save and sync it.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.BezierTrackPointLocation;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class TrackLinkedBlockEntity extends SmartBlockEntity {
    /**
     * targetTrack is the linked track block, and targetDirection is the side chosen when the track
     * was selected. For a curve, bezierCurveTarget is the key into that track's connection map and
     * bezierSegment is the segment index; -1 means there is no curve.
     */
    private BlockPos targetTrack;
    private boolean targetDirection;
    private BlockPos bezierCurveTarget;
    private int bezierSegment = -1;

    protected TrackLinkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    @Override
    public void initialize() {
        super.initialize();
        // Only the server registers; client copies are never tracked.
        if (level != null && !level.isClientSide) SpeedRestrictionManager.registerTrackLinked(this);
    }

    @Override
    public void invalidate() {
        // Undoes the registration made in initialize.
        if (level != null && !level.isClientSide) SpeedRestrictionManager.unregisterTrackLinked(this);
        super.invalidate();
    }

    public boolean hasTrackTarget() { return targetTrack != null; }
    public BlockPos getTargetTrack() { return targetTrack; }
    public boolean getTargetDirection() { return targetDirection; }
    /**
     * A curve target counts only when the track, the curve key and a non-negative segment are all
     * present.
     */
    public boolean hasBezierTarget() { return targetTrack != null && bezierCurveTarget != null && bezierSegment >= 0; }

    public void setTrackTarget(BlockPos targetTrack, boolean targetDirection) {
        setTrackTarget(targetTrack, targetDirection, null);
    }

    public void setTrackTarget(BlockPos targetTrack, boolean targetDirection, BezierTrackPointLocation bezier) {
        // Stored immutable so that a mutable BlockPos passed in cannot change the link afterwards.
        this.targetTrack = targetTrack == null ? null : targetTrack.immutable();
        this.targetDirection = targetDirection;
        // Passing no curve clears any earlier curve data, so relinking to a straight track leaves
        // no stale segment.
        if (bezier == null) {
            bezierCurveTarget = null;
            bezierSegment = -1;
        } else {
            bezierCurveTarget = bezier.curveTarget().immutable();
            bezierSegment = bezier.segment();
        }
        setChanged();
        notifyUpdate();
    }

    /**
     * Returns null when nothing is linked. A curve point is used only if the chunk is loaded, the
     * block is a track and the connection still exists. Otherwise, and for curves shorter than
     * half a block, the result is the centre of the track block.
     */
    public Vec3 getTrackTargetPosition(Level level) {
        if (targetTrack == null) return null;
        if (hasBezierTarget()) {
            if (!level.hasChunkAt(targetTrack)) return null;
            BlockEntity be = level.getBlockEntity(targetTrack);
            if (be instanceof TrackBlockEntity trackBE) {
                BezierConnection connection = trackBE.getConnections().get(bezierCurveTarget);
                if (connection != null) {
                    // Curves are split into half-block segments. For example, a curve of length
                    // 5.3 gives floor(10.6)=10 segments, and segment 3 maps to t=(3+1)/10=0.4, the
                    // far end of that segment. The clamp keeps indices past the end at t=1.
                    double segmentCount = Mth.floor(connection.getLength() * 2.0);
                    if (segmentCount > 0) {
                        double t = (bezierSegment + 1) / segmentCount;
                        return connection.getPosition(Mth.clamp(t, 0.0, 1.0));
                    }
                }
            }
        }
        return Vec3.atCenterOf(targetTrack);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (targetTrack != null) {
            tag.putLong("TargetTrackPos", targetTrack.asLong());
            tag.putBoolean("TargetDirection", targetDirection);
        }
        // Curve data is written only when complete, which matches the check in hasBezierTarget.
        if (bezierCurveTarget != null && bezierSegment >= 0) {
            tag.putLong("TargetBezierCurve", bezierCurveTarget.asLong());
            tag.putInt("TargetBezierSegment", bezierSegment);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Each missing key resets its field, so a tag without curve keys clears an earlier curve
        // link. A missing TargetDirection reads as false.
        targetTrack = tag.contains("TargetTrackPos") ? BlockPos.of(tag.getLong("TargetTrackPos")) : null;
        targetDirection = tag.getBoolean("TargetDirection");
        bezierCurveTarget = tag.contains("TargetBezierCurve") ? BlockPos.of(tag.getLong("TargetBezierCurve")) : null;
        bezierSegment = tag.contains("TargetBezierSegment") ? tag.getInt("TargetBezierSegment") : -1;
    }
}
