/*
 * Defines a horizontally facing shunt signal block whose blockstate holds a displayed aspect,
 * which starts at STOP, and a facing that turns toward the placing player. A click with the signal
 * linking tool is passed to that tool. An empty-hand click on the server looks up, in
 * SignalAspectLinkManager, the Create signal linked to this position and shows the aspect and the
 * link in the player's action bar. Subclasses change the description text or the outline, or add a
 * block entity, and reuse rotateSouthShape to turn shapes modelled facing south.
 */
package com.brarezo.createsignalextensions.content.signal;

import com.brarezo.createsignalextensions.content.route.SignalLinkingToolItem;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GroundShuntSignalBlock extends HorizontalDirectionalBlock implements IWrenchable {

	public static final MapCodec<GroundShuntSignalBlock> CODEC = simpleCodec(GroundShuntSignalBlock::new);
	/**
	 * Blockstate property named "aspect" holding the shown ShuntDisplayedAspect; the server-side
	 * click message reads it.
	 */
	public static final EnumProperty<ShuntDisplayedAspect> ASPECT = EnumProperty.create("aspect", ShuntDisplayedAspect.class);

	public GroundShuntSignalBlock(Properties properties) {
		super(properties);
		// The Block constructor has already built stateDefinition through
		// createBlockStateDefinition, so both properties exist when this default sets them.
		registerDefaultState(stateDefinition.any()
			.setValue(FACING, Direction.NORTH)
			.setValue(ASPECT, ShuntDisplayedAspect.STOP));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The player's look direction is reversed, so a player looking north places a signal
		// facing south, toward them.
		return defaultBlockState()
			.setValue(FACING, context.getHorizontalDirection()
				.getOpposite())
			.setValue(ASPECT, ShuntDisplayedAspect.STOP);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ASPECT);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// The tool's useOn runs with a context built from this click, and SUCCESS is returned
		// whatever the tool does. Any other item passes to default handling, which for the main
		// hand leads on to useWithoutItem.
		if (stack.getItem() instanceof SignalLinkingToolItem linkingTool) {
			linkingTool.useOn(new UseOnContext(player, hand, hit));
			return ItemInteractionResult.SUCCESS;
		}
		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client only reports success so the hand swings; the lookup and the message happen on
		// the server.
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (level instanceof ServerLevel serverLevel) {
			SignalAspectLinkManager manager = SignalAspectLinkManager.get(serverLevel);
			BlockPos linkedSignal = manager.linkedSignal(pos);
			// The message is the description, then the aspect's serialized name upper-cased with
			// underscores as spaces, then "unlinked" or the linked position as x, y, z, then
			// RESTRICTIVE for a restrictive proceed; true sends it to the action bar.
			player.displayClientMessage(Component.literal(signalDescription() + ": " + state.getValue(ASPECT).getSerializedName()
				.replace('_', ' ')
				.toUpperCase() + (linkedSignal == null ? " | unlinked" : " | Create signal " + linkedSignal.toShortString()) + (state.getValue(ASPECT).isRestrictiveProceed() ? " | RESTRICTIVE" : "")), true);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Modelled facing south, in pixels: a post reaching y 17, one pixel above the block, and a
		// smaller box lying inside it.
		VoxelShape shape = Shapes.or(
			Block.box(1, 0, 5, 5, 17, 10),
			Block.box(2, 0, 5, 4, 11, 7)
		);
		return rotateSouthShape(shape, state.getValue(FACING));
	}

	/**
	 * Prefix of the click message; each subclass returns its own name.
	 */
	protected String signalDescription() {
		return "Ground shunt signal";
	}

	// Turns a shape modelled facing south in quarter steps until it matches the given facing.
	protected static VoxelShape rotateSouthShape(VoxelShape shape, Direction facing) {
		// One quarter step takes a south-facing shape to west, two to north and three to east;
		// default covers SOUTH itself.
		int amount = switch (facing) {
			case EAST -> 3;
			case NORTH -> 2;
			case WEST -> 1;
			default -> 0;
		};

		VoxelShape rotated = shape;
		for (int i = 0; i < amount; i++) {
			VoxelShape next = Shapes.empty();
			for (AABB box : rotated.toAabbs()) {
				// Each step maps x to 1 - z and z to x in block units, taking the new minimum x
				// from the old maximum z so bounds stay ordered: a box at x 1..5, z 5..10 pixels
				// becomes x 6..11, z 1..5.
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
}
