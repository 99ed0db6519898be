/*
 * Keeps one speed category per train id in a single saved-data object held by the overworld's data
 * storage, so every dimension shares the same map. Writes and reads ignore client levels and
 * trains without an id, and reads fall back to DEFAULT. The effective category is DEFAULT while
 * any loaded carriage has a controlling player, and otherwise the stored one. On disk the map
 * becomes a list of train UUID and category ordinal pairs, read back through fromOrdinal.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class TrainCategoryManager extends SavedData {
  private static final String DATA_NAME = "create_signalling_additions_train_categories";
  /**
   * Builds an empty manager when no saved file exists and uses load when one does; no data fixer
   * type is given.
   */
  private static final Factory<TrainCategoryManager> FACTORY =
      new Factory<>(TrainCategoryManager::new, TrainCategoryManager::load, null);

  private final Map<UUID, TrainSpeedCategory> stored = new HashMap<>();

  /**
   * Always resolves through the overworld, whatever level is passed in, and creates the data on
   * first access.
   */
  public static TrainCategoryManager get(ServerLevel level) {
    return level
        .getServer()
        .overworld()
        .getDataStorage()
        .computeIfAbsent(FACTORY, DATA_NAME);
  }

  public static void setStoredCategory(Level level, Train train, TrainSpeedCategory category) {
    if (!(level instanceof ServerLevel serverLevel) || train == null || train.id == null) {
      return;
    }
    TrainCategoryManager data = get(serverLevel);
    // A null category is stored as DEFAULT, so save never meets a null value when it calls
    // ordinal.
    data.stored.put(train.id, category == null ? TrainSpeedCategory.DEFAULT : category);
    // Without this the change is not written to disk unless something else marks the data dirty.
    data.setDirty();
  }

  public static TrainSpeedCategory getStoredCategory(Level level, Train train) {
    if (!(level instanceof ServerLevel serverLevel) || train == null || train.id == null) {
      return TrainSpeedCategory.DEFAULT;
    }
    return get(serverLevel).stored.getOrDefault(train.id, TrainSpeedCategory.DEFAULT);
  }

  public static TrainSpeedCategory getEffectiveCategory(Level level, Train train) {
    // Player control overrides any stored category, so a driven train always behaves as DEFAULT.
    if (isPlayerControlled(train)) {
      return TrainSpeedCategory.DEFAULT;
    }
    return getStoredCategory(level, train);
  }

  public static boolean isPlayerControlled(Train train) {
    if (train == null || train.carriages == null) {
      return false;
    }
    // Returns true at the first carriage whose loaded entity has a controlling player; carriages
    // with no available entity are skipped, so a train with no loaded entities counts as not
    // player controlled.
    for (Carriage carriage : train.carriages) {
      CarriageContraptionEntity entity = carriage.anyAvailableEntity();
      if (entity != null && entity.getControllingPlayer().isPresent()) {
        return true;
      }
    }
    return false;
  }

  private static TrainCategoryManager load(CompoundTag tag, HolderLookup.Provider registries) {
    TrainCategoryManager data = new TrainCategoryManager();
    ListTag list = tag.getList("Categories", Tag.TAG_COMPOUND);
    for (int i = 0; i < list.size(); i++) {
      CompoundTag entry = list.getCompound(i);
      // Entries without a Train UUID are skipped, and an out-of-range Category integer becomes
      // DEFAULT through fromOrdinal.
      if (entry.hasUUID("Train")) {
        data.stored.put(entry.getUUID("Train"), TrainSpeedCategory.fromOrdinal(entry.getInt("Category")));
      }
    }
    return data;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    for (Map.Entry<UUID, TrainSpeedCategory> entry : stored.entrySet()) {
      CompoundTag tagEntry = new CompoundTag();
      tagEntry.putUUID("Train", entry.getKey());
      // Saving the ordinal means reordering the enum constants changes what existing saved values
      // mean.
      tagEntry.putInt("Category", entry.getValue().ordinal());
      list.add(tagEntry);
    }
    tag.put("Categories", list);
    return tag;
  }
}
