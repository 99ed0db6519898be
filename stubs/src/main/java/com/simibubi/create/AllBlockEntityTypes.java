// Stand-in for Create's AllBlockEntityTypes: the block entities of the blocks in AllBlocks.
package com.simibubi.create;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;
import com.simibubi.create.content.trains.observer.TrackObserverBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registers five block entity types, each bound only to its own block from AllBlocks, under
 * create-namespaced ids when the class initializes, which calling the empty register() triggers.
 */
public final class AllBlockEntityTypes {
    public static final BlockEntityType<TrackBlockEntity> TRACK = register("track", TrackBlockEntity::new, AllBlocks.TRACK);
    public static final BlockEntityType<SignalBlockEntity> TRACK_SIGNAL = register("track_signal", SignalBlockEntity::new, AllBlocks.TRACK_SIGNAL);
    public static final BlockEntityType<NixieTubeBlockEntity> NIXIE_TUBE = register("nixie_tube", NixieTubeBlockEntity::new, AllBlocks.NIXIE_TUBE);
    public static final BlockEntityType<TrackObserverBlockEntity> TRACK_OBSERVER = register("track_observer", TrackObserverBlockEntity::new, AllBlocks.TRACK_OBSERVER);
    public static final BlockEntityType<DisplayLinkBlockEntity> DISPLAY_LINK = register("display_link", DisplayLinkBlockEntity::new, AllBlocks.DISPLAY_LINK);

    private AllBlockEntityTypes() {}

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType.Factory<T> factory, Block block) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath(Create.ID, name),
            new BlockEntityType<>(factory, Set.of(block)));
    }

    static void register() {
    }
}
