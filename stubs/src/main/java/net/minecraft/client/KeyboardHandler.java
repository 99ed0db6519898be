// Stand-in for Minecraft's KeyboardHandler: where GLFW's key and character events arrive. A key
// goes to the open screen, or else to the key mappings; a character goes to the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixins;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (Mixins.inject(this, "keyPress", "HEAD", window, key, scancode, action, modifiers))
            return;
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        if (minecraft.screen != null) {
            if (action != GLFW.GLFW_RELEASE)
                minecraft.screen.keyPressed(key, scancode, modifiers);
        } else {
            KeyMapping.set(key, action != GLFW.GLFW_RELEASE);
            if (action == GLFW.GLFW_PRESS)
                KeyMapping.click(key);
        }
        Mixins.inject(this, "keyPress", "RETURN", window, key, scancode, action, modifiers);
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (Mixins.inject(this, "charTyped", "HEAD", window, codePoint, modifiers))
            return;
        if (minecraft.screen != null)
            minecraft.screen.charTyped((char) codePoint, modifiers);
        Mixins.inject(this, "charTyped", "RETURN", window, codePoint, modifiers);
    }
}
