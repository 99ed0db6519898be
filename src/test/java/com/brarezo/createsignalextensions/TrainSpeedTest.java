package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.signal.GroundShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.ShuntDisplayedAspect;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlockEntity;
import com.brarezo.createsignalextensions.content.speed.TrackLinkedBlockEntity;
import com.brarezo.createsignalextensions.content.speed.TrainCategoryManager;
import com.brarezo.createsignalextensions.content.speed.TrainMovementModeManager;
import com.brarezo.createsignalextensions.content.speed.TrainSpeedCategory;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.observer.TrackObserver;
import com.simibubi.create.content.trains.observer.TrackObserverBlockEntity;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/**
 * J20 to J25: speed boards, shunt authority, train categories, the driver's throttle and HUD, the
 * manual shunt key and the train observer. Trains run east from a to the junction j, where the
 * track goes straight on to s or diverges to d; signs face west, towards trains running east.
 */
class TrainSpeedTest {
    private static final double LENGTH = 10;
    /** Create's top speed, 28 m/s, in blocks per tick. */
    private static final double TOP = 1.4;

    private final Launcher game = Launcher.boot();
    private final Railway rail = new Railway(game);
    private final TrackNode a = rail.node(0, 0);
    private final TrackNode j = rail.connect(a, rail.node(100, 0));
    private final TrackNode s = rail.connect(j, rail.node(200, 0));
    private final TrackNode d = rail.connect(j, rail.node(200, 40));

    /** Places a sign linked to the track at x with its item, as a player looking east does. */
    private <T extends TrackLinkedBlockEntity> T sign(Block block, int x) {
        BlockPos track = rail.track(x, 0, true);
        BlockPos stone = new BlockPos(x, Railway.Y, 2);
        game.level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        game.hold(new ItemStack(block));
        game.moveTo(new Vec3(x - 3, Railway.Y, 2), -90, 0);
        game.useItemOn(track, Direction.UP);
        game.useItemOn(stone, Direction.UP);
        game.tick(1);
        @SuppressWarnings("unchecked")
        T be = (T) game.level.getBlockEntity(stone.above());
        return be;
    }

    private void board(int x, int kmh) {
        board(ModBlocks.SPEED_BOARD.get(), x, kmh, kmh, kmh, false);
    }

    private void board(Block block, int x, int kmh, int mu, int high, boolean turnout) {
        SpeedBoardBlockEntity board = sign(block, x);
        board.setConfiguration(kmh, mu, high, true, true, turnout);
    }

    private Train train() {
        return rail.train("T", a, j, 0, LENGTH);
    }

    private Train driven() {
        Train train = train();
        train.carriages.get(0).entity.setControllingPlayer(game.player.getUUID());
        return train;
    }

    /**
     * Moves the train's front a block a tick from one position to another, as Create's movement
     * would at the given speed (blocks per tick), and gives its speed in km/h after the last tick.
     */
    private double drive(Train train, int from, int to, double speed) {
        for (int p = from; p <= to; p++) {
            for (Carriage carriage : train.carriages) {
                carriage.getLeadingPoint().position = p;
                carriage.getTrailingPoint().position = p - LENGTH;
            }
            train.speed = speed;
            game.tick(1);
        }
        return Math.round(train.speed * 72 * 1000) / 1000.0;
    }

    /** The limit the driver's throttle sets, in km/h: manual top speed (75%) times throttle. */
    private static double throttleLimit(Train train) {
        return Math.round(train.throttle * TOP * 0.75 * 72 * 1000) / 1000.0;
    }

    private String hud() {
        return game.lastHud.drawn().get(0).text();
    }

    @Test
    void anAutomatedTrainIsHeldToABoardsLimitAndTakesAHigherOneOnceItsRearHasPassed() {
        board(30, 40);
        board(60, 80);
        Train train = train();
        // Ahead of the board its speed is not cut; it is, at once, when the front reaches it.
        assertEquals(TOP * 72, drive(train, 20, 27, TOP), 1e-6);
        assertEquals(40, drive(train, 28, 28, TOP), 1e-6);
        // The front is past the 80 board, the rear not yet.
        assertEquals(40, drive(train, 29, 65, TOP), 1e-6);
        assertEquals(80, drive(train, 66, 75, TOP), 1e-6);
    }

    @Test
    void boardsGiveMultipleUnitAndHighSpeedTrainsTheirOwnLimitsAndDriversTheDefault() {
        board(ModBlocks.SPEED_BOARD_DEFAULT_MU_HIGH_SPEED.get(), 30, 40, 60, 80, false);
        // Without a high speed panel, the high speed override is dropped and the MU value applies.
        board(ModBlocks.SPEED_BOARD_DEFAULT_MU.get(), 60, 30, 50, 90, false);
        List<List<Double>> limits = new ArrayList<>();
        for (TrainSpeedCategory category : TrainSpeedCategory.values()) {
            Train train = train();
            TrainCategoryManager.setStoredCategory(game.level, train, category);
            limits.add(List.of(drive(train, 20, 35, TOP), drive(train, 36, 65, TOP)));
        }
        assertEquals(List.of(List.of(40.0, 30.0), List.of(60.0, 50.0), List.of(80.0, 50.0)), limits);

        Train driven = driven();
        TrainCategoryManager.setStoredCategory(game.level, driven, TrainSpeedCategory.HIGH_SPEED);
        // A driven train gets the default values, whatever its category.
        drive(driven, 20, 65, 0.5);
        assertEquals(30, throttleLimit(driven));
    }

    @Test
    void anAutomatedTrainBrakesAheadOfALowerBoard() {
        board(60, 40);
        Train train = train();
        train.navigation.startNavigation(new GlobalStation("Far"), List.of());
        // Looking ahead from 30, the board is met 29 blocks on: the target aims to be down to
        // 40 km/h 3 blocks before it, braking at 1.5 m/s², sqrt(40² + 2 * 1.5 * 26 * 3.6²) km/h.
        drive(train, 20, 30, TOP);
        assertEquals(51.097, train.targetSpeed * 72, 1e-3);
        assertEquals(TOP, train.speed);
        // Create's navigation asks for the top speed; the mixin caps it at once.
        train.navigation.tick(game.level);
        assertEquals(51.097, train.targetSpeed * 72, 1e-3);
        drive(train, 31, 50, TOP);
        assertEquals(42.817, train.targetSpeed * 72, 1e-3);
        drive(train, 51, 56, TOP);
        assertEquals(40, train.targetSpeed * 72, 1e-6);
    }

    @Test
    void aTurnoutBoardLimitsOnlyATrainTakingTheDivergingRoute() {
        board(ModBlocks.SPEED_BOARD.get(), 60, 40, 40, 40, true);
        Train straight = train();
        straight.navigation.startNavigation(new GlobalStation("S"), List.of(Couple.create(j, s)));
        Train diverging = train();
        diverging.navigation.startNavigation(new GlobalStation("D"), List.of(Couple.create(j, d)));
        assertEquals(TOP * 72, drive(straight, 50, 70, TOP), 1e-6);
        assertEquals(40, drive(diverging, 50, 70, TOP), 1e-6);
    }

    @Test
    void aHigherLimitWaitsForTheRearAndALowerBoardDropsTheWaitingOne() {
        board(20, 40);
        sign(ModBlocks.UNRESTRICTED_SPEED_BOARD.get(), 40);
        board(70, 30);
        sign(ModBlocks.UNRESTRICTED_SPEED_BOARD.get(), 80);
        board(86, 25);
        Train train = train();
        assertEquals(40, drive(train, 10, 45, TOP), 1e-6);
        assertEquals(TOP * 72, drive(train, 46, 55, TOP), 1e-6);
        // The front passes the unrestricted board at 80, then the 25 board before the rear clears 80.
        assertEquals(25, drive(train, 56, 84, TOP), 1e-6);
        assertEquals(25, drive(train, 85, 95, TOP), 1e-6);
    }

    @Test
    void aShuntSignalAtProceedLimitsTheTrainUntilAnEndOfShuntSign() {
        Block shunt = ModBlocks.NSW_GROUND_SHUNT_SIGNAL.get();
        game.level.setBlock(new BlockPos(20, Railway.Y, 1), shunt.defaultBlockState(), Block.UPDATE_ALL);
        game.level.setBlock(new BlockPos(40, Railway.Y, 1), shunt.defaultBlockState()
            .setValue(GroundShuntSignalBlock.ASPECT, ShuntDisplayedAspect.SHUNT_PROCEED), Block.UPDATE_ALL);
        sign(ModBlocks.END_OF_SHUNT_SIGN.get(), 70);
        Train train = train();
        assertEquals(TOP * 72, drive(train, 10, 30, TOP), 1e-6);
        assertEquals(CommonConfig.shuntProceedSpeedKmh(), drive(train, 31, 65, TOP), 1e-6);
        assertEquals(TOP * 72, drive(train, 66, 75, TOP), 1e-6);
    }

    @Test
    void scheduleInstructionsSetTheCategoryAndStartAndEndShunting() {
        ScheduleInstruction category = Schedule.createInstruction(CreateSignallingAdditions.id("set_speed_category"));
        category.getData().putInt("Category", TrainSpeedCategory.HIGH_SPEED.ordinal());
        ScheduleInstruction end = Schedule.createInstruction(CreateSignallingAdditions.id("set_shunt_mode"));
        end.getData().putInt("Mode", 1);
        Schedule schedule = new Schedule();
        schedule.entries.addAll(List.of(category, Schedule.createInstruction(CreateSignallingAdditions.id("set_shunt_mode")), end));
        Train train = train();
        train.runtime.setSchedule(schedule);
        game.tick(1);
        assertEquals(TrainSpeedCategory.HIGH_SPEED, TrainCategoryManager.getStoredCategory(game.level, train));
        game.tick(1);
        assertTrue(TrainMovementModeManager.isPending(game.level, train));
        game.tick(1);
        assertFalse(TrainMovementModeManager.isPending(game.level, train) || TrainMovementModeManager.isShunting(game.level, train));
    }

    @Test
    void aDriversThrottleIsSetForTheLimitAndTheHudShowsSpeedAndLimit() {
        board(30, 40);
        Train train = driven();
        assertEquals(36, drive(train, 20, 35, 0.5), 1e-6);
        assertEquals(40, throttleLimit(train), 1e-6);
        assertEquals("36 km/h  |  LIMIT 40 km/h", hud());
        // Once the player lets go, the HUD still shows the server's last reading for a while.
        train.carriages.get(0).entity.setControllingPlayer(null);
        game.tick(1);
        assertEquals("36 km/h  |  LIMIT 40 km/h", hud());
    }

    @Test
    void theManualShuntKeySetsTheDrivenTrainsThrottleForTheShuntSpeedAndBack() {
        Train train = driven();
        drive(train, 20, 21, 0.5);
        game.pressKey(GLFW.GLFW_KEY_J);
        game.tick(2);
        assertTrue(TrainMovementModeManager.isManualShunting(game.level, train));
        assertEquals(CommonConfig.shuntProceedSpeedKmh(), throttleLimit(train), 1e-6);
        assertEquals("36 km/h  |  LIMIT " + CommonConfig.shuntProceedSpeedKmh() + " km/h", hud());
        // Turned off, the train is unrestricted again: full throttle.
        game.pressKey(GLFW.GLFW_KEY_J);
        game.tick(2);
        assertFalse(TrainMovementModeManager.isManualShunting(game.level, train));
        assertEquals(1.0, train.throttle);
        assertEquals("36 km/h  |  LIMIT 76 km/h", hud());
    }

    @Test
    void aTrackObserverShowsTheLastTrainsSpeedAndCategory() {
        BlockPos pos = new BlockPos(5, Railway.Y, 3);
        game.level.setBlock(pos, AllBlocks.TRACK_OBSERVER.defaultBlockState(), Block.UPDATE_ALL);
        TrackObserver observer = new TrackObserver();
        ((TrackObserverBlockEntity) game.level.getBlockEntity(pos)).setObserver(observer);
        game.useItemOn(pos, Direction.UP);
        assertEquals("CSA: This observer has not detected a train recently", game.player.lastMessage());

        Train train = train();
        TrainCategoryManager.setStoredCategory(game.level, train, TrainSpeedCategory.MULTIPLE_UNIT);
        train.speed = 0.5;
        train.occupiedObservers.add(observer.getId());
        game.tick(1);
        train.occupiedObservers.clear();
        game.tick(5);
        game.useItemOn(pos, Direction.UP);
        assertEquals("CSA Observer: T - 36 km/h - Category: Multiple Unit", game.player.lastMessage());
    }
}
