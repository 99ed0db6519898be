/*
 * Draws a speed board's limits as black text on one face of the block, stacking one to three
 * numbers by which extra panels the board has. Unrestricted boards draw no numbers. When the
 * player's crosshair is on this block and the board has a track target, it also draws line markers
 * at that target. The markers are a white cross and a yellow arrow that points opposite the
 * board's facing.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlock;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class SpeedBoardRenderer implements BlockEntityRenderer<SpeedBoardBlockEntity> {
    /**
     * Packed light at maximum sky and block levels, so world lighting does not darken the numbers.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Distance from the block centre to the text plane, just under half a block.
     */
    private static final double FACE = 0.438;
    private final Font font;

    public SpeedBoardRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(SpeedBoardBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Unrestricted boards skip the numbers but still get the track overlay.
        if (!be.isUnrestricted()) {
            // Vertical offsets in blocks: with three panels +0.5, 0 and -0.5; with two, ±0.25;
            // with one, centred.
            if (be.hasMuPanel() && be.hasHighPanel()) {
                draw(be, label(be, be.getDefaultSpeedKmh()), 0.5, pose, buffers);
                draw(be, label(be, be.getMuSpeedKmh()), 0.0, pose, buffers);
                draw(be, label(be, be.getHighSpeedKmh()), -0.5, pose, buffers);
            } else if (be.hasMuPanel()) {
                draw(be, label(be, be.getDefaultSpeedKmh()), 0.25, pose, buffers);
                draw(be, label(be, be.getMuSpeedKmh()), -0.25, pose, buffers);
            } else if (be.hasHighPanel()) {
                draw(be, label(be, be.getDefaultSpeedKmh()), 0.25, pose, buffers);
                draw(be, label(be, be.getHighSpeedKmh()), -0.25, pose, buffers);
            } else {
                draw(be, label(be, be.getDefaultSpeedKmh()), 0.0, pose, buffers);
            }
        }
        drawTrackSelectionOverlay(be, pose, buffers);
    }

    private String label(SpeedBoardBlockEntity be, int speed) {
        // Turnout boards prefix the number with X, e.g. 60 becomes "X60".
        return (be.isTurnoutBoard() ? "X" : "") + speed;
    }

    private void draw(SpeedBoardBlockEntity be, String text, double yOffset, PoseStack pose, MultiBufferSource buffers) {
        Direction facing = be.getBlockState().getValue(SpeedBoardBlock.FACING);
        pose.pushPose();
        pose.translate(0.0, HeightVariable.blocks(be.getBlockState()), 0.0);
        // Moves the origin to the block centre, shifted by this panel's offset.
        pose.translate(0.5, 0.5 + yOffset, 0.5);
        // Each case pushes the text FACE toward the side opposite the facing and rotates it around
        // Y to lie in that face; e.g. NORTH moves it to z=0.938.
        switch (facing) {
            case NORTH -> {
                pose.translate(0.0, 0.0, FACE);
                pose.mulPose(Axis.YP.rotationDegrees(180f));
            }
            case SOUTH -> pose.translate(0.0, 0.0, -FACE);
            case WEST -> {
                pose.translate(FACE, 0.0, 0.0);
                pose.mulPose(Axis.YP.rotationDegrees(-90f));
            }
            case EAST -> {
                pose.translate(-FACE, 0.0, 0.0);
                pose.mulPose(Axis.YP.rotationDegrees(90f));
            }
            // Any other facing leaves the text at the centre, unrotated.
            default -> {}
        }
        float scale = 0.035f;
        // The negative Y scale flips the font's downward Y to world up; at 0.035, a 9-pixel line
        // of text is about 0.32 blocks tall.
        pose.scale(scale, -scale, scale);
        // Offsets by half the width and half the line height to centre the text on the origin;
        // POLYGON_OFFSET keeps it from z-fighting with the face.
        font.drawInBatch(text, -font.width(text) / 2f, -font.lineHeight / 2f, 0xFF000000, false,
                pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, FULL_BRIGHT);
        pose.popPose();
    }

    private void drawTrackSelectionOverlay(SpeedBoardBlockEntity be, PoseStack pose, MultiBufferSource buffers) {
        if (be.getLevel() == null || !be.hasTrackTarget()) return;
        Minecraft mc = Minecraft.getInstance();
        // The overlay only shows while the crosshair is on this exact block.
        if (!(mc.hitResult instanceof BlockHitResult hit) || !hit.getBlockPos().equals(be.getBlockPos())) return;
        Vec3 target = be.getTrackTargetPosition(be.getLevel());
        if (target == null) return;

        // Converts the target to block-local coordinates, since the pose origin is the block
        // corner; 0.08 lifts the marks slightly above the target.
        double ox = target.x - be.getBlockPos().getX();
        double oy = target.y - be.getBlockPos().getY() + 0.08;
        double oz = target.z - be.getBlockPos().getZ();
        Direction facing = be.getBlockState().getValue(SpeedBoardBlock.FACING);
        // Arrow direction is the negated facing step, e.g. NORTH (step 0, -1) gives (0, 1),
        // pointing toward +z.
        double dx = -facing.getStepX();
        double dz = -facing.getStepZ();

        pose.pushPose();
        // The lines render type pairs consecutive vertices into segments, and each normal gives
        // that segment's direction.
        VertexConsumer line = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose matrix = pose.last();

        // White crosshair marking the selected track target.
        line.addVertex(matrix.pose(), (float) (ox - 0.22), (float) oy, (float) oz)
                .setColor(255, 255, 255, 255)
                .setNormal(matrix, 1.0f, 0.0f, 0.0f);
        line.addVertex(matrix.pose(), (float) (ox + 0.22), (float) oy, (float) oz)
                .setColor(255, 255, 255, 255)
                .setNormal(matrix, 1.0f, 0.0f, 0.0f);
        line.addVertex(matrix.pose(), (float) ox, (float) oy, (float) (oz - 0.22))
                .setColor(255, 255, 255, 255)
                .setNormal(matrix, 0.0f, 0.0f, 1.0f);
        line.addVertex(matrix.pose(), (float) ox, (float) oy, (float) (oz + 0.22))
                .setColor(255, 255, 255, 255)
                .setNormal(matrix, 0.0f, 0.0f, 1.0f);

        // Yellow arrow pointing opposite the board's facing.
        double half = 0.72;
        // The shaft runs 0.72 either side of the target along the arrow direction, 1.44 blocks
        // long, raised a further 0.035.
        double sx = ox - dx * half;
        double sz = oz - dz * half;
        double ex = ox + dx * half;
        double ez = oz + dz * half;
        line.addVertex(matrix.pose(), (float) sx, (float) (oy + 0.035), (float) sz)
                .setColor(255, 220, 64, 255)
                .setNormal(matrix, 0.0f, 1.0f, 0.0f);
        line.addVertex(matrix.pose(), (float) ex, (float) (oy + 0.035), (float) ez)
                .setColor(255, 220, 64, 255)
                .setNormal(matrix, 0.0f, 1.0f, 0.0f);

        // (-dz, dx) is perpendicular to the arrow, e.g. (0, 1) gives (-1, 0).
        double px = -dz;
        double pz = dx;
        // The two head strokes run from the tip to points 0.30 back along the shaft and 0.22 to
        // either side.
        double backX = ex - dx * 0.30;
        double backZ = ez - dz * 0.30;
        for (double side : new double[]{-1.0, 1.0}) {
            line.addVertex(matrix.pose(), (float) ex, (float) (oy + 0.035), (float) ez)
                    .setColor(255, 220, 64, 255)
                    .setNormal(matrix, 0.0f, 1.0f, 0.0f);
            line.addVertex(matrix.pose(), (float) (backX + px * 0.22 * side), (float) (oy + 0.035), (float) (backZ + pz * 0.22 * side))
                    .setColor(255, 220, 64, 255)
                    .setNormal(matrix, 0.0f, 1.0f, 0.0f);
        }
        pose.popPose();

    }

    @Override
    public boolean shouldRenderOffScreen(SpeedBoardBlockEntity be) {
        // Returning true keeps the overlay, which can sit away from the block, from being culled
        // with the block's own bounds.
        return true;
    }
}
