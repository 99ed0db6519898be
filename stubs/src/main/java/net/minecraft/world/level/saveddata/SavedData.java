// Stand-in for Minecraft's SavedData: data kept per level, saved to NBT and loaded back by its factory.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    /** Marks the data for saving; the stand-in keeps the world in memory, so nothing is written. */
    public void setDirty() {
    }

    /** How to make the data new and how to load it from its saved tag. The third part is unused here. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               Object type) {
    }
}
