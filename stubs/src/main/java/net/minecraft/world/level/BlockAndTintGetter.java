// Stand-in for Minecraft's BlockAndTintGetter: the level view a block model is drawn from.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
