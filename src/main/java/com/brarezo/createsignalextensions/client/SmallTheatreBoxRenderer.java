/*
 * Draws the small theatre box's indications as a grid two columns wide and ROWS tall. render walks
 * the cells in order and maps each row and column to list index row * 2 + col. It hands each
 * non-blank value to renderCell, which places it on the box face and draws it full-bright.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlock;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public class SmallTheatreBoxRenderer implements BlockEntityRenderer<SmallTheatreBoxBlockEntity> {

    private static final int FULL_BRIGHT = 0xF000F0;
    private final Font font;

    public SmallTheatreBoxRenderer(BlockEntityRendererProvider.Context c) {
        this.font = c.getFont();
    }

    @Override
    public void render(SmallTheatreBoxBlockEntity be, float pt, PoseStack ps, MultiBufferSource b, int light, int overlay) {
        List<String> values = be.getIndications();
        int rows = be.getBlockState().getValue(SmallTheatreBoxBlock.ROWS);
        Direction facing = be.getBlockState().getValue(SmallTheatreBoxBlock.FACING);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 2; col++) {
                int index = row * 2 + col;
                // Cells past the end of the list are skipped, so a short list leaves the later
                // cells empty.
                if (index >= values.size()) continue;
                String text = values.get(index);
                if (text == null || text.isBlank()) continue;
                renderCell(be, text, row, col, facing, ps, b);
            }
        }
    }

    private void renderCell(SmallTheatreBoxBlockEntity be, String text, int row, int col, Direction facing,
                            PoseStack ps, MultiBufferSource b) {
        // Rows step down 6/16 from 9/16 above the centre: row 0 sits at 9/16, row 1 at 3/16 and
        // row 2 at -3/16. Column 0 is offset 4/16 to one side and column 1 4/16 to the other.
        double y = 9d / 16d - row * 6d / 16d;
        double lateral = col == 0 ? 4d / 16d : -4d / 16d;
        double screenZ = 0.124d;

        ps.pushPose();
        // The height offset is applied first and the block centre second, so the cell positions
        // below are relative to the raised centre.
        ps.translate(0, HeightVariable.blocks(be.getBlockState()), 0);
        ps.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case NORTH -> { ps.translate(lateral, y, screenZ); ps.mulPose(Axis.YP.rotationDegrees(180f)); }
            case SOUTH -> { ps.translate(-lateral, y, -screenZ); }
            case EAST -> { ps.translate(-screenZ, y, lateral); ps.mulPose(Axis.YP.rotationDegrees(90f)); }
            case WEST -> { ps.translate(screenZ, y, -lateral); ps.mulPose(Axis.YP.rotationDegrees(-90f)); }
            // Non-horizontal facings fall back to the north layout.
            default -> { ps.translate(lateral, y, screenZ); ps.mulPose(Axis.YP.rotationDegrees(180f)); }
        }
        float scale = 0.028F;
        // The negative Y scale makes the text upright; 0.028 gives a line height of about a
        // quarter block (9 x 0.028 = 0.252).
        ps.scale(scale, -scale, scale);
        font.drawInBatch(text, -font.width(text) / 2f, 9f / 2f, 0xFF_FF_FF_FF, false,
                ps.last().pose(), b, Font.DisplayMode.POLYGON_OFFSET, 0, FULL_BRIGHT);
        ps.popPose();
    }
}
