// Stand-in for Create's DisplayLinkBlockEntity: a link that reads a display source attached to its
// source block and keeps the lines it gathered, as the display it writes to would show them.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DisplayLinkBlockEntity extends SmartBlockEntity {
    public int refreshTicks;
    private BlockPos sourcePosition = BlockPos.ZERO;
    private DisplaySource activeSource;
    private final List<String> displayed = new ArrayList<>();

    public DisplayLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Points the link at a source block and picks one of the sources attached to it. */
    public void target(BlockPos source, DisplaySource displaySource) {
        sourcePosition = source.immutable();
        activeSource = displaySource;
    }

    public BlockPos getSourcePosition() {
        return sourcePosition;
    }

    @Override
    public void tick() {
        super.tick();
        if (activeSource != null && ++refreshTicks >= activeSource.getPassiveRefreshTicks()) {
            refreshTicks = 0;
            updateGatheredData();
        }
    }

    public void updateGatheredData() {
        if (level == null || activeSource == null
            || !DisplaySource.attachedTo(level.getBlockState(sourcePosition).getBlock()).contains(activeSource))
            return;
        List<MutableComponent> text = activeSource.provideText(new DisplayLinkContext(level, this), new DisplayTargetStats(4, 32, null));
        displayed.clear();
        for (MutableComponent line : text)
            displayed.add(line.getString());
    }

    /** The lines the link last wrote to its display. */
    public List<String> getDisplayedLines() {
        return displayed;
    }
}
