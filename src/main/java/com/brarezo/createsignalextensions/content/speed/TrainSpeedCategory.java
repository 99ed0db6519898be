/*
 * Lists the speed categories a train can carry, each with a display label, and maps saved ordinals
 * back to constants.
 */
package com.brarezo.createsignalextensions.content.speed;

import net.minecraft.network.chat.Component;

public enum TrainSpeedCategory {
  DEFAULT("Default"),
  MULTIPLE_UNIT("Multiple Unit"),
  HIGH_SPEED("High Speed");

  private final String displayName;

  TrainSpeedCategory(String displayName) {
    this.displayName = displayName;
  }

  public String displayName() {
    return displayName;
  }

  public Component component() {
    return Component.literal(displayName);
  }

  /**
   * Any value outside 0 to 2, such as -1 or 3, yields DEFAULT instead of throwing, so unknown
   * saved numbers fall back to the default.
   */
  public static TrainSpeedCategory fromOrdinal(int value) {
    TrainSpeedCategory[] values = values();
    return value >= 0 && value < values.length ? values[value] : DEFAULT;
  }
}
