/*
 * Tracks shunting state per train in overworld saved data that all dimensions share. Starting is a
 * two-step handshake: requestStartShunt puts the train in a pending set, and activateIfPending
 * later moves it into the active set, while endShunt clears both. Separately, a manual-shunt map
 * links a train to the player who toggled it, and validateManualShunts removes entries whose train
 * is gone or whose player no longer controls a carriage. Only the pending and active sets are
 * written by save and read by load.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class TrainMovementModeManager extends SavedData {
  private static final String DATA_NAME = "create_signalling_additions_train_movement_modes";
  private static final Factory<TrainMovementModeManager> FACTORY =
      new Factory<>(TrainMovementModeManager::new, TrainMovementModeManager::load, null);

  /**
   * Trains whose shunting mode has been activated.
   */
  private final Set<UUID> shunting = new HashSet<>();
  /**
   * Trains whose shunt was requested but not yet activated; a train id is meant to sit in at most
   * one of these two sets.
   */
  private final Set<UUID> pendingShunt = new HashSet<>();
  /**
   * Maps a train id to the id of the player who switched on manual shunting for it.
   */
  private final Map<UUID, UUID> manualShunting = new HashMap<>();

  public static TrainMovementModeManager get(ServerLevel level) {
    return level
        .getServer()
        .overworld()
        .getDataStorage()
        .computeIfAbsent(FACTORY, DATA_NAME);
  }

  public static void requestStartShunt(Level level, Train train) {
    if (!(level instanceof ServerLevel serverLevel) || train == null || train.id == null) {
      return;
    }
    TrainMovementModeManager data = get(serverLevel);
    // A train already shunting is not queued again, so a repeated request leaves the sets
    // unchanged, although the data is still marked dirty.
    if (!data.shunting.contains(train.id)) {
      data.pendingShunt.add(train.id);
    }
    data.setDirty();
  }

  public static void endShunt(Level level, Train train) {
    if (!(level instanceof ServerLevel serverLevel) || train == null || train.id == null) {
      return;
    }
    TrainMovementModeManager data = get(serverLevel);
    // Clearing both sets also cancels a request that was never activated.
    data.pendingShunt.remove(train.id);
    data.shunting.remove(train.id);
    data.setDirty();
  }

  /**
   * Returns true when the train was pending, moving it to active, or was already active. Example:
   * pending {A}, shunting {} gives pending {}, shunting {A} and true; a second call for A returns
   * true through contains.
   */
  public static boolean activateIfPending(Level level, Train train) {
    if (!(level instanceof ServerLevel serverLevel) || train == null || train.id == null) {
      return false;
    }
    TrainMovementModeManager data = get(serverLevel);
    if (data.pendingShunt.remove(train.id)) {
      data.shunting.add(train.id);
      data.setDirty();
      return true;
    }
    return data.shunting.contains(train.id);
  }

  public static boolean isPending(Level level, Train train) {
    return level instanceof ServerLevel serverLevel
        && train != null
        && train.id != null
        && get(serverLevel).pendingShunt.contains(train.id);
  }

  /**
   * True for either automatic or manual shunting; a train only in the pending set is not yet
   * shunting.
   */
  public static boolean isShunting(Level level, Train train) {
    return level instanceof ServerLevel serverLevel
        && train != null
        && train.id != null
        && (get(serverLevel).shunting.contains(train.id)
            || get(serverLevel).manualShunting.containsKey(train.id));
  }

  public static boolean isManualShunting(Level level, Train train) {
    return level instanceof ServerLevel serverLevel
        && train != null
        && train.id != null
        && get(serverLevel).manualShunting.containsKey(train.id);
  }

  /**
   * Removes the entry and returns false only when the same player already holds it; with no entry
   * or another player's entry, this player takes over and the result is true. Example: entry A to
   * P1, toggle by P2 gives A to P2 and true; toggle again by P2 removes it and returns false.
   */
  public static boolean toggleManualShunt(ServerLevel level, Train train, UUID playerId) {
    if (train == null || train.id == null || playerId == null) {
      return false;
    }
    TrainMovementModeManager data = get(level);
    if (playerId.equals(data.manualShunting.get(train.id))) {
      data.manualShunting.remove(train.id);
      return false;
    }
    data.manualShunting.put(train.id, playerId);
    return true;
  }

  // Drops manual shunts whose player no longer controls any carriage of the train.
  public static void validateManualShunts(ServerLevel level) {
    TrainMovementModeManager data = get(level);
    // Each entry is looked up in Create's global train registry; an entry survives only if some
    // carriage's loaded entity is controlled by the recorded player.
    data.manualShunting.entrySet().removeIf(entry -> {
      Train train = Create.RAILWAYS.trains.get(entry.getKey());
      if (train == null || train.carriages == null) {
        return true;
      }
      for (Carriage carriage : train.carriages) {
        CarriageContraptionEntity entity = carriage.anyAvailableEntity();
        // An empty Optional maps to false, so a carriage without a controlling player does not
        // keep the entry.
        if (entity != null && entity.getControllingPlayer()
            .map(entry.getValue()::equals)
            .orElse(false)) {
          return false;
        }
      }
      return true;
    });
  }

  /**
   * True goes through the request path, so shunting becomes active only after activateIfPending
   * runs.
   */
  public static void setShunting(Level level, Train train, boolean value) {
    if (value) {
      requestStartShunt(level, train);
    } else {
      endShunt(level, train);
    }
  }

  /**
   * The manual-shunt map is not restored here and starts empty after a load.
   */
  private static TrainMovementModeManager load(CompoundTag tag, HolderLookup.Provider registries) {
    TrainMovementModeManager data = new TrainMovementModeManager();
    loadSet(tag, "Shunting", data.shunting);
    loadSet(tag, "PendingShunt", data.pendingShunt);
    return data;
  }

  /**
   * A missing key yields an empty list, so nothing is added; entries without a Train UUID are
   * skipped.
   */
  private static void loadSet(CompoundTag tag, String key, Set<UUID> out) {
    ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
    for (int i = 0; i < list.size(); i++) {
      CompoundTag entry = list.getCompound(i);
      if (entry.hasUUID("Train")) {
        out.add(entry.getUUID("Train"));
      }
    }
  }

  private static ListTag saveSet(Set<UUID> set) {
    ListTag list = new ListTag();
    for (UUID id : set) {
      CompoundTag entry = new CompoundTag();
      entry.putUUID("Train", id);
      list.add(entry);
    }
    return list;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    // These keys must match the ones load reads.
    tag.put("Shunting", saveSet(shunting));
    tag.put("PendingShunt", saveSet(pendingShunt));
    return tag;
  }
}
