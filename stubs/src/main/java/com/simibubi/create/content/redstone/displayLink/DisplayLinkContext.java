// Stand-in for Create's DisplayLinkContext: the level and link a display source reads from.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DisplayLinkContext {
    private final Level level;
    private final DisplayLinkBlockEntity blockEntity;

    public DisplayLinkContext(Level level, DisplayLinkBlockEntity blockEntity) {
        this.level = level;
        this.blockEntity = blockEntity;
    }

    public Level level() {
        return level;
    }

    public BlockEntity getSourceBlockEntity() {
        return level.getBlockEntity(blockEntity.getSourcePosition());
    }
}
