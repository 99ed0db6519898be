/*
 * Renders a signal plate: first the height-adjusted block model, then its text on the plate face.
 * The pose is raised by the height offset and moved 0.422 block from the centre, opposite the
 * facing side. It is then rotated toward the facing and scaled so that font units become block
 * units.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlock;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class SignalPlateRenderer implements BlockEntityRenderer<SignalPlateBlockEntity> {
    private final Font font;

    public SignalPlateRenderer(BlockEntityRendererProvider.Context c) { this.font = c.getFont(); }

    @Override
    public void render(SignalPlateBlockEntity be, float pt, PoseStack ps, MultiBufferSource b, int light, int overlay) {
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(SignalPlateBlock.FACING);
        SignalPlateBlock.PlateMode mode = state.getValue(SignalPlateBlock.MODE);
        double yOffset = HeightVariable.blocks(state);
        // Drawn outside the push/pop with the incoming pose, before any of the text transforms.
        HeightVariableModelRenderer.render(state, ps, b, light, overlay);
        ps.pushPose();
        ps.translate(0.5, 0.25 + yOffset, 0.5);
        switch (facing) {
            case NORTH -> { ps.translate(0, 0, 0.422); ps.mulPose(Axis.YP.rotationDegrees(180)); }
            case SOUTH -> { ps.translate(0, 0, -0.422); }
            case EAST -> { ps.translate(-0.422, 0, 0); ps.mulPose(Axis.YP.rotationDegrees(90)); }
            case WEST -> { ps.translate(0.422, 0, 0); ps.mulPose(Axis.YP.rotationDegrees(-90)); }
            default -> { }
        }
        float scale = 0.014F;
        // The negative Y scale flips the font's downward axis; at 0.014 a 9-unit line is about
        // 0.13 block tall.
        ps.scale(scale, -scale, scale);
        // Normal plates show one line centred at y 4.5; other modes put a label at y -1 and the
        // text below it at y 8. Any mode other than CO_ACT or REPEATER is labelled "DIST".
        if (mode == SignalPlateBlock.PlateMode.NORMAL) {
            draw(be.text(), 9f / 2f, ps, b);
        } else {
            draw(mode == SignalPlateBlock.PlateMode.CO_ACT ? "CO-ACT" : mode == SignalPlateBlock.PlateMode.REPEATER ? "REPTR" : "DIST", -1f, ps, b);
            draw(be.text(), 9f - 1f, ps, b);
        }
        ps.popPose();
    }

    private void draw(String text, float y, PoseStack ps, MultiBufferSource b) {
        font.drawInBatch(text, -font.width(text) / 2f, y, 0xFFFFFFFF, false, ps.last().pose(), b, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
    }
}
