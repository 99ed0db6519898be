// Stand-in for Minecraft's Blocks: air and the vanilla blocks the mod copies properties from.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()) {
        @Override
        public boolean isAir() {
            return true;
        }
    });
    /**
     * Only strength is set, while Minecraft's versions also require the correct tool for drops.
     */
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5f, 6.0f)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().strength(5.0f, 6.0f)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(BlockBehaviour.Properties.of().strength(1.5f, 6.0f)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
