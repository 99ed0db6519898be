/*
 * Injects at the end of Create's Navigation.tick, so the mod's speed restriction logic can lower
 * the target speed after navigation has set it for that tick.
 */
package com.brarezo.createsignalextensions.mixin;

import com.brarezo.createsignalextensions.content.speed.SpeedRestrictionManager;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caps the target speed Create's navigation has just set, from the last tick's speed restrictions.
 */
@Mixin(value = Navigation.class, remap = false)
public class NavigationMixin {
    @Shadow
    public Train train;

    /**
     * TAIL runs after the body of tick, so the cap applied here overrides what tick set. remap is
     * false because Navigation is Create's class, whose names need no mapping.
     */
    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void csa$capTargetSpeed(Level level, CallbackInfo ci) {
        SpeedRestrictionManager.applyNavigationTargetCap(train);
    }
}
