// Stand-in for Minecraft's InputConstants: the kinds of input a key mapping binds, and which
// keys are held.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down)
            HELD.add(key);
        else
            HELD.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
