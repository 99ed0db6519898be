/*
 * Shifts the rendered model of block states that HeightVariable supports up or down during batched
 * block rendering. One injection at the start of BlockRenderDispatcher.renderBatched pushes a pose
 * and translates it on Y by HeightVariable.blocks(state). A second injection at each return pops
 * that pose, so the caller's pose stack is balanced again afterwards.
 */
package com.brarezo.createsignalextensions.mixin;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockRenderDispatcher.class)
public class BlockRenderDispatcherMixin {
    @Inject(
        method = "renderBatched",
        at = @At("HEAD")
    )
    private void csa$pushVerticalOffset(BlockState state,
                                        BlockPos pos,
                                        BlockAndTintGetter level,
                                        PoseStack poseStack,
                                        VertexConsumer consumer,
                                        boolean checkSides,
                                        RandomSource random,
                                        CallbackInfo ci) {
        // Unsupported states render untouched. The pop injection repeats this same check, so
        // supports must give the same answer for a state at both ends of the call, or the push and
        // pop no longer pair up.
        if (!HeightVariable.supports(state))
            return;
        poseStack.pushPose();
        poseStack.translate(0.0, HeightVariable.blocks(state), 0.0);
    }

    /**
     * RETURN fires before every return instruction of renderBatched, so each supported call pops
     * the one pose pushed at its head.
     */
    @Inject(
        method = "renderBatched",
        at = @At("RETURN")
    )
    private void csa$popVerticalOffset(BlockState state,
                                       BlockPos pos,
                                       BlockAndTintGetter level,
                                       PoseStack poseStack,
                                       VertexConsumer consumer,
                                       boolean checkSides,
                                       RandomSource random,
                                       CallbackInfo ci) {
        if (HeightVariable.supports(state))
            poseStack.popPose();
    }
}
