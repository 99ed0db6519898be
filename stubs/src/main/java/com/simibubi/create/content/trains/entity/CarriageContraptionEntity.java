// Stand-in for Create's CarriageContraptionEntity: a carriage in the world, and the player driving
// it from its controls, if any.
package com.simibubi.create.content.trains.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class CarriageContraptionEntity extends Entity {
    private UUID controllingPlayer;

    public CarriageContraptionEntity(Level level) {
        super(level, UUID.randomUUID());
    }

    public Optional<UUID> getControllingPlayer() {
        return Optional.ofNullable(controllingPlayer);
    }

    public void setControllingPlayer(UUID player) {
        controllingPlayer = player;
    }
}
