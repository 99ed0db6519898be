/*
 * Draws shunt signal indications as full-bright text labels on the block. render chooses a layout
 * from the block's class: post and hanging variants use drawPost, ground variants use drawGround,
 * with running variants showing one indication and theatre variants two. Each draw path centres on
 * the block, lets orientFace turn sign-local offsets into world offsets for the facing, adds the
 * north/south corrections, and calls drawText inside one push/pop.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.signal.GroundRunningShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.GroundTheatreShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.HangingRunningShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.HangingTheatreShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.PostRunningShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.PostTheatreShuntSignalBlock;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public class ShuntTheatreRenderer implements BlockEntityRenderer<ShuntTheatreBlockEntity> {
    private static final int FULL_BRIGHT = 0xF000F0;
    // Extra offsets applied only when the signal faces north or south.
    private static final double NS_GROUND_X_CORRECTION = 0d / 16d;
    private static final double NS_POST_X_CORRECTION = 0d / 16d;
    /**
     * These run after orientFace's rotation, so they move along the sign's own axes; the ground Z
     * value is -12/16 = -0.75 block.
     */
    private static final double NS_GROUND_Y_CORRECTION = 1d / 16d;
    private static final double NS_GROUND_Z_CORRECTION = -12d / 16d;
    private static final double NS_POST_Y_CORRECTION = 0d / 16d;
    private static final double NS_POST_Z_CORRECTION = 8.1d / 16d;

    private final Font font;

    public ShuntTheatreRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(ShuntTheatreBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        // Index 0 is the higher label on ground signs and the negative lateral one on posts; only
        // theatre variants read index 1.
        List<String> lines = be.getIndications();
        Direction face = be.getBlockState().getValue(GroundTheatreShuntSignalBlock.FACING);

        if (be.getBlockState().getBlock() instanceof PostRunningShuntSignalBlock
                || be.getBlockState().getBlock() instanceof HangingRunningShuntSignalBlock) {
            // One label, -2/16 along the sign on north/south faces and -1.6/16 on east/west.
            drawPost(lines.get(0), face, isNorthSouth(face) ? -2.0d / 16d : -1.6d / 16d, ps, buffers);
            return;
        }

        if (be.getBlockState().getBlock() instanceof GroundRunningShuntSignalBlock) {
            drawGround(lines.get(0), isNorthSouth(face) ? 24.24d / 16d : 25.24d / 16d,
                    isNorthSouth(face) ? 5.04d / 16d : 6.98d / 16d, face, ps, buffers);
            return;
        }

        if (be.getBlockState().getBlock() instanceof PostTheatreShuntSignalBlock
                || be.getBlockState().getBlock() instanceof HangingTheatreShuntSignalBlock) {
            drawPost(lines.get(0), face, isNorthSouth(face) ? -2.0d / 16d : -1.6d / 16d, ps, buffers);
            // The second label mirrors the first: +2/16 on north/south, +1.92/16 on east/west.
            drawPost(lines.get(1), face, isNorthSouth(face) ? 2.0d / 16d : 1.92d / 16d, ps, buffers);
            return;
        }

        // Anything not matched above takes the ground theatre layout: two labels stacked 4/16
        // apart, at sign heights 24.24/16 and 20.24/16 on north/south faces.
        drawGround(lines.get(0), isNorthSouth(face) ? 24.24d / 16d : 25.24d / 16d,
                isNorthSouth(face) ? 5.04d / 16d : 6.98d / 16d, face, ps, buffers);
        drawGround(lines.get(1), isNorthSouth(face) ? 20.24d / 16d : 21.24d / 16d,
                isNorthSouth(face) ? 6.64d / 16d : 5.30d / 16d, face, ps, buffers);
    }

    /**
     * Blank text returns before pushPose, which keeps the stack balanced. Labels sit 4.8/16 up and
     * -4/16 along the facing from the block centre.
     */
    private void drawPost(String text, Direction face, double xOffset, PoseStack ps, MultiBufferSource buffers) {
        if (text == null || text.isBlank()) return;
        ps.pushPose();
        ps.translate(0.5d, 0.5d, 0.5d);
        orientFace(face, xOffset, 4.8d / 16d, -4.0d / 16d, ps);
        if (isNorthSouth(face))
            ps.translate(NS_POST_X_CORRECTION, NS_POST_Y_CORRECTION, NS_POST_Z_CORRECTION);

        drawText(text, isNorthSouth(face) ? 0.010f : 0.01425f, ps, buffers);

        ps.popPose();
    }

    /**
     * targetYOnSign is measured from the block bottom, so 8/16 is subtracted after the move to the
     * centre: 24.24/16 becomes 16.24/16, about 1.02 blocks up. The -22.5 degree X tilt comes last,
     * so it pivots at the label.
     */
    private void drawGround(String text, double targetYOnSign, double depthFromSign, Direction face, PoseStack ps,
                            MultiBufferSource buffers) {
        if (text == null || text.isBlank()) return;
        ps.pushPose();

        ps.translate(0.5d, 0.5d, 0.5d);

        orientFace(face, -5.0d / 16d, targetYOnSign - 8.0d / 16d, depthFromSign, ps);
        if (isNorthSouth(face))
            ps.translate(NS_GROUND_X_CORRECTION, NS_GROUND_Y_CORRECTION, NS_GROUND_Z_CORRECTION);
        ps.mulPose(Axis.XP.rotationDegrees(-22.5f));

        drawText(text, 0.018f, ps, buffers);

        ps.popPose();
    }

    /**
     * Translates before rotating, so the offsets stay in world axes: south uses them as given,
     * north negates lateral and forward, and west and east move them onto X and Z. Directions
     * outside these four cases get no transform.
     */
    private void orientFace(Direction face, double lateralOffset, double upOffset, double forwardOffset, PoseStack ps) {
        switch (face) {
            case SOUTH -> ps.translate(lateralOffset, upOffset, forwardOffset);
            case NORTH -> {
                ps.translate(-lateralOffset, upOffset, -forwardOffset);
                ps.mulPose(Axis.YP.rotationDegrees(180f));
            }
            case WEST -> {
                ps.translate(forwardOffset, upOffset, lateralOffset);
                ps.mulPose(Axis.YP.rotationDegrees(-90f));
            }
            case EAST -> {
                ps.translate(-forwardOffset, upOffset, -lateralOffset);
                ps.mulPose(Axis.YP.rotationDegrees(90f));
            }
        }
    }

    private static boolean isNorthSouth(Direction face) {
        return face == Direction.NORTH || face == Direction.SOUTH;
    }

    /**
     * The negative Y scale turns the font's downward Y upright; -width/2 centres the string, and
     * 4.5 is half a 9-unit line.
     */
    private void drawText(String text, float scale, PoseStack ps, MultiBufferSource buffers) {
        ps.scale(scale, -scale, scale);
        font.drawInBatch(text, -font.width(text) / 2f, 9f / 2f,
                0xFF_FF_FF_FF, false, ps.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, FULL_BRIGHT);
    }
}
