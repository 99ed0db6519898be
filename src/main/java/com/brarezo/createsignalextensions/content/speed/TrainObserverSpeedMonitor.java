/*
 * Records, each server tick, the latest train seen by every track observer and reports it to a
 * player who right-clicks an observer with an empty main hand. The tick handler walks Create's
 * train registry and, for each train occupying observers, stores an Observation keyed by observer
 * id with the train's name, speed in km/h, stored category and whether a player is driving it. Old
 * observations are pruned after a time limit, and the click handler shows one only if it is at
 * most thirty seconds old. The map and tick counter are static and not saved.
 */
package com.brarezo.createsignalextensions.content.speed;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.observer.TrackObserver;
import com.simibubi.create.content.trains.observer.TrackObserverBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TrainObserverSpeedMonitor {
  /**
   * Latest observation per observer id; a later train in the same tick overwrites an earlier one
   * for the same observer.
   */
  private static final Map<UUID, Observation> LAST = new HashMap<>();
  /**
   * Server ticks counted since the class loaded; every age check subtracts a record's tick from
   * this.
   */
  private static long tick;

  private TrainObserverSpeedMonitor() {
  }

  public static void onServerTick(ServerTickEvent.Post event) {
    tick++;
    for (Train train : Create.RAILWAYS.trains.values()) {
      if (train == null || train.occupiedObservers == null || train.occupiedObservers.isEmpty()) {
        continue;
      }
      ServerLevel level = findTrainLevel(train);
      // The level comes from loaded carriage entities; a train with none is recorded as DEFAULT.
      TrainSpeedCategory stored = level == null ? TrainSpeedCategory.DEFAULT
          : TrainCategoryManager.getStoredCategory(level, train);
      boolean manual = TrainCategoryManager.isPlayerControlled(train);
      // blocks per tick -> km/h (20 ticks per second, 3.6 km/h per m/s)
      double speedKmh = Math.abs(train.speed) * 72.0D;
      String trainName = train.name == null ? "Unnamed train" : train.name.getString();
      for (UUID observerId : train.occupiedObservers) {
        LAST.put(observerId,
            new Observation(observerId, train.id, trainName, speedKmh, stored, manual, tick));
      }
    }
    // 200 × 60 = 12000 ticks, ten minutes at 20 ticks per second, after which a record is dropped.
    LAST.values().removeIf(observation -> tick - observation.tick > 200L * 60L);
  }

  public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    if (event.getLevel().isClientSide()
        || !(event.getLevel().getBlockEntity(event.getPos()) instanceof TrackObserverBlockEntity blockEntity)) {
      return;
    }
    // Only an empty main hand shows the readout, so using an item on the observer is left alone.
    if (!event.getEntity().getMainHandItem().isEmpty()) {
      return;
    }

    TrackObserver observer = blockEntity.getObserver();
    UUID observerId = observer == null ? null : observer.getId();
    Observation latest = observerId == null ? null : LAST.get(observerId);
    // 30 × 20 = 600 ticks, thirty seconds; older records still in the map are reported as not
    // seen.
    if (latest == null || tick - latest.tick > 30L * 20L) {
      event.getEntity().displayClientMessage(Component.literal(
          "CSA: This observer has not detected a train recently"), true);
      return;
    }

    String category = latest.category.displayName();
    // A driven train's effective category is DEFAULT whatever is stored, so the message says so.
    if (latest.manual) {
      category += " (Manual: Default applies)";
    }
    // %.0f rounds the speed to whole km/h, and passing true shows the text on the action bar
    // instead of in chat.
    event.getEntity().displayClientMessage(Component.literal(
        String.format("CSA Observer: %s - %.0f km/h - Category: %s",
            latest.trainName, latest.speedKmh, category)), true);
  }

  /**
   * Returns the level of the first carriage whose loaded entity is in a server level, or null when
   * none is loaded.
   */
  private static ServerLevel findTrainLevel(Train train) {
    if (train == null || train.carriages == null) {
      return null;
    }
    for (Carriage carriage : train.carriages) {
      CarriageContraptionEntity entity = carriage.anyAvailableEntity();
      if (entity != null && entity.level() instanceof ServerLevel serverLevel) {
        return serverLevel;
      }
    }
    return null;
  }

  private record Observation(
      UUID observerId,
      UUID trainId,
      String trainName,
      double speedKmh,
      TrainSpeedCategory category,
      boolean manual,
      long tick
  ) {}
}
