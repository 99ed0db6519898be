package com.brarezo.createsignalextensions.mixin;

import com.brarezo.createsignalextensions.client.SignalPlateDirectEditor;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands keys and typed characters to the signal plate editor while it is editing. What it consumes
 * never reaches the screen or the key mappings.
 */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void csa$keyPress(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        if (SignalPlateDirectEditor.keyPressed(key, action, modifiers))
            ci.cancel();
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void csa$charTyped(long window, int codePoint, int modifiers, CallbackInfo ci) {
        if (SignalPlateDirectEditor.charTyped(codePoint, modifiers))
            ci.cancel();
    }
}
