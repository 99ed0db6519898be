/*
 * Animates display-only light signals by deriving the shown aspect purely from world game time, so
 * every such block shows the same stage on the same tick without storing any progress. apply reads
 * the block at a position and dispatches on whether it is a single or double colour light signal;
 * other blocks are ignored. Each physical type has its own cycle of aspects, the stage advancing
 * every STAGE_TICKS, and flashing aspects alternate on and off every 20 ticks. The block state is
 * written only when the wanted aspect differs, so repeated calls within one stage change nothing.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic public-state animation for display-only signals. */
public final class SignalDisplayMode {
    /**
     * Length of one stage; a NORMAL single signal therefore completes its four-stage cycle every
     * 240 ticks.
     */
    private static final long STAGE_TICKS = 60L; // 3 seconds at 20 TPS

    private SignalDisplayMode() {
    }

    public static void apply(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof SingleColourLightSignalBlock single) {
            applySingle(level, pos, state, single);
        } else if (state.getBlock() instanceof DoubleColourLightSignalBlock dual) {
            applyDouble(level, pos, state, dual);
        }
    }

    private static void applySingle(ServerLevel level,
                                    BlockPos pos,
                                    BlockState state,
                                    SingleColourLightSignalBlock block) {
        // Division binds before the mask, so this is (time / 20) & 1: ticks 0 to 19 are on and 20
        // to 39 off, and a 60-tick stage holds one and a half on-off cycles.
        boolean flashOn = (level.getGameTime() / 20L & 1L) == 0L;
        // Example: at game time 250 the stage is 4 and flashOn is true (250 / 20 = 12, even), so
        // NORMAL shows STOP (4 mod 4 = 0) and DIVERGING shows TURNOUT_LEFT (4 mod 8 = 4).
        long stage = level.getGameTime() / STAGE_TICKS;

        // The switch expression has no default, so adding a physical type without a case here
        // stops the code from compiling.
        SingleColourDisplayedAspect wanted = switch (block.physicalType()) {
            case NORMAL -> switch ((int) Math.floorMod(stage, 4L)) {
                case 0 -> SingleColourDisplayedAspect.STOP;
                case 1 -> SingleColourDisplayedAspect.CAUTION;
                case 2 -> flashOn ? SingleColourDisplayedAspect.MEDIUM_ON
                        : SingleColourDisplayedAspect.MEDIUM_OFF;
                default -> SingleColourDisplayedAspect.PROCEED;
            };
            case TWO_ASPECT -> stage % 2L == 0L ? SingleColourDisplayedAspect.STOP
                    : SingleColourDisplayedAspect.PROCEED;
            case DISTANT -> switch ((int) Math.floorMod(stage, 3L)) {
                case 0 -> SingleColourDisplayedAspect.CAUTION;
                case 1 -> flashOn ? SingleColourDisplayedAspect.MEDIUM_ON
                        : SingleColourDisplayedAspect.MEDIUM_OFF;
                default -> SingleColourDisplayedAspect.PROCEED;
            };
            case FIXED_RED -> SingleColourDisplayedAspect.STOP;
            case CONVERGING -> switch ((int) Math.floorMod(stage, 5L)) {
                case 0 -> SingleColourDisplayedAspect.STOP;
                case 1 -> SingleColourDisplayedAspect.TURNOUT_LEFT;
                case 2 -> flashOn ? SingleColourDisplayedAspect.MEDIUM_TURNOUT_LEFT_ON
                        : SingleColourDisplayedAspect.MEDIUM_TURNOUT_LEFT_OFF;
                case 3 -> SingleColourDisplayedAspect.TURNOUT_RIGHT;
                default -> flashOn ? SingleColourDisplayedAspect.MEDIUM_TURNOUT_RIGHT_ON
                        : SingleColourDisplayedAspect.MEDIUM_TURNOUT_RIGHT_OFF;
            };
            // Eight stages: the four NORMAL aspects followed by left and right turnout, each shown
            // plain and then as a flashing medium.
            case DIVERGING -> switch ((int) Math.floorMod(stage, 8L)) {
                case 0 -> SingleColourDisplayedAspect.STOP;
                case 1 -> SingleColourDisplayedAspect.CAUTION;
                case 2 -> flashOn ? SingleColourDisplayedAspect.MEDIUM_ON
                        : SingleColourDisplayedAspect.MEDIUM_OFF;
                case 3 -> SingleColourDisplayedAspect.PROCEED;
                case 4 -> SingleColourDisplayedAspect.TURNOUT_LEFT;
                case 5 -> flashOn ? SingleColourDisplayedAspect.MEDIUM_TURNOUT_LEFT_ON
                        : SingleColourDisplayedAspect.MEDIUM_TURNOUT_LEFT_OFF;
                case 6 -> SingleColourDisplayedAspect.TURNOUT_RIGHT;
                default -> flashOn ? SingleColourDisplayedAspect.MEDIUM_TURNOUT_RIGHT_ON
                        : SingleColourDisplayedAspect.MEDIUM_TURNOUT_RIGHT_OFF;
            };
        };

        // UPDATE_ALL notifies neighbours and sends the change to clients, so skipping unchanged
        // states avoids an update on every call.
        if (state.getValue(SingleColourLightSignalBlock.ASPECT) != wanted) {
            level.setBlock(pos, state.setValue(SingleColourLightSignalBlock.ASPECT, wanted), Block.UPDATE_ALL);
        }
    }

    private static void applyDouble(ServerLevel level,
                                    BlockPos pos,
                                    BlockState state,
                                    DoubleColourLightSignalBlock block) {
        boolean flashOn = (level.getGameTime() / 20L & 1L) == 0L;
        long stage = level.getGameTime() / STAGE_TICKS;

        DoubleColourDisplayedAspect wanted = switch (block.physicalType()) {
            // NORMAL uses the five-stage cycle in commonDouble; UNIVERSAL and DIVERGING below
            // append CAUTION_TURNOUT and MEDIUM_TURNOUT to the same order for seven stages.
            case NORMAL -> commonDouble((int) Math.floorMod(stage, 5L), flashOn);
            case CONVERGING -> switch ((int) Math.floorMod(stage, 3L)) {
                case 0 -> DoubleColourDisplayedAspect.STOP;
                case 1 -> DoubleColourDisplayedAspect.CAUTION_TURNOUT;
                default -> DoubleColourDisplayedAspect.MEDIUM_TURNOUT;
            };
            case FIXED_RED -> DoubleColourDisplayedAspect.STOP;
            case UNIVERSAL, DIVERGING -> switch ((int) Math.floorMod(stage, 7L)) {
                case 0 -> DoubleColourDisplayedAspect.STOP;
                case 1 -> DoubleColourDisplayedAspect.CAUTION;
                case 2 -> DoubleColourDisplayedAspect.MEDIUM;
                case 3 -> flashOn ? DoubleColourDisplayedAspect.PRELIMINARY_MEDIUM_ON
                        : DoubleColourDisplayedAspect.PRELIMINARY_MEDIUM_OFF;
                case 4 -> DoubleColourDisplayedAspect.PROCEED;
                case 5 -> DoubleColourDisplayedAspect.CAUTION_TURNOUT;
                default -> DoubleColourDisplayedAspect.MEDIUM_TURNOUT;
            };
        };

        if (state.getValue(DoubleColourLightSignalBlock.ASPECT) != wanted) {
            level.setBlock(pos, state.setValue(DoubleColourLightSignalBlock.ASPECT, wanted), Block.UPDATE_ALL);
        }
    }

    /**
     * Shared five-stage cycle in which only PRELIMINARY_MEDIUM flashes. Example: at game time 200
     * the stage is 3, giving PRELIMINARY_MEDIUM_ON since 200 / 20 = 10 is even.
     */
    private static DoubleColourDisplayedAspect commonDouble(int stage, boolean flashOn) {
        return switch (stage) {
            case 0 -> DoubleColourDisplayedAspect.STOP;
            case 1 -> DoubleColourDisplayedAspect.CAUTION;
            case 2 -> DoubleColourDisplayedAspect.MEDIUM;
            case 3 -> flashOn ? DoubleColourDisplayedAspect.PRELIMINARY_MEDIUM_ON
                    : DoubleColourDisplayedAspect.PRELIMINARY_MEDIUM_OFF;
            default -> DoubleColourDisplayedAspect.PROCEED;
        };
    }
}
