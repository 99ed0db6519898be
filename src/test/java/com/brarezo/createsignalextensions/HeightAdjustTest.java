/*
 * Checks that use with the vertical adjust key held raises, or with sneaking lowers, a
 * height-variable block's VERTICAL_OFFSET, and that the renderers draw it shifted by that offset.
 * One booted game serves both tests; place puts a block on stone and empties the hand, and adjust
 * holds V, uses the block, releases V and ticks once so the server's change is read back. An
 * offset of 16 draws at the block's own height, each step being 1/16 of a block.
 */
package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/** J27: the vertical adjust key with use raises or lowers a height-variable block, drawn at its offset. */
class HeightAdjustTest {
    /**
     * Shared by both tests, so each places its blocks at its own x.
     */
    private static final Launcher GAME = Launcher.boot();

    /** Places the block's item on stone at x, z and empties the hand. */
    private static BlockPos place(Block block, int x, int z) {
        BlockPos ground = new BlockPos(x, 64, z);
        GAME.level.setBlock(ground, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The player stands 4 blocks south, one block above the stone, facing the block.
        GAME.moveTo(new Vec3(x + 0.5, 65, z + 4), 180, 0);
        GAME.hold(new ItemStack(block));
        GAME.useItemOn(ground, Direction.UP);
        GAME.hold(ItemStack.EMPTY);
        return ground.above();
    }

    /** Uses the block with the vertical adjust key held, then lets the server handle it. */
    private static int adjust(BlockPos pos, boolean sneaking) {
        GAME.holdKey(GLFW.GLFW_KEY_V);
        GAME.sneak(sneaking);
        GAME.useItemOn(pos, Direction.NORTH);
        GAME.sneak(false);
        GAME.releaseKey(GLFW.GLFW_KEY_V);
        // One tick lets the server apply the adjustment before the state is read.
        GAME.tick(1);
        return GAME.level.getBlockState(pos).getValue(HeightVariable.VERTICAL_OFFSET);
    }

    @Test
    void useWithTheAdjustKeyRaisesAndSneakingLowersTheDrawnBlock() {
        BlockPos signal = place(ModBlocks.NSW_SINGLE_COLOUR_SIGNAL.get(), 0, 0);
        // Raising from 16 gives 17, drawn (17 - 16) / 16 = 1/16 block higher.
        assertEquals(17, adjust(signal, false));
        assertEquals(1 / 16f, GAME.renderBlockModel(signal));
        assertEquals(16, adjust(signal, true));
        assertEquals(15, adjust(signal, true));
        // Two lowerings from 17 give 15, drawn 1/16 block lower.
        assertEquals(-1 / 16f, GAME.renderBlockModel(signal));

        BlockPos plate = place(ModBlocks.SIGNAL_PLATE.get(), 4, 0);
        // Two raises take the plate to 18, and its block entity draws at 2/16.
        adjust(plate, false);
        adjust(plate, false);
        GAME.renderBlockEntity(plate);
        var drawn = GAME.minecraft.getBlockRenderer().drawn();
        assertEquals(2 / 16f, drawn.get(drawn.size() - 1).y());
    }

    @Test
    void theOffsetStaysInItsRangeAndTheKeyActsOnlyWithAnEmptyHand() {
        BlockPos signal = place(ModBlocks.NSW_DOUBLE_COLOUR_SIGNAL.get(), 20, 0);
        // The offset is set straight to MAX, so the raise that follows has nowhere to go.
        GAME.level.setBlock(signal, GAME.level.getBlockState(signal).setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.MAX), Block.UPDATE_ALL);
        assertEquals(HeightVariable.MAX, adjust(signal, false));
        GAME.level.setBlock(signal, GAME.level.getBlockState(signal).setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.MIN), Block.UPDATE_ALL);
        assertEquals(HeightVariable.MIN, adjust(signal, true));
        // At MIN the signal is drawn a full block lower.
        assertEquals(-1f, GAME.renderBlockModel(signal));

        // With an item in hand the key does nothing; on a plate it adjusts instead of editing.
        GAME.hold(new ItemStack(Items.MINECART));
        // A minecart in hand stops the key from acting, so the offset stays at MIN.
        assertEquals(HeightVariable.MIN, adjust(signal, false));
        GAME.hold(ItemStack.EMPTY);
        BlockPos plate = place(ModBlocks.SIGNAL_PLATE.get(), 24, 0);
        // With the key held, use on a plate adjusts it instead of opening its text editor.
        assertEquals(17, adjust(plate, false));
        GAME.type("x");
        GAME.pressKey(GLFW.GLFW_KEY_ENTER);
        GAME.tick(1);
        // The plate keeps its text, so the typed "x" and Enter went to no editor.
        assertEquals("BN 511 DM", ((SignalPlateBlockEntity) GAME.level.getBlockEntity(plate)).text());
    }
}
