// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name. Saving writes each
// dirty entry's tag; the next lookup of a saved name loads it back through its factory.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag == null ? factory.constructor().get() : factory.deserializer().apply(tag.copy(), HolderLookup.Provider.EMPTY);
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry, as the host does when the world saves. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                saved.put(name, data.save(new CompoundTag(), HolderLookup.Provider.EMPTY));
                data.setDirty(false);
            }
        });
    }

    /** Drops what is loaded, as a restart does; the next lookup reads the saved tags. */
    public void unload() {
        cache.clear();
    }
}
