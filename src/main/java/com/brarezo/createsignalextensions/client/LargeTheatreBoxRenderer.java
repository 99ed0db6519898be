/*
 * Draws a large theatre box's indication as flat, full-bright text on the box's front face. The
 * pose is first raised by the block state's HeightVariable offset and moved to the block centre.
 * It is then pushed just outside the face named by FACING and turned so the text reads from
 * outside the block. A null or blank indication draws nothing.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.theatre.LargeTheatreBoxBlock;
import com.brarezo.createsignalextensions.content.theatre.LargeTheatreBoxBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public class LargeTheatreBoxRenderer implements BlockEntityRenderer<LargeTheatreBoxBlockEntity> {

    /**
     * Used in place of packedLight so the text looks equally bright by day and by night.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final Font font;

    public LargeTheatreBoxRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    @Override
    public void render(
            LargeTheatreBoxBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        String indication = blockEntity.getIndication();

        if (indication == null || indication.isBlank()) {
            return;
        }

        Direction facing = blockEntity.getBlockState().getValue(LargeTheatreBoxBlock.FACING);

        poseStack.pushPose();
        poseStack.translate(0.0, HeightVariable.blocks(blockEntity.getBlockState()), 0.0);
        poseStack.translate(0.5, 0.5, 0.5);

        switch (facing) {
            case NORTH -> {
                // 0.506 is just over half a block, so the text sits slightly in front of the face
                // instead of on it. The 0.05 raises the text a little above the block centre.
                poseStack.translate(0.0, 0.05, -0.506);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }

            case SOUTH -> {
                poseStack.translate(0.0, 0.05, 0.506);
            }

            case EAST -> {
                poseStack.translate(0.506, 0.05, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            }

            case WEST -> {
                poseStack.translate(-0.506, 0.05, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
            }

            // Any facing other than the four horizontal ones uses the north placement.
            default -> {
                poseStack.translate(0.0, 0.05, -0.506);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
        }

        float scale = 0.055F;
        // The negative Y scale turns the text upright, because font coordinates grow downward. At
        // 0.055, a string 20 font pixels wide spans 1.1 blocks.
        poseStack.scale(scale, -scale, scale);

        // Subtracting half the text width and half the line height centres the string on the
        // translated point.
        float x = -font.width(indication) / 2.0F;
        float y = -font.lineHeight / 2.0F;

        // POLYGON_OFFSET mode, together with the small face offset, keeps the text from flickering
        // against the block surface. A background colour of 0 draws no backdrop behind it.
        font.drawInBatch(
                indication,
                x,
                y,
                0xffffffff,
                false,
                poseStack.last().pose(),
                bufferSource,
                Font.DisplayMode.POLYGON_OFFSET,
                0,
                FULL_BRIGHT
        );

        // Must pair with the pushPose above so that later renderers receive an unchanged pose.
        poseStack.popPose();
    }
}
