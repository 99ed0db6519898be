/*
 * Two-colour light signal block that holds its displayed aspect as a block-state value, alongside
 * its facing and vertical offset. Each instance carries a fixed PhysicalType chosen by its
 * subclass. Right-clicks go either to the linking tool or to SignalAspectLinkManager, the
 * per-server-level store of each signal's link, display mode and look-ahead mode. A tick chain
 * started in onPlace reruns every 4 game ticks. In that tick, FIXED_RED is pinned to STOP, display
 * mode survives only while the signal is unlinked, and unlinked signals show OUT_OF_USE or flash.
 * The tick leaves a linked signal's aspect alone.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoubleColourLightSignalBlock extends HorizontalDirectionalBlock implements IWrenchable {
    /**
     * Within this class only FIXED_RED changes behaviour. Otherwise the variant name appears in
     * the info message and is exposed through physicalType().
     */
    public enum PhysicalType {
        NORMAL,
        DIVERGING,
        CONVERGING,
        UNIVERSAL,
        FIXED_RED
    }

    /**
     * Built from the public one-argument constructor, which selects NORMAL.
     */
    public static final MapCodec<DoubleColourLightSignalBlock> CODEC = simpleCodec(DoubleColourLightSignalBlock::new);
    public static final IntegerProperty VERTICAL_OFFSET = HeightVariable.VERTICAL_OFFSET;
    public static final EnumProperty<DoubleColourDisplayedAspect> ASPECT =
        EnumProperty.create("aspect", DoubleColourDisplayedAspect.class);

    private final PhysicalType physicalType;

    public DoubleColourLightSignalBlock(BlockBehaviour.Properties properties) {
        this(properties, PhysicalType.NORMAL);
    }

    /**
     * Subclasses pass their variant here. The default state faces north at the default offset and
     * shows STOP.
     */
    protected DoubleColourLightSignalBlock(BlockBehaviour.Properties properties, PhysicalType physicalType) {
        super(properties);
        this.physicalType = physicalType;
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(VERTICAL_OFFSET, HeightVariable.DEFAULT)
            .setValue(ASPECT, DoubleColourDisplayedAspect.STOP));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite to the player's horizontal look, so the front points back at the placer.
        // STOP is only the starting aspect until the first tick sets the real one.
        return this.defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(VERTICAL_OFFSET, HeightVariable.DEFAULT)
            .setValue(ASPECT, DoubleColourDisplayedAspect.STOP);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be listed, because the constructor and placement set values on
        // each, and setValue rejects a property the state lacks.
        builder.add(FACING, ASPECT, VERTICAL_OFFSET);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The linking tool receives a context rebuilt from this click, and the result is SUCCESS
        // whatever the tool returns. Any other item passes on to useWithoutItem.
        if (stack.getItem() instanceof SignalLinkingToolItem signalTool) {
            signalTool.useOn(new UseOnContext(player, hand, hit));
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level instanceof ServerLevel serverLevel) {
            var manager = SignalAspectLinkManager.get(serverLevel);
            BlockPos linked = manager.linkedSignal(pos);
            // Sneaking on an unlinked signal toggles display mode. When turned on, it is applied
            // at once instead of waiting up to 4 ticks for the next tick.
            if (player.isShiftKeyDown() && linked == null) {
                boolean enabled = manager.toggleDisplayMode(pos);
                player.displayClientMessage(Component.literal("Signal Display Mode " + (enabled ? "enabled" : "disabled")), true);
                if (enabled) SignalDisplayMode.apply(serverLevel, pos);
                return InteractionResult.SUCCESS;
            }
            // Sneaking on a linked signal cycles its look-ahead mode and names the highlighted
            // position when the preview returns one.
            if (player.isShiftKeyDown() && linked != null) {
                String mode = manager.cycleLookAheadMode(pos);
                var preview = manager.showLookAheadPreview(serverLevel, pos);
                player.displayClientMessage(Component.literal("Look-ahead: " + mode + (preview == null ? "" : " | highlighting " + preview.toShortString())), true);
                return InteractionResult.SUCCESS;
            }
            // A plain click reports the signal's state. For example, a diverging signal showing
            // caution_turnout and linked to (1, 2, 3) reads "Double-colour signal: diverging |
            // showing CAUTION TURNOUT | Create signal 1, 2, 3".
            player.displayClientMessage(Component.literal(
                "Double-colour signal: " + physicalType.name().toLowerCase()
                    + " | showing " + state.getValue(ASPECT).getSerializedName().replace('_', ' ').toUpperCase()
                    + (linked == null ? " | unlinked" : " | Create signal " + linked.toShortString())
                    + (manager.isDisplayMode(pos) ? " | DISPLAY MODE" : "")
            ), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Aspect changes replace the state but keep the block, so display mode is cleared only
        // when a different block takes this position.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            SignalAspectLinkManager.get(serverLevel).disableDisplayMode(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Starts the self-rescheduling tick one game tick after placement; only the server
        // schedules it.
        if (!level.isClientSide) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        var manager = SignalAspectLinkManager.get(level);

        // FIXED_RED ignores links and display mode and is forced back to STOP every 4 ticks.
        if (physicalType == PhysicalType.FIXED_RED) {
            if (state.getValue(ASPECT) != DoubleColourDisplayedAspect.STOP) {
                level.setBlock(pos, state.setValue(ASPECT, DoubleColourDisplayedAspect.STOP), Block.UPDATE_ALL);
            }
            level.scheduleTick(pos, this, 4);
            return;
        }

        // Display mode lasts only while the signal is unlinked. Once a link exists, display mode
        // is switched off and the unlinked branch below is skipped as well.
        if (manager.isDisplayMode(pos)) {
            if (manager.linkedSignal(pos) == null) {
                SignalDisplayMode.apply(level, pos);
                level.scheduleTick(pos, this, 4);
                return;
            }
            manager.disableDisplayMode(pos);
        }

        if (manager.linkedSignal(pos) == null) {
            boolean outOfUseX = CommonConfig.outOfUseX();
            // Flips every 20 game ticks. At gameTime 45, 45 / 20 = 2, which is even, so STOP. At
            // gameTime 65 the result is 3, which is odd, so DARK.
            boolean flashOn = (level.getGameTime() / 20L & 1L) == 0L;
            var wanted = outOfUseX
                ? DoubleColourDisplayedAspect.OUT_OF_USE
                : (flashOn ? DoubleColourDisplayedAspect.STOP : DoubleColourDisplayedAspect.DARK);
            if (state.getValue(ASPECT) != wanted) {
                level.setBlock(pos, state.setValue(ASPECT, wanted), Block.UPDATE_ALL);
            }
        }
        level.scheduleTick(pos, this, 4);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Pixel boxes for the south-facing model: an 8-wide post 30 pixels high, taller than one
        // block, and a base that reaches 13 pixels past the block's edge.
        VoxelShape south = Shapes.or(
            Block.box(4, 0, 0, 12, 30, 6),
            Block.box(3, 0, -13, 13, 6, 1)
        );
        return rotateSouthShape(south, state.getValue(FACING));
    }

    /**
     * Turns a south-facing shape toward the given facing by quarter turns. Each turn maps a box's
     * (x, z) to (1 - z, x) in block units and scales back to pixels. For example, the post at x
     * 4..12, z 0..6 becomes x 10..16, z 4..12 after one turn. Vertical facings fall to zero turns.
     */
    protected static VoxelShape rotateSouthShape(VoxelShape shape, Direction facing) {
        int turns = switch (facing) {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        VoxelShape out = shape;
        for (int i = 0; i < turns; i++) {
            VoxelShape rotated = Shapes.empty();
            for (var b : out.toAabbs()) {
                rotated = Shapes.or(rotated, Block.box(
                    (1 - b.maxZ) * 16,
                    b.minY * 16,
                    b.minX * 16,
                    (1 - b.minZ) * 16,
                    b.maxY * 16,
                    b.maxX * 16
                ));
            }
            out = rotated;
        }
        return out;
    }

    public PhysicalType physicalType() {
        return physicalType;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
