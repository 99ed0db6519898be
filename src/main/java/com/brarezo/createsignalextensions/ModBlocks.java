/*
 * Registers the mod's blocks and their items through the shared Registrate instance in
 * CreateSignallingAdditions. Each result is kept in a public static BlockEntry field, which other
 * code uses to reach the block once it exists. All registration happens in the static field
 * initializers, which the JVM runs in textual order when the class is first initialized, so field
 * order here is the order in which entries reach Registrate. Every chain takes the same path:
 * block(id, factory) starts a builder, initialProperties copies a vanilla block's settings,
 * properties adjusts them, item or transform add extras, build returns from the item builder, and
 * register completes the entry.
 */
package com.brarezo.createsignalextensions;

import com.brarezo.createsignalextensions.content.GuidedBlockItem;
import com.brarezo.createsignalextensions.content.route.RouteInterfaceBlock;
import com.brarezo.createsignalextensions.content.signal.ConvergingDoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.ConvergingSingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.DistantSingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.DivergingDoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.DivergingSingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.DoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.EndOfLineMarkerBlock;
import com.brarezo.createsignalextensions.content.signal.FixedRedDoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.FixedRedSingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.GroundRunningShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.GroundShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.GroundTheatreShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.HangingRunningShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.HangingShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.HangingTheatreShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.MainlineAddonLampBlock;
import com.brarezo.createsignalextensions.content.signal.PostRunningShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.PostShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.PostTheatreShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.RepeaterSignalBlock;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlock;
import com.brarezo.createsignalextensions.content.signal.SingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.TunnelUniversalDoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.TwoAspectSingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.UniversalDoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.speed.EndOfShuntSignBlock;
import com.brarezo.createsignalextensions.content.speed.SpeedBoardBlock;
import com.brarezo.createsignalextensions.content.speed.TrackLinkedBlockItem;
import com.brarezo.createsignalextensions.content.theatre.LargeTheatreBoxBlock;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlock;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.world.level.block.Blocks;

/**
 * Holds only static members, so initializing the class is what performs every registration below;
 * nothing here needs an instance.
 */
public class ModBlocks {
    /**
     * Starts from polished andesite's settings, then sets hardness 2.0 and blast resistance 6.0
     * and turns off occlusion, so neighbouring faces are still drawn against it. Each of the five
     * transform calls attaches one ModDisplaySources entry to this block as a Create display
     * source, so a display link reading this block can pick among those five; dropping a call
     * removes that choice. Because the ModDisplaySources fields are read here, that class is
     * initialized while this one is. The GuidedBlockItem string is the same text as the registry
     * id.
     */
    public static final BlockEntry<RouteInterfaceBlock> ROUTE_INTERFACE =
        CreateSignallingAdditions.REGISTRATE.block("route_interface", RouteInterfaceBlock::new)
            .initialProperties(() -> Blocks.POLISHED_ANDESITE)
            .properties(p -> p
                .strength(2.0f, 6.0f)
                .noOcclusion())
            .transform(DisplaySource.displaySource(ModDisplaySources.SIGNAL_ASPECT))
            .transform(DisplaySource.displaySource(ModDisplaySources.SIGNAL_DEBUG))
            .transform(DisplaySource.displaySource(ModDisplaySources.SELECTED_ROUTE))
            .transform(DisplaySource.displaySource(ModDisplaySources.SELECTED_ROUTE_DESTINATION))
            .transform(DisplaySource.displaySource(ModDisplaySources.SELECTED_ROUTE_DEBUG))
            .item((block, properties) -> new GuidedBlockItem(block, properties, "route_interface"))
            .build()
            .register();

    /**
     * Same andesite base, 2.0/6.0 strength, occlusion setting and GuidedBlockItem pattern as the
     * route interface, but with no display sources and no lightLevel call, so it keeps the base
     * block's zero light emission.
     */
    public static final BlockEntry<LargeTheatreBoxBlock> LARGE_THEATRE_BOX =
        CreateSignallingAdditions.REGISTRATE.block("large_theatre_box", LargeTheatreBoxBlock::new)
            .initialProperties(() -> Blocks.POLISHED_ANDESITE)
            .properties(p -> p
                .strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new GuidedBlockItem(block, properties, "large_theatre_box"))
            .build()
            .register();

    /**
     * Mirrors the large theatre box; only the id, the block class and the GuidedBlockItem string
     * differ, and that string again repeats the registry id.
     */
    public static final BlockEntry<SmallTheatreBoxBlock> SMALL_THEATRE_BOX =
        CreateSignallingAdditions.REGISTRATE.block("small_theatre_box", SmallTheatreBoxBlock::new)
            .initialProperties(() -> Blocks.POLISHED_ANDESITE)
            .properties(p -> p
                .strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new GuidedBlockItem(block, properties, "small_theatre_box"))
            .build()
            .register();

    /**
     * First of the signal heads. These start from the iron block rather than andesite and keep the
     * 2.0/6.0 strength. lightLevel(state -> 7) ignores the state passed in, so the block emits
     * level 7 whatever aspect it shows, stop included. The no-argument item() gives Registrate's
     * plain block item, so unlike the andesite blocks above there is no guide string.
     */
    public static final BlockEntry<SingleColourLightSignalBlock> NSW_SINGLE_COLOUR_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_single_colour_signal", SingleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * The id is wrapped onto its own line but is a single literal; registry ids must stay
     * lowercase with underscores, as every id in this file is.
     */
    public static final BlockEntry<TwoAspectSingleColourLightSignalBlock> NSW_SINGLE_COLOUR_TWO_ASPECT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_single_colour_two_aspect_signal",
                TwoAspectSingleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Identical properties and default item to the other single colour heads; the only thing this
     * registration adds is the block class, so any behaviour specific to a diverging head comes
     * from DivergingSingleColourLightSignalBlock.
     */
    public static final BlockEntry<DivergingSingleColourLightSignalBlock>
        NSW_SINGLE_COLOUR_DIVERGING_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_single_colour_diverging_signal", DivergingSingleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();
    /**
     * Converging counterpart of the diverging head above, registered with exactly the same
     * settings and the same constant light of 7.
     */
    public static final BlockEntry<ConvergingSingleColourLightSignalBlock>
        NSW_SINGLE_COLOUR_CONVERGING_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_single_colour_converging_signal", ConvergingSingleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Also emits a constant 7 regardless of state, so its light gives no hint of the aspect shown.
     */
    public static final BlockEntry<DistantSingleColourLightSignalBlock>
        NSW_SINGLE_COLOUR_DISTANT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_single_colour_distant_signal", DistantSingleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Even this fixed red head goes through the same builder chain as the changeable heads,
     * including the constant light level.
     */
    public static final BlockEntry<FixedRedSingleColourLightSignalBlock>
        NSW_SINGLE_COLOUR_FIXED_RED_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_single_colour_fixed_red_signal", FixedRedSingleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Start of the double colour group. Its registration matches the single colour heads in every
     * setting, so the two groups differ here only by their block classes.
     */
    public static final BlockEntry<DoubleColourLightSignalBlock> NSW_DOUBLE_COLOUR_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_double_colour_signal", DoubleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();
    /**
     * Fixed red double colour head; the settings match the fixed red single colour head, and the
     * id is wrapped across two lines as one literal.
     */
    public static final BlockEntry<FixedRedDoubleColourLightSignalBlock> NSW_DOUBLE_COLOUR_FIXED_RED_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_double_colour_fixed_red_signal",
                FixedRedDoubleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();
    /**
     * Diverging double colour head, registered exactly like its single colour counterpart.
     */
    public static final BlockEntry<DivergingDoubleColourLightSignalBlock>
        NSW_DOUBLE_COLOUR_DIVERGING_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_double_colour_diverging_signal", DivergingDoubleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();
    /**
     * Converging double colour head; as with the others, only the id and factory vary from the
     * group's shared settings.
     */
    public static final BlockEntry<ConvergingDoubleColourLightSignalBlock>
        NSW_DOUBLE_COLOUR_CONVERGING_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_double_colour_converging_signal",
                ConvergingDoubleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();
    /**
     * Universal double colour head, built with the same iron base, 2.0/6.0 strength, no occlusion
     * and constant light of 7.
     */
    public static final BlockEntry<UniversalDoubleColourLightSignalBlock>
        NSW_DOUBLE_COLOUR_UNIVERSAL_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_double_colour_universal_signal", UniversalDoubleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();
    /**
     * Tunnel form of the universal head. It has its own block class and id but no setting in this
     * chain differs from the universal head above.
     */
    public static final BlockEntry<TunnelUniversalDoubleColourLightSignalBlock>
        NSW_DOUBLE_COLOUR_UNIVERSAL_TUNNEL_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_double_colour_universal_tunnel_signal", TunnelUniversalDoubleColourLightSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Start of the shunt signals, which cover ground, post and hanging mountings in plain, theatre
     * and running forms, nine entries in all. They share the signal heads' settings, including the
     * constant light level of 7.
     */
    public static final BlockEntry<GroundShuntSignalBlock>
        NSW_GROUND_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_ground_shunt_signal", GroundShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Post mounted plain shunt signal. Its registration is identical to the ground one apart from
     * the id and class.
     */
    public static final BlockEntry<PostShuntSignalBlock>
        NSW_POST_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_post_shunt_signal", PostShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Theatre forms are declared right after the plain ground and post ones, so registration order
     * here interleaves the mountings rather than grouping them.
     */
    public static final BlockEntry<GroundTheatreShuntSignalBlock>
        NSW_GROUND_THEATRE_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_ground_theatre_shunt_signal", GroundTheatreShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Post mounted theatre shunt signal with the group's shared settings.
     */
    public static final BlockEntry<PostTheatreShuntSignalBlock>
        NSW_POST_THEATRE_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_post_theatre_shunt_signal", PostTheatreShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * The hanging mounting changes nothing in the registration; placement or shape differences
     * must come from HangingShuntSignalBlock itself.
     */
    public static final BlockEntry<HangingShuntSignalBlock>
        NSW_HANGING_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_hanging_shunt_signal", HangingShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Hanging theatre shunt signal, registered with the same chain as the rest of the group.
     */
    public static final BlockEntry<HangingTheatreShuntSignalBlock>
        NSW_HANGING_THEATRE_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_hanging_theatre_shunt_signal", HangingTheatreShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * The running forms come last in the group, again ground first.
     */
    public static final BlockEntry<GroundRunningShuntSignalBlock>
        NSW_GROUND_RUNNING_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_ground_running_shunt_signal", GroundRunningShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Post mounted running shunt signal; same iron base, strength and light as its neighbours.
     */
    public static final BlockEntry<PostRunningShuntSignalBlock>
        NSW_POST_RUNNING_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_post_running_shunt_signal", PostRunningShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * Last shunt signal entry and the last with a constant light level before the lamps, which
     * instead take their light from state.
     */
    public static final BlockEntry<HangingRunningShuntSignalBlock>
        NSW_HANGING_RUNNING_SHUNT_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_hanging_running_shunt_signal", HangingRunningShuntSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * The factory is a lambda rather than a method reference because the constructor also takes a
     * Kind, here SHUNT. Light comes from the LIT state property: a state with LIT true gives 7 and
     * one with LIT false gives 0, so unlike the signal heads this lamp can go dark. getValue
     * throws if LIT is not in the block's state definition, so MainlineAddonLampBlock must declare
     * that property for this lambda to work.
     */
    public static final BlockEntry<MainlineAddonLampBlock>
        NSW_MAINLINE_SHUNT_LAMP =
        CreateSignallingAdditions.REGISTRATE.block("nsw_mainline_shunt_lamp",
                p -> new MainlineAddonLampBlock(p, MainlineAddonLampBlock.Kind.SHUNT))
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(s -> s.getValue(MainlineAddonLampBlock.LIT) ? 7 : 0))
            .item()
            .build()
            .register();

    /**
     * Same block class and same LIT-based light as the shunt lamp, but built with Kind.DEAD_END.
     * The two ids therefore produce two separate block instances that share code and differ only
     * by that Kind value.
     */
    public static final BlockEntry<MainlineAddonLampBlock>
        NSW_MAINLINE_DEAD_END_LAMP =
        CreateSignallingAdditions.REGISTRATE.block("nsw_mainline_dead_end_lamp",
                p -> new MainlineAddonLampBlock(p, MainlineAddonLampBlock.Kind.DEAD_END))
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(s -> s.getValue(MainlineAddonLampBlock.LIT) ? 7 : 0))
            .item()
            .build()
            .register();

    /**
     * Uses hardness 1.0 and resistance 3.0, half the 2.0/6.0 used elsewhere, so it breaks faster
     * and resists explosions less. It has no lightLevel call and keeps the iron block's zero
     * emission.
     */
    public static final BlockEntry<SignalPlateBlock> SIGNAL_PLATE =
        CreateSignallingAdditions.REGISTRATE.block("signal_plate", SignalPlateBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(1.0f, 3.0f).noOcclusion())
            .item()
            .build()
            .register();

    /**
     * The repeater gives a constant light level of 7 like the signals, whether or not it shows
     * proceed.
     */
    public static final BlockEntry<RepeaterSignalBlock> NSW_REPEATER_SIGNAL =
        CreateSignallingAdditions.REGISTRATE.block("nsw_repeater_signal", RepeaterSignalBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion()
                .lightLevel(state -> 7))
            .item()
            .build()
            .register();

    /**
     * The item lambda passes block and properties straight to TrackLinkedBlockItem, replacing the
     * default block item used by the signals. There is no lightLevel call, so the board emits no
     * light.
     */
    public static final BlockEntry<SpeedBoardBlock> SPEED_BOARD =
        CreateSignallingAdditions.REGISTRATE.block("speed_board", SpeedBoardBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new TrackLinkedBlockItem(block, properties))
            .build()
            .register();

    /**
     * Built with the same SpeedBoardBlock::new factory, which receives only the properties, and
     * with identical properties. The registry id is therefore the only thing telling this board
     * apart from the plain one, so code that treats them differently has to compare against this
     * specific entry or its id.
     */
    public static final BlockEntry<SpeedBoardBlock> SPEED_BOARD_DEFAULT_MU =
        CreateSignallingAdditions.REGISTRATE.block("speed_board_default_mu", SpeedBoardBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new TrackLinkedBlockItem(block, properties))
            .build()
            .register();

    /**
     * Another SpeedBoardBlock that differs from the others only by its id, with the same
     * TrackLinkedBlockItem.
     */
    public static final BlockEntry<SpeedBoardBlock> SPEED_BOARD_DEFAULT_HIGH_SPEED =
        CreateSignallingAdditions.REGISTRATE.block("speed_board_default_high_speed", SpeedBoardBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new TrackLinkedBlockItem(block, properties))
            .build()
            .register();

    /**
     * The fourth SpeedBoardBlock entry; adding another variant needs only a new id in this same
     * chain.
     */
    public static final BlockEntry<SpeedBoardBlock> SPEED_BOARD_DEFAULT_MU_HIGH_SPEED =
        CreateSignallingAdditions.REGISTRATE.block("speed_board_default_mu_high_speed", SpeedBoardBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new TrackLinkedBlockItem(block, properties))
            .build()
            .register();

    /**
     * The fifth and last SpeedBoardBlock entry, identical in settings to the others.
     */
    public static final BlockEntry<SpeedBoardBlock> UNRESTRICTED_SPEED_BOARD =
        CreateSignallingAdditions.REGISTRATE.block("unrestricted_speed_board", SpeedBoardBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new TrackLinkedBlockItem(block, properties))
            .build()
            .register();

    /**
     * Has its own block class but uses the same TrackLinkedBlockItem as the speed boards, and
     * likewise sets no light level.
     */
    public static final BlockEntry<EndOfShuntSignBlock> END_OF_SHUNT_SIGN =
        CreateSignallingAdditions.REGISTRATE.block("end_of_shunt_sign", EndOfShuntSignBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f)
                .noOcclusion())
            .item((block, properties) -> new TrackLinkedBlockItem(block, properties))
            .build()
            .register();

    /**
     * Chains strength, occlusion and a constant light of 7 on one line, matching the signal heads'
     * settings, and uses the default block item.
     */
    public static final BlockEntry<EndOfLineMarkerBlock> NSW_END_OF_LINE_MARKER =
        CreateSignallingAdditions.REGISTRATE.block("nsw_end_of_line_marker", EndOfLineMarkerBlock::new)
            .initialProperties(() -> Blocks.IRON_BLOCK)
            .properties(p -> p.strength(2.0f, 6.0f).noOcclusion().lightLevel(state -> 7))
            .item()
            .build()
            .register();

    // Calling this loads the class, which registers the static entries above.
    public static void register() {
    }
}
