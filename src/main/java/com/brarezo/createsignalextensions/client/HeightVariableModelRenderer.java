package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws a block's model from a block entity renderer, raised by its HeightVariable offset, for
 * blocks whose render shape leaves the model to their renderer.
 */
public final class HeightVariableModelRenderer {
    private HeightVariableModelRenderer() {
    }

    public static void render(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        poseStack.pushPose();
        poseStack.translate(0.0, HeightVariable.blocks(state), 0.0);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, poseStack, buffers, light, overlay);
        poseStack.popPose();
    }
}
