package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brarezo.createsignalextensions.client.ClientEvents;

import com.brarezo.createsignalextensions.content.signal.SignalPlateBlock;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/** J26: the signal plate's direct editor, its text filter, the wrench and the renderer. */
class SignalPlateTest {
    private static final Launcher GAME = Launcher.boot();

    /** Places a plate on stone at x, z, facing the player, and empties the hand. */
    private static BlockPos plate(int x, int z) {
        BlockPos ground = new BlockPos(x, 64, z);
        GAME.level.setBlock(ground, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        GAME.moveTo(new Vec3(x + 0.5, 65, z + 4), 180, 0);
        GAME.hold(new ItemStack(ModBlocks.SIGNAL_PLATE.get()));
        GAME.useItemOn(ground, Direction.UP);
        GAME.hold(ItemStack.EMPTY);
        return ground.above();
    }

    private static SignalPlateBlockEntity be(BlockPos pos) {
        return (SignalPlateBlockEntity) GAME.level.getBlockEntity(pos);
    }

    @Test
    void typingOnAPlateSetsItsFilteredTextAndTheWrenchCyclesItsMode() {
        BlockPos pos = plate(0, 0);
        GAME.useItemOn(pos, Direction.NORTH);
        GAME.type("ab_c!");
        GAME.pressKey(GLFW.GLFW_KEY_ENTER);
        GAME.tick(1);
        assertEquals("BN 511 DMABC", be(pos).text());
        assertEquals(List.of("BN 511 DMABC"), GAME.renderBlockEntity(pos).text());

        SignalPlateBlock block = ModBlocks.SIGNAL_PLATE.get();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        block.onWrenched(GAME.level.getBlockState(pos), new UseOnContext(GAME.player, InteractionHand.MAIN_HAND, hit));
        assertEquals(SignalPlateBlock.PlateMode.CO_ACT, GAME.level.getBlockState(pos).getValue(SignalPlateBlock.MODE));
        assertEquals(List.of("CO-ACT", "BN 511 DMABC"), GAME.renderBlockEntity(pos).text());
    }

    @Test
    void editorKeysEditTheTextUntilEnterEscapeOrAnotherPlateSendsIt() {
        BlockPos first = plate(20, 0);
        BlockPos second = plate(24, 0);
        GAME.useItemOn(first, Direction.NORTH);
        for (int i = 0; i < 10; i++)
            GAME.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        // Control characters are dropped, upper-casing may lengthen a character, and 16 is the cap.
        GAME.type("\u0007a-b.c/d e123456\u00df9");
        // Keys go to the editor, not to the key mappings, while it edits.
        GAME.pressKey(GLFW.GLFW_KEY_V);
        assertFalse(ClientEvents.VERTICAL_ADJUST.consumeClick());
        GAME.pressKey(GLFW.GLFW_KEY_DELETE);
        // The client shows the text at once; the server has it only when the edit ends.
        assertEquals("A-B.C/D E123456", ((SignalPlateBlockEntity) GAME.minecraft.level.getBlockEntity(first)).text());
        assertEquals("BN 511 DM", be(first).text());
        GAME.pressKey(GLFW.GLFW_KEY_ESCAPE);
        GAME.tick(1);
        assertEquals("A-B.C/D E123456", be(first).text());

        // Typing after the edit ended changes nothing; beginning on another plate sends the first.
        GAME.type("q");
        GAME.useItemOn(second, Direction.NORTH);
        GAME.type("\u00e9!x");
        GAME.useItemOn(first, Direction.NORTH);
        GAME.pressKey(GLFW.GLFW_KEY_KP_ENTER);
        GAME.tick(1);
        assertEquals("BN 511 DMX", be(second).text());
        assertEquals("A-B.C/D E123456", be(first).text());
    }
}
