/*
 * Addon lamp whose Kind, shunt or dead-end, is fixed at construction, with a blockstate that
 * stores facing, a HeightVariable offset, lit flags, the dead-end side and whether both lamps
 * share the block. Clicking with the other kind's lamp item merges the two. A sneak wrench splits
 * a merged block into both items, and a plain wrench moves a dead-end lamp to its other side. The
 * outline is built facing south, partly outside the block, then turned to the facing.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.ModBlocks;
import com.brarezo.createsignalextensions.content.HeightVariable;
import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MainlineAddonLampBlock extends HorizontalDirectionalBlock implements IWrenchable {

	/**
	 * All five flags start false; RIGHT picks the dead-end lamp's side, and COMBINED marks a block
	 * holding both kinds.
	 */
	public static final BooleanProperty LIT = BooleanProperty.create("lit");
	public static final BooleanProperty RIGHT = BooleanProperty.create("right");
	public static final BooleanProperty COMBINED = BooleanProperty.create("combined");
	public static final BooleanProperty SHUNT_LIT = BooleanProperty.create("shunt_lit");
	public static final BooleanProperty DEAD_END_LIT = BooleanProperty.create("dead_end_lit");
	public enum Kind {
		SHUNT,
		DEAD_END
	}
	private final Kind kind;

	public MainlineAddonLampBlock(Properties properties, Kind kind) {
		super(properties);
		this.kind = kind;
		registerDefaultState(stateDefinition.any()
			.setValue(FACING, Direction.NORTH)
			.setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT)
			.setValue(LIT, false)
			.setValue(RIGHT, false)
			.setValue(COMBINED, false)
			.setValue(SHUNT_LIT, false)
			.setValue(DEAD_END_LIT, false));
	}

	public Kind kind() {
		return kind;
	}

	/**
	 * True for the block's own kind, or for either kind once COMBINED; a SHUNT lamp answers true
	 * for DEAD_END only after merging.
	 */
	public boolean contains(BlockState state, Kind wanted) {
		return kind == wanted || state.getValue(COMBINED);
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		// Builds a new codec on each call that closes over this block's kind, since kind is not
		// carried in Properties.
		return simpleCodec(p -> new MainlineAddonLampBlock(p, kind));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The lamp faces the player as the shunt signals do; the flags keep their false defaults,
		// so a freshly placed lamp is never combined.
		return defaultBlockState()
			.setValue(FACING, context.getHorizontalDirection()
				.getOpposite())
			.setValue(HeightVariable.VERTICAL_OFFSET, HeightVariable.DEFAULT);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING,
			HeightVariable.VERTICAL_OFFSET,
			LIT,
			RIGHT,
			COMBINED,
			SHUNT_LIT,
			DEAD_END_LIT);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.getItem() instanceof SignalLinkingToolItem linkingTool) {
			linkingTool.useOn(new UseOnContext(player, hand, hit));
			return ItemInteractionResult.SUCCESS;
		}
		// Only the other kind's item counts. A second item of the same kind, or any item on a
		// block that is already COMBINED, falls through to default handling.
		boolean addingOther = (kind == Kind.SHUNT
			&& stack.is(ModBlocks.NSW_MAINLINE_DEAD_END_LAMP.get()
				.asItem()))
			|| (kind == Kind.DEAD_END
				&& stack.is(ModBlocks.NSW_MAINLINE_SHUNT_LAMP.get()
					.asItem()));
		if (addingOther && !state.getValue(COMBINED)) {
			// The state change and the item cost happen only on the server, and creative players
			// keep the item.
			if (!level.isClientSide()) {
				level.setBlock(pos, state.setValue(COMBINED, true), Block.UPDATE_ALL);
				if (!player.getAbilities().instabuild) {
					stack.shrink(1);
				}
			}
			return ItemInteractionResult.sidedSuccess(level.isClientSide());
		}
		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		VoxelShape shape;
		// In pixels facing south, the shunt head sits at z 0..2, its arm at z -13..-3 behind the
		// block, and a link spans z -3..0. A merged block joins both kinds' parts, so its shape is
		// the same whichever kind it began as.
		if (kind == Kind.SHUNT) {
			shape = Shapes.or(
				Block.box(5, 9, 0, 11, 15, 2),
				Block.box(3, 12, -13, 13, 14, -3),
				Block.box(7, 12, -3, 9, 14, 0)
			);
			if (state.getValue(COMBINED)) {
				shape = Shapes.or(shape, deadEndShape(state.getValue(RIGHT)));
			}
		} else {
			shape = deadEndShape(state.getValue(RIGHT));
			if (state.getValue(COMBINED)) {
				shape = Shapes.or(shape,
					Block.box(5, 9, 0, 11, 15, 2),
					Block.box(3, 12, -13, 13, 14, -3),
					Block.box(7, 12, -3, 9, 14, 0));
			}
		}
		return rotateSouthShape(shape, state.getValue(FACING));
	}

	/**
	 * The dead-end parts sit lower, with the housing at y 4..10 against the shunt head's 9..15.
	 * RIGHT puts the housing at x 13..19, past the east edge of the south-facing model, and false
	 * puts it at x -3..3.
	 */
	private static VoxelShape deadEndShape(boolean right) {
		return right
			? Shapes.or(
				Block.box(13, 4, 0, 19, 10, 2),
				Block.box(3, 6, -13, 13, 8, -3),
				Block.box(13, 6, -7, 17, 8, 0)
			)
			: Shapes.or(
				Block.box(-3, 4, 0, 3, 10, 2),
				Block.box(3, 6, -13, 13, 8, -3),
				Block.box(-1, 6, -7, 3, 8, 0)
			);
	}

	// Turns a shape modelled facing south in quarter steps until it matches the given facing.
	private static VoxelShape rotateSouthShape(VoxelShape shape, Direction facing) {
		int amount = switch (facing) {
			case EAST -> 3;
			case NORTH -> 2;
			case WEST -> 1;
			default -> 0;
		};
		VoxelShape rotated = shape;
		// One quarter step also moves boxes that lie outside the block: the arm at x 3..13, z
		// -13..-3 becomes x 19..29, z 3..13, past the east face.
		for (int i = 0; i < amount; i++) {
			VoxelShape next = Shapes.empty();
			for (AABB box : rotated.toAabbs()) {
				next = Shapes.or(next,
					Block.box((1.0D - box.maxZ) * 16.0D,
						box.minY * 16.0D,
						box.minX * 16.0D,
						(1.0D - box.minZ) * 16.0D,
						box.maxY * 16.0D,
						box.maxX * 16.0D));
			}
			rotated = next;
		}
		return rotated;
	}

	@Override
	public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
		Level level = context.getLevel();
		// Only a merged block splits, dropping one shunt and one dead-end lamp item on the server;
		// removeBlock adds no drop of its own, so those two items are the whole yield. A single
		// lamp goes to IWrenchable's default.
		if (state.getValue(COMBINED)) {
			if (!level.isClientSide()) {
				popResource(level, context.getClickedPos(), new ItemStack(ModBlocks.NSW_MAINLINE_SHUNT_LAMP.get()
					.asItem()));
				popResource(level, context.getClickedPos(), new ItemStack(ModBlocks.NSW_MAINLINE_DEAD_END_LAMP.get()
					.asItem()));
				level.removeBlock(context.getClickedPos(), false);
			}
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		return IWrenchable.super.onSneakWrenched(state, context);
	}

	@Override
	public InteractionResult onWrenched(BlockState state, UseOnContext context) {
		Level level = context.getLevel();
		// Any DEAD_END-kind block, merged or not, flips RIGHT on the server. A SHUNT-kind block
		// goes to the default even when COMBINED, so its dead-end part keeps its side.
		if (kind == Kind.DEAD_END) {
			if (!level.isClientSide()) {
				level.setBlock(context.getClickedPos(), state.cycle(RIGHT), Block.UPDATE_ALL);
			}
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		return IWrenchable.super.onWrenched(state, context);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}
}
