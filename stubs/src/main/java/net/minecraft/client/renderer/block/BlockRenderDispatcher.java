// Stand-in for Minecraft's BlockRenderDispatcher: draws block models. Nothing is drawn; each model
// drawn is kept with the height its pose placed it at, for a test to read.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixins;

public class BlockRenderDispatcher {
    public record DrawnModel(BlockState state, float y) {}

    private final List<DrawnModel> drawn = new ArrayList<>();

    public List<DrawnModel> drawn() {
        return drawn;
    }

    /** Draws a block's model into the chunk being built. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
                              VertexConsumer consumer, boolean checkSides, RandomSource random) {
        Mixins.inject(this, "renderBatched", "HEAD", state, pos, level, poseStack, consumer, checkSides, random);
        record(state, poseStack);
        Mixins.inject(this, "renderBatched", "RETURN", state, pos, level, poseStack, consumer, checkSides, random);
    }

    /** Draws a block's model on its own, as a block entity renderer does. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        record(state, poseStack);
    }

    private void record(BlockState state, PoseStack poseStack) {
        drawn.add(new DrawnModel(state, poseStack.last().pose().getTranslation(new Vector3f()).y));
    }
}
