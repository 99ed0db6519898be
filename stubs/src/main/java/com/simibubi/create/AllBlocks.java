// Stand-in for Create's AllBlocks: the Create blocks a railway world here is built from, registered
// under Create's ids.
package com.simibubi.create;

import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    public static final TrackBlock TRACK = register("track", new TrackBlock(props()));
    public static final SignalBlock TRACK_SIGNAL = register("track_signal", new SignalBlock(props()));
    public static final Block NIXIE_TUBE = register("nixie_tube", new EntityBlock<>(props(), () -> AllBlockEntityTypes.NIXIE_TUBE));
    public static final Block TRACK_OBSERVER = register("track_observer", new EntityBlock<>(props(), () -> AllBlockEntityTypes.TRACK_OBSERVER));
    public static final Block DISPLAY_LINK = register("display_link", new EntityBlock<>(props(), () -> AllBlockEntityTypes.DISPLAY_LINK));

    private AllBlocks() {}

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of().strength(1.5f, 6.0f);
    }

    private static <B extends Block> B register(String name, B block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath(Create.ID, name), block);
    }

    /** Loads this class and AllBlockEntityTypes, registering both. */
    public static void register() {
        AllBlockEntityTypes.register();
    }

    /** A Create block whose only part here is its block entity. */
    public static class EntityBlock<T extends SmartBlockEntity> extends Block implements IBE<T> {
        private final Supplier<BlockEntityType<T>> type;

        EntityBlock(Properties properties, Supplier<BlockEntityType<T>> type) {
            super(properties);
            this.type = type;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<T> getBlockEntityClass() {
            // Every block here gives the base SmartBlockEntity class, whatever T is, whereas
            // Create's own blocks each return the class of their own block entity.
            return (Class<T>) SmartBlockEntity.class;
        }

        @Override
        public BlockEntityType<? extends T> getBlockEntityType() {
            return type.get();
        }
    }
}
