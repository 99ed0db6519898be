// Stand-in for Registrate's BlockEntityBuilder: a block entity type and the blocks that may hold it.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityBuilder<T extends BlockEntity> {
    private final AbstractRegistrate<?> owner;
    private final String name;
    private final BlockEntityType.Factory<T> factory;
    private final List<Supplier<? extends Block>> validBlocks = new ArrayList<>();

    public BlockEntityBuilder(AbstractRegistrate<?> owner, String name, BlockEntityType.Factory<T> factory) {
        this.owner = owner;
        this.name = name;
        this.factory = factory;
    }

    public BlockEntityBuilder<T> validBlock(Supplier<? extends Block> block) {
        validBlocks.add(block);
        return this;
    }

    public BlockEntityEntry<T> register() {
        BlockEntityEntry<T> entry = new BlockEntityEntry<>(owner.id(name));
        return owner.declare(Registries.BLOCK_ENTITY_TYPE, entry, () -> {
            Set<Block> blocks = new HashSet<>();
            validBlocks.forEach(b -> blocks.add(b.get()));
            return new BlockEntityType<>(factory, blocks);
        });
    }
}
