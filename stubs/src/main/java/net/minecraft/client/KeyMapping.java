// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses and knows whether
// its key is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0)
            return false;
        clickCount--;
        return true;
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(int key) {
        for (KeyMapping m : ALL)
            if (m.key == key)
                m.clickCount++;
    }

    public static void set(int key, boolean down) {
        for (KeyMapping m : ALL)
            if (m.key == key)
                m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL)
            m.setDown(false);
    }
}
