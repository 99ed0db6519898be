// Stand-in for Create's DisplaySource: text a display link reads from the block it points at, and
// the Registrate transform that attaches a source to a block.
package com.simibubi.create.api.behaviour.display;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.util.entry.RegistryEntry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.Block;

public abstract class DisplaySource {
    public static final List<MutableComponent> EMPTY = List.of();
    private static final Map<Block, List<RegistryEntry<DisplaySource, ? extends DisplaySource>>> BY_BLOCK = new IdentityHashMap<>();

    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    public int getPassiveRefreshTicks() {
        return 100;
    }

    public static <B extends Block> UnaryOperator<BlockBuilder<B>> displaySource(RegistryEntry<DisplaySource, ? extends DisplaySource> source) {
        return builder -> builder.onRegister(block -> BY_BLOCK.computeIfAbsent(block, b -> new ArrayList<>()).add(source));
    }

    /** The sources attached to the block, once they are registered. */
    public static List<DisplaySource> attachedTo(Block block) {
        return BY_BLOCK.getOrDefault(block, List.of()).stream().map(e -> (DisplaySource) e.get()).toList();
    }
}
