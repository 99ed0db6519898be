/*
 * A wall or post signal head with a horizontal facing that Create's wrench can act on. Its block
 * state holds facing, vertical offset, turnout capability and the displayed aspect. Subclasses fix
 * the physical type and turnout capability through the protected constructor. A tick scheduled on
 * placement re-arms itself every 4 ticks and asks the level's SignalAspectLinkManager whether the
 * signal has an input link or is in display mode; unlinked signals get a fixed, flashing or
 * out-of-use aspect. Right-clicking, based on the same manager state, toggles display mode, cycles
 * look-ahead, opens the converging config screen or reports status.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.config.CommonConfig;
import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.brarezo.createsignalextensions.network.OpenConvergingSignalConfigPayload;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class SingleColourLightSignalBlock extends HorizontalDirectionalBlock implements IWrenchable {
	/**
	 * Picks tick and interaction behaviour. DISTANT takes its input link from following displays,
	 * FIXED_RED is always forced to STOP, TWO_ASPECT falls back to STOP when unlinked, and
	 * CONVERGING opens a config screen. NORMAL and DIVERGING are not told apart in this class.
	 */
	public enum PhysicalType {
		NORMAL,
		DIVERGING,
		CONVERGING,
		DISTANT,
		FIXED_RED,
		TWO_ASPECT
	}

	public static final MapCodec<SingleColourLightSignalBlock> CODEC = simpleCodec(SingleColourLightSignalBlock::new);
	public static final IntegerProperty VERTICAL_OFFSET = HeightVariable.VERTICAL_OFFSET;
	public static final EnumProperty<TurnoutCapability> TURNOUT_CAPABILITY = EnumProperty.create("turnout", TurnoutCapability.class);
	public static final EnumProperty<SingleColourDisplayedAspect> ASPECT = EnumProperty.create("aspect", SingleColourDisplayedAspect.class);

	/**
	 * Written into TURNOUT_CAPABILITY both in the default state and on placement, so every state
	 * of this block carries the same value.
	 */
	private final TurnoutCapability fixedCapability;
	private final PhysicalType physicalType;

	public SingleColourLightSignalBlock(final BlockBehaviour.Properties pProperties) {
		this(pProperties, TurnoutCapability.NONE, PhysicalType.NORMAL);
	}

	protected SingleColourLightSignalBlock(final BlockBehaviour.Properties pProperties, final TurnoutCapability capability, final PhysicalType physicalType) {
		super(pProperties);
		this.fixedCapability = capability;
		this.physicalType = physicalType;
		// A DISTANT signal starts as UNLINKED and every other type starts as STOP;
		// getStateForPlacement repeats the same choice.
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(VERTICAL_OFFSET, HeightVariable.DEFAULT).setValue(TURNOUT_CAPABILITY, fixedCapability).setValue(ASPECT, physicalType == PhysicalType.DISTANT ? SingleColourDisplayedAspect.UNLINKED : SingleColourDisplayedAspect.STOP));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext pContext) {
		// The facing is the opposite of the placer's horizontal direction, so the signal face
		// points back at the player.
		return this.defaultBlockState()
			.setValue(FACING, pContext.getHorizontalDirection().getOpposite())
			.setValue(VERTICAL_OFFSET, HeightVariable.DEFAULT)
			.setValue(TURNOUT_CAPABILITY, fixedCapability)
			.setValue(ASPECT, physicalType == PhysicalType.DISTANT ? SingleColourDisplayedAspect.UNLINKED : SingleColourDisplayedAspect.STOP);
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> pBuilder) {
		pBuilder.add(FACING, TURNOUT_CAPABILITY, ASPECT, VERTICAL_OFFSET);
	}

	@Override
	protected ItemInteractionResult useItemOn(
		final ItemStack stack,
		final BlockState state,
		final Level level,
		final BlockPos pos,
		final Player player,
		final InteractionHand hand,
		final BlockHitResult hit
	) {
		// The linking tool is run from here with a UseOnContext built from the click, and the
		// result is SUCCESS whatever the tool does.
		if (stack.getItem() instanceof SignalLinkingToolItem tool) {
			tool.useOn(new UseOnContext(player, hand, hit));
			return ItemInteractionResult.SUCCESS;
		}

		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(
		final BlockState state,
		final Level level,
		final BlockPos pos,
		final Player player,
		final BlockHitResult hit
	) {
		// Only the server consults the link manager; the client just reports SUCCESS.
		if (level.isClientSide)
			return InteractionResult.SUCCESS;

		if (level instanceof ServerLevel serverLevel) {
			final SignalAspectLinkManager manager = SignalAspectLinkManager.get(serverLevel);
			// A DISTANT signal counts as linked when it has any following displays; the other
			// types count as linked when a Create signal position is linked.
			final boolean hasInputLink = physicalType == PhysicalType.DISTANT
				? !manager.followingDisplaysRaw(pos).isEmpty()
				: manager.linkedSignal(pos) != null;

			// Sneak-use toggles display mode only on an unlinked signal. Enabling it applies the
			// display at once instead of waiting for the next tick.
			if (player.isShiftKeyDown() && !hasInputLink) {
				final boolean enabled = manager.toggleDisplayMode(pos);
				player.displayClientMessage(Component.literal("Signal Display Mode " + (enabled ? "enabled" : "disabled")), true);
				if (enabled)
					SignalDisplayMode.apply(serverLevel, pos);
				return InteractionResult.SUCCESS;
			}

			final BlockPos linked = manager.linkedSignal(pos);
			// Look-ahead cycling needs a linked, non-distant signal. The preview position is
			// appended only when one is returned.
			if (player.isShiftKeyDown() && linked != null && physicalType != PhysicalType.DISTANT) {
				final String mode = manager.cycleLookAheadMode(pos);
				final BlockPos previewTarget = manager.showLookAheadPreview(serverLevel, pos);
				player.displayClientMessage(Component.literal("Look-ahead: " + mode + (previewTarget == null ? "" : " | highlighting " + previewTarget.toShortString())), true);
				return InteractionResult.SUCCESS;
			}

			// The screen is opened with the stored converging direction's enum name. The check
			// needs a ServerPlayer for the packet.
			if (physicalType == PhysicalType.CONVERGING && player instanceof ServerPlayer serverPlayer) {
				final TurnoutDirection direction = manager.convergingDirection(pos);
				PacketDistributor.sendToPlayer(serverPlayer, new OpenConvergingSignalConfigPayload(pos, direction.name()));
				return InteractionResult.SUCCESS;
			}

			// This is the fallback status line. The aspect name has underscores turned into spaces
			// and is upper-cased, so a name such as out_of_use reads OUT OF USE.
			player.displayClientMessage(Component.literal("Single-colour signal: "
				+ (state.getValue(TURNOUT_CAPABILITY) == TurnoutCapability.NONE ? "no turnout" : state.getValue(TURNOUT_CAPABILITY).getSerializedName() + " turnout")
				+ " | showing " + state.getValue(ASPECT).getSerializedName().replace('_', ' ').toUpperCase()
				+ (linked == null ? " | unlinked" : " | Create signal " + linked.toShortString())), true);
		}

		return InteractionResult.SUCCESS;
	}

	@Override
	public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
		// Display mode is cleared only when the block is really replaced. Aspect changes through
		// setBlock keep the same block and must not clear it.
		if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel)
			SignalAspectLinkManager.get(serverLevel).disableDisplayMode(pos);

		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Starts the self-rescheduling tick loop; without this first tick, no fallback aspect or
		// display mode would ever be applied.
		if (!level.isClientSide)
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
		final SignalAspectLinkManager manager = SignalAspectLinkManager.get(level);
		// FIXED_RED ignores links and display mode and re-asserts STOP every 4 ticks.
		if (physicalType == PhysicalType.FIXED_RED) {
			if (state.getValue(ASPECT) != SingleColourDisplayedAspect.STOP)
				level.setBlock(pos, state.setValue(ASPECT, SingleColourDisplayedAspect.STOP), Block.UPDATE_ALL);
			level.scheduleTick(pos, this, 4);
			return;
		}

		final boolean hasInputLink = physicalType == PhysicalType.DISTANT
			? !manager.followingDisplaysRaw(pos).isEmpty()
			: manager.linkedSignal(pos) != null;
		// Display mode is dropped as soon as an input link appears. While unlinked it owns the
		// aspect, and the tick returns early.
		if (manager.isDisplayMode(pos)) {
			if (hasInputLink) {
				manager.disableDisplayMode(pos);
			} else {
				SignalDisplayMode.apply(level, pos);
				level.scheduleTick(pos, this, 4);
				return;
			}
		}

		// An unlinked TWO_ASPECT signal shows STOP.
		if (!hasInputLink && physicalType == PhysicalType.TWO_ASPECT) {
			if (state.getValue(ASPECT) != SingleColourDisplayedAspect.STOP)
				level.setBlock(pos, state.setValue(ASPECT, SingleColourDisplayedAspect.STOP), Block.UPDATE_ALL);
			level.scheduleTick(pos, this, 4);
			return;
		}

		// With the outOfUseX config set, any other unlinked signal shows OUT_OF_USE. Otherwise a
		// DISTANT signal shows UNLINKED and the rest flash STOP and DARK.
		if (!hasInputLink) {
			final boolean outOfUseX = CommonConfig.outOfUseX();
			if (physicalType == PhysicalType.DISTANT && !outOfUseX) {
				if (state.getValue(ASPECT) != SingleColourDisplayedAspect.UNLINKED)
					level.setBlock(pos, state.setValue(ASPECT, SingleColourDisplayedAspect.UNLINKED), Block.UPDATE_ALL);
			} else {
				// Alternates between lit and dark every 20 ticks
				final boolean flashOn = (level.getGameTime() / 20L & 1L) == 0L;
				// Game times 0 to 19 give 0, so STOP is shown; times 20 to 39 give 1, so DARK is
				// shown.
				final SingleColourDisplayedAspect wanted = outOfUseX
					? SingleColourDisplayedAspect.OUT_OF_USE
					: flashOn ? SingleColourDisplayedAspect.STOP : SingleColourDisplayedAspect.DARK;
				// The block is written only on a change, because each UPDATE_ALL write notifies
				// neighbours and clients.
				if (state.getValue(ASPECT) != wanted)
					level.setBlock(pos, state.setValue(ASPECT, wanted), Block.UPDATE_ALL);
			}
		}

		// A linked signal reaches here with its aspect untouched by this tick and is just
		// rescheduled.
		level.scheduleTick(pos, this, 4);
	}

	@Override
	public VoxelShape getShape(
		final BlockState pState,
		final BlockGetter pLevel,
		final BlockPos pPos,
		final CollisionContext pContext
	) {
		// The shape is given in south-facing pixel units. The post is 30 pixels tall and the base
		// runs from z -13 to 1, so the shape reaches outside the block's own cube.
		final VoxelShape south = Shapes.or(
			Block.box(4, 0, 0, 12, 30, 7),
			Block.box(3, 0, -13, 13, 6, 1)
		);
		return rotateSouthShape(south, pState.getValue(FACING));
	}

	/**
	 * Rotates in 90-degree turns, each mapping (x, z) to (1 - z, x). For WEST (one turn), the box
	 * x 4..12, z 0..7 becomes x 9..16, z 4..12. Vertical facings fall to zero turns.
	 */
	private static VoxelShape rotateSouthShape(final VoxelShape shape, final Direction facing) {
		final int turns = switch (facing) {
			case SOUTH -> 0;
			case WEST -> 1;
			case NORTH -> 2;
			case EAST -> 3;
			default -> 0;
		};
		VoxelShape out = shape;
		for (int i = 0; i < turns; i++) {
			// Each box is rotated separately and the results are joined again with Shapes.or.
			VoxelShape next = Shapes.empty();
			for (final AABB box : out.toAabbs()) {
				next = Shapes.or(next, Block.box(
					(1.0D - box.maxZ) * 16.0D,
					box.minY * 16.0D,
					box.minX * 16.0D,
					(1.0D - box.minZ) * 16.0D,
					box.maxY * 16.0D,
					box.maxX * 16.0D
				));
			}
			out = next;
		}
		return out;
	}

	public PhysicalType physicalType() {
		return physicalType;
	}

	public TurnoutCapability fixedCapability() {
		return fixedCapability;
	}

	@Override
	public RenderShape getRenderShape(final BlockState pState) {
		return RenderShape.MODEL;
	}
}
