/*
 * Records one selected block in the tool's custom data when the player sneak-right-clicks it, and
 * links a later plain-right-clicked block to that selection. The selection can be a Create signal,
 * a route interface, or an aspect display that acts as the following source. Links are stored
 * through SignalAspectLinkManager or through a setter on the destination's block entity. useOn
 * checks the clicked block in a fixed order: Create signal, end-of-line marker, aspect display,
 * route interface, shunt theatre, small theatre box, then large theatre box. On the server, every
 * sneak-click on a block also moves the tool's single force-loaded chunk to that block's chunk,
 * and a sneak-use in the air releases that chunk and clears the selection.
 */
package com.brarezo.createsignalextensions.content.route;

import com.brarezo.createsignalextensions.content.signal.DoubleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.signal.EndOfLineMarkerBlock;
import com.brarezo.createsignalextensions.content.signal.GroundShuntSignalBlock;
import com.brarezo.createsignalextensions.content.signal.MainlineAddonLampBlock;
import com.brarezo.createsignalextensions.content.signal.RepeaterSignalBlock;
import com.brarezo.createsignalextensions.content.signal.SignalAspectLinkManager;
import com.brarezo.createsignalextensions.content.signal.SingleColourDisplayedAspect;
import com.brarezo.createsignalextensions.content.signal.SingleColourLightSignalBlock;
import com.brarezo.createsignalextensions.content.theatre.LargeTheatreBoxBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.ShuntTheatreBlockEntity;
import com.brarezo.createsignalextensions.content.theatre.SmallTheatreBoxBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class SignalLinkingToolItem extends Item {
    /**
     * Holds one of the three TYPE_ strings below. Each select method calls clearSelection first,
     * so only one kind of selection is active at a time.
     */
    private static final String SELECTED_TYPE = "LinkSelectionType";
    private static final String TYPE_CREATE_SIGNAL = "create_signal";
    private static final String TYPE_ROUTE_INTERFACE = "route_interface";
    private static final String TYPE_ASPECT_DISPLAY = "aspect_display";

    /**
     * Each selection kind has its own key set: X/Y/Z/DIM for a Create signal, FOLLOW_ for an
     * aspect-display source, and RI_ for a route interface. clearSelection removes all three sets.
     */
    private static final String X = "SelectedSignalX";
    private static final String Y = "SelectedSignalY";
    private static final String Z = "SelectedSignalZ";
    private static final String DIM = "SelectedSignalDimension";
    /**
     * selectAspectDisplay writes this as true and clearSelection writes it as false; it is never
     * removed.
     */
    private static final String FOLLOW_MODE = "FollowingSignalLinkMode";
    private static final String FOLLOW_X = "FollowingSourceX";
    private static final String FOLLOW_Y = "FollowingSourceY";
    private static final String FOLLOW_Z = "FollowingSourceZ";
    private static final String FOLLOW_DIM = "FollowingSourceDimension";
    private static final String RI_X = "SelectedRouteInterfaceX";
    private static final String RI_Y = "SelectedRouteInterfaceY";
    private static final String RI_Z = "SelectedRouteInterfaceZ";
    private static final String RI_DIM = "SelectedRouteInterfaceDimension";
    /**
     * Kept apart from the selection keys, which clearSelection does not touch. Choosing a new
     * selection therefore leaves the forced-chunk record in place until moveForcedChunk or
     * releaseForcedChunk changes it.
     */
    private static final String FORCE_CHUNK_X = "TemporaryForcedChunkX";
    private static final String FORCE_CHUNK_Z = "TemporaryForcedChunkZ";
    private static final String FORCE_CHUNK_DIM = "TemporaryForcedChunkDimension";
    private static final String FORCE_CHUNK_ACTIVE = "TemporaryForcedChunkActive";

    public SignalLinkingToolItem(Properties properties) {
        // A stack size of one means the selection and forced-chunk record in custom data always
        // belong to a single tool.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        if (Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.create_signal_extensions.signal_linking_tool.summary").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.create_signal_extensions.signal_linking_tool.usage1").withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.translatable("tooltip.create_signal_extensions.signal_linking_tool.usage2").withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.translatable("tooltip.create_signal_extensions.signal_linking_tool.usage3").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.create_signal_extensions.hold_shift").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack tool = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide) {
                if (level instanceof ServerLevel serverLevel) {
                    // This must run before the tag is cleared, because releaseForcedChunk finds
                    // the chunk to unforce from the record that the clear removes. Clearing first
                    // would leave the chunk forced with nothing pointing to it.
                    releaseForcedChunk(tool, serverLevel);
                }
                CustomData.update(DataComponents.CUSTOM_DATA, tool, tag -> {
                    clearSelection(tag);
                    clearForcedChunkData(tag);
                });
                player.displayClientMessage(Component.literal("Signal Linking Tool reset"), true);
            }
            // sidedSuccess lets the client play the swing while the server consumes the use.
            return InteractionResultHolder.sidedSuccess(tool, level.isClientSide);
        }
        return InteractionResultHolder.pass(tool);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        ItemStack tool = context.getItemInHand();
        Player player = context.getPlayer();
        // Without a player there is no sneak state to read and no one to send messages to.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // This runs before the block checks, so sneak-clicking any block, including one the tool
        // does not handle, moves the forced chunk there.
        if (!level.isClientSide && player.isShiftKeyDown() && level instanceof ServerLevel serverLevel) {
            moveForcedChunk(tool, serverLevel, pos);
        }

        // Sneak-clicking a Create signal selects it. A plain click while another Create signal is
        // selected toggles a following-signal link from the selected signal to this one.
        if (level.getBlockEntity(pos) instanceof SignalBlockEntity) {
            if (!level.isClientSide) {
                if (player.isShiftKeyDown()) {
                    selectCreateSignal(tool, level, pos);
                    player.displayClientMessage(Component.literal("Selected Create signal: " + coords(pos)), true);
                } else {
                    String type = selectedType(tool);
                    if (TYPE_CREATE_SIGNAL.equals(type)) {
                        BlockPos source = selectedSignal(tool, level);
                        // selectedSignal returns null when the stored dimension differs from this
                        // level, and the block entity check rejects a signal that has since been
                        // removed.
                        if (source != null && level.getBlockEntity(source) instanceof SignalBlockEntity) {
                            // Clicking the selected signal itself only repeats the selection
                            // message, so a signal never follows itself.
                            if (source.equals(pos)) {
                                player.displayClientMessage(Component.literal("Selected Create signal: " + coords(pos)), true);
                            } else if (level instanceof ServerLevel serverLevel) {
                                // The returned flag chooses the message: true reports a new link
                                // and false reports a removed one.
                                boolean linked = SignalAspectLinkManager.get(serverLevel).toggleFollowingSignal(source, pos);
                                player.displayClientMessage(Component.literal(
                                        (linked ? "Following Create signal linked: " : "Following Create signal link removed: ")
                                                + coords(pos)), true);
                            }
                        } else {
                            player.displayClientMessage(Component.literal("Selected Create signal is missing or unloaded"), true);
                        }
                    } else {
                        player.displayClientMessage(Component.literal("Sneak-right-click this Create signal first to select it"), true);
                    }
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // End-of-line markers are matched by block class, not block entity. They can only be link
        // targets, so a sneak-click just shows guidance.
        if (level.getBlockState(pos).getBlock() instanceof EndOfLineMarkerBlock) {
            if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
                if (player.isShiftKeyDown()) {
                    player.displayClientMessage(Component.literal("End of Line Markers are link destinations; select the protecting NSW signal first"), true);
                } else if (TYPE_ASPECT_DISPLAY.equals(selectedType(tool))) {
                    SignalAspectLinkManager manager = SignalAspectLinkManager.get(serverLevel);
                    BlockPos sourceDisplay = followingSource(tool, level);
                    // The checks run in this order: the source must still be an aspect display
                    // (isAspectDisplay is false in unloaded chunks), must not be a distant, and
                    // must already be linked to a Create signal.
                    if (sourceDisplay == null || !isAspectDisplay(level, sourceDisplay)) {
                        player.displayClientMessage(Component.literal("Selected source signal is missing or unloaded"), true);
                    } else if (isDistantSignal(level, sourceDisplay)) {
                        player.displayClientMessage(Component.literal("Distant signals must follow an NSW signal, not an End of Line Marker"), true);
                    } else if (manager.linkedSignal(sourceDisplay) == null) {
                        player.displayClientMessage(Component.literal("Selected source NSW signal is not linked to a Create signal"), true);
                    } else {
                        boolean linked = manager.toggleFollowingDisplay(sourceDisplay, pos);
                        player.displayClientMessage(Component.literal(
                                (linked ? "End of Line Marker linked as following endpoint: " : "End of Line Marker following link removed: ")
                                        + coords(pos)), true);
                    }
                } else {
                    player.displayClientMessage(Component.literal("Sneak-right-click the protecting NSW signal first, then right-click this End of Line Marker"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Aspect displays are checked before route interfaces and theatres, so a block matching
        // both is handled here.
        if (isAspectDisplay(level, pos)) {
            if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
                // A clicked display that also has a ShuntTheatreBlockEntity, with a route
                // interface selected, is linked to that interface and returns before the
                // aspect-display linking below.
                if (!player.isShiftKeyDown() && TYPE_ROUTE_INTERFACE.equals(selectedType(tool))
                        && level.getBlockEntity(pos) instanceof ShuntTheatreBlockEntity shuntTheatre) {
                    BlockPos ri = selectedRouteInterface(tool, level);
                    if (ri != null && level.getBlockEntity(ri) instanceof RouteInterfaceBlockEntity) {
                        shuntTheatre.setLinkedRouteInterface(ri);
                        player.displayClientMessage(Component.literal("Shunt theatre linked to selected Route Interface at " + coords(ri)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected Route Interface is missing or unloaded"), true);
                    }
                    return InteractionResult.sidedSuccess(level.isClientSide);
                }
                SignalAspectLinkManager manager = SignalAspectLinkManager.get(serverLevel);
                // Sneak-clicking selects this block as a following source. The message says "NSW
                // signal head" for single-colour, double-colour and ground shunt blocks, and
                // "aspect display" for the other display kinds.
                if (player.isShiftKeyDown()) {
                    selectAspectDisplay(tool, level, pos);
                    player.displayClientMessage(Component.literal((!(level.getBlockState(pos).getBlock() instanceof SingleColourLightSignalBlock)
                            && !(level.getBlockState(pos).getBlock() instanceof DoubleColourLightSignalBlock)
                            && !(level.getBlockState(pos).getBlock() instanceof GroundShuntSignalBlock)
                            ? "Selected aspect display: "
                            : "Selected NSW signal head: ") + coords(pos)), true);
                } else {
                    String type = selectedType(tool);
                    if (TYPE_CREATE_SIGNAL.equals(type)) {
                        BlockPos signal = selectedSignal(tool, level);
                        // A distant clicked while a Create signal is selected is refused, even if
                        // that signal is valid. Distants get their state only through a following
                        // link from the distant to an NSW signal.
                        if (isDistantSignal(level, pos)) {
                            player.displayClientMessage(Component.literal("Distant signals do not link to Create signals; select the distant, then link its following NSW signal"), true);
                        } else if (signal != null && level.getBlockEntity(signal) instanceof SignalBlockEntity) {
                            // This stores the display-to-Create-signal link in the manager. Its
                            // presence is what the following-link checks below test through
                            // linkedSignal.
                            manager.link(pos, signal);
                            player.displayClientMessage(Component.literal(
                                    (!(level.getBlockState(pos).getBlock() instanceof SingleColourLightSignalBlock)
                                            && !(level.getBlockState(pos).getBlock() instanceof DoubleColourLightSignalBlock)
                                            && !(level.getBlockState(pos).getBlock() instanceof GroundShuntSignalBlock)
                                            ? "Aspect display linked to selected Create signal at "
                                            : "NSW signal linked to selected Create signal at ")
                                            + coords(signal)), true);
                        } else {
                            player.displayClientMessage(Component.literal("Selected Create signal is missing or unloaded"), true);
                        }
                    } else if (TYPE_ASPECT_DISPLAY.equals(type)) {
                        // Both linked signals are looked up in advance, but only non-distant
                        // sources need them. The order is: missing source, self-link, distant
                        // source (no Create-link requirement on either side), then both ends must
                        // be linked. Example: select distant D and click NSW signal N to link;
                        // clicking N again removes the link and resets D.
                        BlockPos sourceDisplay = followingSource(tool, level);
                        BlockPos sourceSignal = sourceDisplay == null ? null : manager.linkedSignal(sourceDisplay);
                        BlockPos targetSignal = manager.linkedSignal(pos);
                        if (sourceDisplay == null || !isAspectDisplay(level, sourceDisplay)) {
                            player.displayClientMessage(Component.literal("Selected source signal is missing or unloaded"), true);
                        } else if (sourceDisplay.equals(pos)) {
                            player.displayClientMessage(Component.literal("A signal cannot follow itself"), true);
                        } else if (isDistantSignal(level, sourceDisplay)) {
                            boolean linked = manager.toggleFollowingDisplay(sourceDisplay, pos);
                            if (!linked) {
                                // A distant with no following signal goes back to the unlinked aspect
                                BlockState sourceState = level.getBlockState(sourceDisplay);
                                if (sourceState.getBlock() instanceof SingleColourLightSignalBlock) {
                                    // UPDATE_ALL both notifies neighbours and sends the change to
                                    // clients, so the unlinked aspect shows at once. Only
                                    // single-colour distants are reset here.
                                    level.setBlock(sourceDisplay,
                                            sourceState.setValue(SingleColourLightSignalBlock.ASPECT,
                                                    SingleColourDisplayedAspect.UNLINKED),
                                            Block.UPDATE_ALL);
                                }
                            }
                            player.displayClientMessage(Component.literal(
                                    (linked
                                            ? "Following NSW signal linked to distant: "
                                            : "Following NSW signal link removed from distant: ")
                                            + coords(pos)), true);
                        } else if (sourceSignal == null) {
                            player.displayClientMessage(Component.literal("Selected source NSW signal is not linked to a Create signal"), true);
                        } else if (targetSignal == null) {
                            player.displayClientMessage(Component.literal("This NSW signal is not linked to a Create signal"), true);
                        } else {
                            boolean linked = manager.toggleFollowingDisplay(sourceDisplay, pos);
                            player.displayClientMessage(Component.literal(
                                    (linked ? "Following NSW signal linked: " : "Following NSW signal link removed: ")
                                            + coords(pos)), true);
                        }
                    } else {
                        // Reached when nothing is selected or a route interface is selected
                        // without the shunt-theatre case above applying.
                        player.displayClientMessage(Component.literal("Sneak-right-click a Create signal to link this head, or an NSW signal to create following links"), true);
                    }
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Sneak-clicking selects the route interface. A plain click with a Create signal selected
        // stores that signal on the route interface's block entity.
        if (level.getBlockEntity(pos) instanceof RouteInterfaceBlockEntity routeInterface) {
            if (!level.isClientSide) {
                if (player.isShiftKeyDown()) {
                    selectRouteInterface(tool, level, pos);
                    player.displayClientMessage(Component.literal("Selected Route Interface: " + coords(pos)), true);
                } else if (TYPE_CREATE_SIGNAL.equals(selectedType(tool))) {
                    BlockPos signal = selectedSignal(tool, level);
                    if (signal != null && level.getBlockEntity(signal) instanceof SignalBlockEntity) {
                        routeInterface.setLinkedSignal(signal);
                        player.displayClientMessage(Component.literal("Route Interface linked to selected Create signal at " + coords(signal)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected Create signal is missing or unloaded"), true);
                    }
                } else {
                    player.displayClientMessage(Component.literal("Sneak-right-click a Create signal first, then right-click this Route Interface to link it"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Only reached when the block did not pass isAspectDisplay. Sneak-clicking stores it under
        // the FOLLOW_ keys like an aspect display, so it can later be chosen as a source, for
        // example for a large theatre box.
        if (level.getBlockEntity(pos) instanceof ShuntTheatreBlockEntity shuntTheatre) {
            if (!level.isClientSide) {
                if (player.isShiftKeyDown()) {
                    selectAspectDisplay(tool, level, pos);
                    player.displayClientMessage(Component.literal("Selected NSW theatre shunt signal: " + coords(pos)), true);
                } else if (TYPE_ROUTE_INTERFACE.equals(selectedType(tool))) {
                    BlockPos ri = selectedRouteInterface(tool, level);
                    if (ri != null && level.getBlockEntity(ri) instanceof RouteInterfaceBlockEntity) {
                        shuntTheatre.setLinkedRouteInterface(ri);
                        player.displayClientMessage(Component.literal("Shunt theatre linked to selected Route Interface at " + coords(ri)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected Route Interface is missing or unloaded"), true);
                    }
                } else if (TYPE_CREATE_SIGNAL.equals(selectedType(tool))) {
                    BlockPos signal = selectedSignal(tool, level);
                    if (signal != null && level.getBlockEntity(signal) instanceof SignalBlockEntity) {
                        // This stores the link in SignalAspectLinkManager, the same way the
                        // aspect-display branch does, rather than on the shunt theatre's block
                        // entity.
                        SignalAspectLinkManager.get((ServerLevel) level).link(pos, signal);
                        player.displayClientMessage(Component.literal("NSW theatre shunt linked to selected Create signal at " + coords(signal)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected Create signal is missing or unloaded"), true);
                    }
                } else {
                    player.displayClientMessage(Component.literal("Select a Create signal or Route Interface first"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Small theatre boxes are link targets only and accept just a route interface selection.
        if (level.getBlockEntity(pos) instanceof SmallTheatreBoxBlockEntity smallTheatreBox) {
            if (!level.isClientSide) {
                if (player.isShiftKeyDown()) {
                    player.displayClientMessage(Component.literal("Theatre boxes are link destinations; sneak-right-click a Route Interface instead"), true);
                } else if (TYPE_ROUTE_INTERFACE.equals(selectedType(tool))) {
                    BlockPos ri = selectedRouteInterface(tool, level);
                    if (ri != null && level.getBlockEntity(ri) instanceof RouteInterfaceBlockEntity) {
                        smallTheatreBox.setLinkedRouteInterface(ri);
                        player.displayClientMessage(Component.literal("Small Theatre Box linked to selected Route Interface at " + coords(ri)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected Route Interface is missing or unloaded"), true);
                    }
                } else {
                    player.displayClientMessage(Component.literal("Sneak-right-click a Route Interface first, then right-click this theatre box"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Large theatre boxes accept a route interface, or a directly linked mainline signal
        // chosen by sneak-clicking it (selection type TYPE_ASPECT_DISPLAY).
        if (level.getBlockEntity(pos) instanceof LargeTheatreBoxBlockEntity theatreBox) {
            if (!level.isClientSide) {
                if (player.isShiftKeyDown()) {
                    player.displayClientMessage(Component.literal("Theatre boxes are link destinations; sneak-right-click a Route Interface instead"), true);
                } else if (TYPE_ROUTE_INTERFACE.equals(selectedType(tool))) {
                    BlockPos ri = selectedRouteInterface(tool, level);
                    if (ri != null && level.getBlockEntity(ri) instanceof RouteInterfaceBlockEntity) {
                        theatreBox.setLinkedRouteInterface(ri);
                        player.displayClientMessage(Component.literal("Large Theatre Box linked to selected Route Interface at " + coords(ri)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected Route Interface is missing or unloaded"), true);
                    }
                } else if (TYPE_ASPECT_DISPLAY.equals(selectedType(tool))) {
                    BlockPos signal = followingSource(tool, level);
                    // isMainlineCsaSignal accepts only single-colour and double-colour blocks.
                    // Other aspect displays selected the same way, such as ground shunts, addon
                    // lamps, repeaters or nixie tubes, are refused here.
                    if (signal != null && isMainlineCsaSignal(level, signal)) {
                        theatreBox.setLinkedSignal(signal);
                        player.displayClientMessage(Component.literal("Large Theatre Box linked directly to CSA signal at " + coords(signal)), true);
                    } else {
                        player.displayClientMessage(Component.literal("Selected CSA mainline signal is missing or unloaded"), true);
                    }
                } else {
                    player.displayClientMessage(Component.literal("Sneak-right-click a Route Interface or CSA mainline signal first, then right-click this theatre box"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Any other block is left to its own handling.
        return InteractionResult.PASS;
    }

    // Keeps the chunk of the last sneak-clicked block force-loaded, releasing the previous one
    private static void moveForcedChunk(ItemStack tool, ServerLevel newLevel, BlockPos pos) {
        CompoundTag tag = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The arithmetic shift floors the coordinate divided by 16, so it also works for negative
        // values: x = 35 gives chunk 2, and x = -1 gives chunk -1, not 0.
        int newChunkX = pos.getX() >> 4;
        int newChunkZ = pos.getZ() >> 4;
        String newDim = newLevel.dimension().location().toString();

        // If the same chunk in the same dimension is already forced, nothing changes. Repeated
        // sneak-clicks within one chunk therefore neither re-force it nor release it.
        boolean same = tag.getBoolean(FORCE_CHUNK_ACTIVE)
                && tag.getInt(FORCE_CHUNK_X) == newChunkX
                && tag.getInt(FORCE_CHUNK_Z) == newChunkZ
                && newDim.equals(tag.getString(FORCE_CHUNK_DIM));
        if (same) {
            return;
        }

        // The old chunk is released first and may be in another dimension, since
        // releaseForcedChunk looks up the level by its stored id. The new chunk is forced only
        // after that, so the tool keeps at most one forced chunk.
        releaseForcedChunk(tool, newLevel);
        newLevel.setChunkForced(newChunkX, newChunkZ, true);
        // The record is written after forcing, so the next move or reset can find this chunk and
        // unforce it.
        CustomData.update(DataComponents.CUSTOM_DATA, tool, data -> {
            data.putBoolean(FORCE_CHUNK_ACTIVE, true);
            data.putInt(FORCE_CHUNK_X, newChunkX);
            data.putInt(FORCE_CHUNK_Z, newChunkZ);
            data.putString(FORCE_CHUNK_DIM, newDim);
        });
    }

    private static void releaseForcedChunk(ItemStack tool, ServerLevel currentLevel) {
        // Without an active record there is nothing to unforce, and the tag is left unchanged.
        CompoundTag tag = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.getBoolean(FORCE_CHUNK_ACTIVE)) {
            return;
        }

        String dimString = tag.getString(FORCE_CHUNK_DIM);
        // If the stored id does not parse, or the server has no level for it, no chunk is
        // unforced, but the record is still cleared below.
        ResourceLocation dimId = ResourceLocation.tryParse(dimString);
        if (dimId != null) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
            ServerLevel oldLevel = currentLevel.getServer().getLevel(key);
            if (oldLevel != null) {
                oldLevel.setChunkForced(tag.getInt(FORCE_CHUNK_X), tag.getInt(FORCE_CHUNK_Z), false);
            }
        }

        // The record is cleared in every case that reaches here, so the tool stops tracking that
        // chunk.
        CustomData.update(DataComponents.CUSTOM_DATA, tool, SignalLinkingToolItem::clearForcedChunkData);
    }

    private static void clearForcedChunkData(CompoundTag tag) {
        // Removes only the forced-chunk keys. Selection keys are handled by clearSelection.
        tag.remove(FORCE_CHUNK_ACTIVE);
        tag.remove(FORCE_CHUNK_X);
        tag.remove(FORCE_CHUNK_Z);
        tag.remove(FORCE_CHUNK_DIM);
    }

    /**
     * Removes the keys of all three selection kinds, whichever kind was active. FOLLOW_MODE is set
     * to false rather than removed.
     */
    private static void clearSelection(CompoundTag tag) {
        tag.remove(SELECTED_TYPE);
        tag.remove(X);
        tag.remove(Y);
        tag.remove(Z);
        tag.remove(DIM);
        tag.remove(RI_X);
        tag.remove(RI_Y);
        tag.remove(RI_Z);
        tag.remove(RI_DIM);
        tag.remove(FOLLOW_X);
        tag.remove(FOLLOW_Y);
        tag.remove(FOLLOW_Z);
        tag.remove(FOLLOW_DIM);
        tag.putBoolean(FOLLOW_MODE, false);
    }

    private static void selectCreateSignal(ItemStack tool, Level level, BlockPos pos) {
        // The dimension is stored as its id string so that selectedPos can refuse the position
        // when the tool is used in another dimension.
        CustomData.update(DataComponents.CUSTOM_DATA, tool, tag -> {
            clearSelection(tag);
            tag.putString(SELECTED_TYPE, TYPE_CREATE_SIGNAL);
            tag.putInt(X, pos.getX());
            tag.putInt(Y, pos.getY());
            tag.putInt(Z, pos.getZ());
            tag.putString(DIM, level.dimension().location().toString());
        });
    }

    private static void selectRouteInterface(ItemStack tool, Level level, BlockPos pos) {
        // The position goes under the RI_ keys, so any Create signal selection cleared just before
        // does not survive alongside it.
        CustomData.update(DataComponents.CUSTOM_DATA, tool, tag -> {
            clearSelection(tag);
            tag.putString(SELECTED_TYPE, TYPE_ROUTE_INTERFACE);
            tag.putInt(RI_X, pos.getX());
            tag.putInt(RI_Y, pos.getY());
            tag.putInt(RI_Z, pos.getZ());
            tag.putString(RI_DIM, level.dimension().location().toString());
        });
    }

    private static void selectAspectDisplay(ItemStack tool, Level level, BlockPos pos) {
        // Used both for aspect displays and for shunt theatres. Their position goes under the
        // FOLLOW_ keys, which followingSource reads.
        CustomData.update(DataComponents.CUSTOM_DATA, tool, tag -> {
            clearSelection(tag);
            tag.putString(SELECTED_TYPE, TYPE_ASPECT_DISPLAY);
            tag.putBoolean(FOLLOW_MODE, true);
            tag.putInt(FOLLOW_X, pos.getX());
            tag.putInt(FOLLOW_Y, pos.getY());
            tag.putInt(FOLLOW_Z, pos.getZ());
            tag.putString(FOLLOW_DIM, level.dimension().location().toString());
        });
    }

    private static String selectedType(ItemStack tool) {
        // When the key is missing, the value read matches none of the three type constants, so
        // every caller falls through to its "select first" message.
        CompoundTag tag = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getString(SELECTED_TYPE);
    }

    private static boolean isAspectDisplay(Level level, BlockPos pos) {
        // In an unloaded chunk this returns false without reading the block state.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        if (level.getBlockState(pos).getBlock() instanceof SingleColourLightSignalBlock) {
            return true;
        }
        if (level.getBlockState(pos).getBlock() instanceof DoubleColourLightSignalBlock) {
            return true;
        }
        if (level.getBlockState(pos).getBlock() instanceof GroundShuntSignalBlock) {
            return true;
        }
        if (level.getBlockState(pos).getBlock() instanceof MainlineAddonLampBlock) {
            return true;
        }
        if (level.getBlockState(pos).getBlock() instanceof RepeaterSignalBlock) {
            return true;
        }
        // Besides the five block classes above, any block whose registry id starts with "create:"
        // and ends with "nixie_tube" counts as a display. For example, "create:nixie_tube"
        // matches.
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        return id.startsWith("create:") && id.endsWith("nixie_tube");
    }

    private static boolean isMainlineCsaSignal(Level level, BlockPos pos) {
        // Only single-colour and double-colour light signals count as mainline signals, and a null
        // position or unloaded chunk returns false.
        if (pos == null || !level.hasChunkAt(pos)) {
            return false;
        }
        return level.getBlockState(pos).getBlock() instanceof SingleColourLightSignalBlock
                || level.getBlockState(pos).getBlock() instanceof DoubleColourLightSignalBlock;
    }

    private static boolean isDistantSignal(Level level, BlockPos pos) {
        // A distant is a single-colour light signal whose physical type is DISTANT. Double-colour
        // and other blocks never count, and a null position or unloaded chunk returns false.
        if (pos == null || !level.hasChunkAt(pos)) {
            return false;
        }
        return level.getBlockState(pos).getBlock() instanceof SingleColourLightSignalBlock signal
                && signal.physicalType() == SingleColourLightSignalBlock.PhysicalType.DISTANT;
    }

    private static BlockPos followingSource(ItemStack tool, Level level) {
        // followingSource, selectedSignal and selectedRouteInterface each read their own key set
        // through selectedPos.
        return selectedPos(tool, level, FOLLOW_X, FOLLOW_Y, FOLLOW_Z, FOLLOW_DIM);
    }

    private static BlockPos selectedSignal(ItemStack tool, Level level) {
        return selectedPos(tool, level, X, Y, Z, DIM);
    }

    private static BlockPos selectedRouteInterface(ItemStack tool, Level level) {
        return selectedPos(tool, level, RI_X, RI_Y, RI_Z, RI_DIM);
    }

    /**
     * Returns null if any coordinate key is missing, or if a dimension is stored that differs from
     * this level's. A tag with coordinates but no dimension key is accepted. The position itself
     * is not checked, so callers test the block or block entity there.
     */
    private static BlockPos selectedPos(ItemStack tool, Level level, String x, String y, String z, String dimension) {
        CompoundTag tag = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(x) || !tag.contains(y) || !tag.contains(z)) {
            return null;
        }
        if (tag.contains(dimension) && !tag.getString(dimension).equals(level.dimension().location().toString())) {
            return null;
        }
        return new BlockPos(tag.getInt(x), tag.getInt(y), tag.getInt(z));
    }

    private static String coords(BlockPos pos) {
        // Formats a position for chat, for example 10, 64, -5.
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
