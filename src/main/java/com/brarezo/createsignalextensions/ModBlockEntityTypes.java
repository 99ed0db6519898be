/*
 * Declares the block entity types through the shared Registrate, and binds each type to the block
 * or blocks allowed to host it. Each validBlock call permits one more block, so several signal or
 * board variants share one block entity type and its logic. The entries are created when the class
 * initialises, which happens when the mod constructor calls the empty register method. Referencing
 * ModBlocks here also initialises that class first.
 */
package com.brarezo.createsignalextensions;

import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlockEntity;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlockEntity;
import com.brarezo.createsignalextensions.content.speed.EndOfShuntSignBlockEntity;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.LargeTheatreBoxBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

public class ModBlockEntityTypes {

    public static final BlockEntityEntry<RouteInterfaceBlockEntity> ROUTE_INTERFACE = CreateSignallingAdditions.REGISTRATE
            .blockEntity("route_interface", RouteInterfaceBlockEntity::new)
            .validBlock(ModBlocks.ROUTE_INTERFACE)
            .register();
    public static final BlockEntityEntry<LargeTheatreBoxBlockEntity> LARGE_THEATRE_BOX = CreateSignallingAdditions.REGISTRATE
            .blockEntity("large_theatre_box", LargeTheatreBoxBlockEntity::new)
            .validBlock(ModBlocks.LARGE_THEATRE_BOX)
            .register();
    public static final BlockEntityEntry<SmallTheatreBoxBlockEntity> SMALL_THEATRE_BOX = CreateSignallingAdditions.REGISTRATE
            .blockEntity("small_theatre_box", SmallTheatreBoxBlockEntity::new)
            .validBlock(ModBlocks.SMALL_THEATRE_BOX)
            .register();
    /**
     * One type covers all six theatre and running shunt signal variants. A new variant block that
     * creates this block entity must be added to this list as well, because the type only accepts
     * the blocks named here.
     */
    public static final BlockEntityEntry<ShuntTheatreBlockEntity> SHUNT_THEATRE = CreateSignallingAdditions.REGISTRATE
            .blockEntity("shunt_theatre", ShuntTheatreBlockEntity::new)
            .validBlock(ModBlocks.NSW_GROUND_THEATRE_SHUNT_SIGNAL)
            .validBlock(ModBlocks.NSW_POST_THEATRE_SHUNT_SIGNAL)
            .validBlock(ModBlocks.NSW_GROUND_RUNNING_SHUNT_SIGNAL)
            .validBlock(ModBlocks.NSW_POST_RUNNING_SHUNT_SIGNAL)
            .validBlock(ModBlocks.NSW_HANGING_THEATRE_SHUNT_SIGNAL)
            .validBlock(ModBlocks.NSW_HANGING_RUNNING_SHUNT_SIGNAL)
            .register();

    /**
     * Shared by the plain, default MU, high-speed and unrestricted speed board blocks, listed the
     * same way.
     */
    public static final BlockEntityEntry<SpeedBoardBlockEntity> SPEED_BOARD = CreateSignallingAdditions.REGISTRATE
            .blockEntity("speed_board", SpeedBoardBlockEntity::new)
            .validBlock(ModBlocks.SPEED_BOARD)
            .validBlock(ModBlocks.SPEED_BOARD_DEFAULT_MU)
            .validBlock(ModBlocks.SPEED_BOARD_DEFAULT_HIGH_SPEED)
            .validBlock(ModBlocks.SPEED_BOARD_DEFAULT_MU_HIGH_SPEED)
            .validBlock(ModBlocks.UNRESTRICTED_SPEED_BOARD)
            .register();

    public static final BlockEntityEntry<EndOfShuntSignBlockEntity> END_OF_SHUNT_SIGN = CreateSignallingAdditions.REGISTRATE
            .blockEntity("end_of_shunt_sign", EndOfShuntSignBlockEntity::new)
            .validBlock(ModBlocks.END_OF_SHUNT_SIGN)
            .register();

    public static final BlockEntityEntry<SignalPlateBlockEntity> SIGNAL_PLATE = CreateSignallingAdditions.REGISTRATE
            .blockEntity("signal_plate", SignalPlateBlockEntity::new)
            .validBlock(ModBlocks.SIGNAL_PLATE)
            .register();

    /**
     * Has no body; calling it makes Java initialise this class, which runs the static
     * registrations above.
     */
    public static void register() {
    }
}
