/*
 * Places track-linked signs the way a player does: the sign item is used on a track to select it,
 * then on a stone to place the sign. The tests check the track link the block entity stores, the
 * messages for a missing, cleared or too-distant selection, and the speed board's config screen.
 * Field initializers give each test its own game and railway. The player stands three blocks west
 * of the stone, facing east, so a placed sign faces west.
 */
package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.client.SpeedBoardConfigScreen;
import com.brarezo.createsignalextensions.content.speed.EndOfShuntSignBlockEntity;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlockEntity;
import com.brarezo.createsignalextensions.content.speed.TrackLinkedBlockEntity;
import com.simibubi.create.AllDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/** J18 and J19: signs linked to a track point with their item, and the speed board's screen. */
class TrackLinkedSignTest {
    /**
     * JUnit creates one instance per test method, so these initializers give every test a new
     * game.
     */
    private final Launcher game = Launcher.boot();
    private final Railway rail = new Railway(game);

    /** A stone at x, z for a sign to go on, with the player looking east along the track. */
    private BlockPos stone(int x, int z, Block sign) {
        // The stone sits at track height at (x, z), and the sign goes on its top, at
        // stone.above().
        BlockPos stone = new BlockPos(x, Railway.Y, z);
        game.level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        game.hold(new ItemStack(sign, 4));
        // A yaw of -90 faces east in Minecraft, along the track towards larger x.
        game.moveTo(new Vec3(x - 3, Railway.Y, z), -90, 0);
        return stone;
    }

    /** Selects the track at x, 0 with the sign's item and places the sign on a stone at x, 2. */
    private <T extends TrackLinkedBlockEntity> T place(Block sign, int x) {
        // The track lies on the z = 0 line, and the stone is two blocks south of it at z = 2.
        BlockPos track = rail.track(x, 0, true);
        BlockPos stone = stone(x, 2, sign);
        // The first use selects the track and the second places the sign; one tick lets the
        // placement finish before the block entity is read.
        game.useItemOn(track, Direction.UP);
        game.useItemOn(stone, Direction.UP);
        game.tick(1);
        @SuppressWarnings("unchecked")
        T be = (T) game.level.getBlockEntity(stone.above());
        return be;
    }

    @Test
    void aSignPlacedAfterSelectingATrackIsLinkedToThatTrackPoint() {
        SpeedBoardBlockEntity board = place(ModBlocks.SPEED_BOARD.get(), 10);
        assertEquals("Sign linked to track", game.player.lastMessage());
        // The board stores the track position and a true direction, faces west, and the item loses
        // its selected track once the sign is placed.
        assertEquals(new BlockPos(10, Railway.Y, 0), board.getTargetTrack());
        assertTrue(board.getTargetDirection());
        assertEquals(Direction.WEST, board.getBlockState().getValue(HorizontalDirectionalBlock.FACING));
        assertFalse(game.player.getMainHandItem().has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS));

        EndOfShuntSignBlockEntity sign = place(ModBlocks.END_OF_SHUNT_SIGN.get(), 20);
        assertEquals(new BlockPos(20, Railway.Y, 0), sign.getTargetTrack());
    }

    @Test
    void placingNeedsASelectedTrackInRangeAndSneakUseClearsTheSelection() {
        BlockPos track = rail.track(10, 0, true);
        BlockPos stone = stone(10, 2, ModBlocks.SPEED_BOARD.get());
        game.useItemOn(track, Direction.UP);
        game.sneak(true);
        // A sneak-use on the stone clears the selected track instead of placing a sign.
        game.useItemOn(stone, Direction.UP);
        assertEquals("Track link cleared", game.player.lastMessage());
        game.sneak(false);
        // With no selection, placement is refused.
        game.useItemOn(stone, Direction.UP);
        assertEquals("Select a track before placing this sign", game.player.lastMessage());

        // 16 blocks away is out of range: nothing is placed and the selection stays.
        BlockPos far = stone(10, 16, ModBlocks.SPEED_BOARD.get());
        game.useItemOn(track, Direction.UP);
        game.useItemOn(far, Direction.UP);
        assertEquals("Selected track is too far away", game.player.lastMessage());
        assertTrue(game.level.getBlockState(stone.above()).isAir() && game.level.getBlockState(far.above()).isAir());
        // A refused placement leaves the selection on the item, while a successful one removes it.
        assertTrue(game.player.getMainHandItem().has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS));
    }

    /** Clicks a field showing the text, clears it and types the new value. */
    private void edit(String shown, String typed) {
        game.click(shown);
        // One backspace per character of the shown text, so "60" takes two presses before the new
        // value is typed.
        for (int i = 0; i < shown.length(); i++)
            game.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        game.type(typed);
    }

    @Test
    void theSpeedBoardScreenSavesItsSpeedsAndTurnoutMode() {
        SpeedBoardBlockEntity board = place(ModBlocks.SPEED_BOARD_DEFAULT_MU_HIGH_SPEED.get(), 10);
        game.hold(ItemStack.EMPTY);
        // An empty-handed use on the board's west face opens its screen after one tick.
        game.useItemOn(board.getBlockPos(), Direction.WEST);
        game.tick(1);
        assertInstanceOf(SpeedBoardConfigScreen.class, game.minecraft.screen);
        // The fields draw in the order default, MU, high: the last "60" drawn is the next field.
        edit("60", "80");
        edit("60", "50");
        edit("60", "40");
        // Clicking the mode button changes it from Normal, and the board is saved as a turnout
        // board.
        game.click("Mode: Normal");
        game.click("Done");
        game.tick(1);
        assertEquals(List.of(40, 50, 80, true),
            List.of(board.getDefaultSpeedKmh(), board.getMuSpeedKmh(), board.getHighSpeedKmh(), board.isTurnoutBoard()));

        SpeedBoardBlockEntity unrestricted = place(ModBlocks.UNRESTRICTED_SPEED_BOARD.get(), 20);
        game.hold(ItemStack.EMPTY);
        game.useItemOn(unrestricted.getBlockPos(), Direction.WEST);
        game.tick(2);
        // An unrestricted board opens no screen, so none is open after two ticks.
        assertNull(game.minecraft.screen);
    }
}
