// Stand-in for Minecraft's client: the local player and level, the open screen, the font, options,
// keyboard and block renderer, and the window's GUI size.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final int guiWidth;
    private final int guiHeight;

    public Minecraft(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    /**
     * Opening a screen leaves key mappings held here, whereas Minecraft's setScreen also releases
     * every key mapping when a screen opens.
     */
    public void setScreen(Screen next) {
        if (screen != null)
            screen.removed();
        screen = next;
        if (next != null)
            next.init(this, guiWidth, guiHeight);
    }

    /** One client tick: the open screen ticks. */
    public void tick() {
        if (screen != null)
            screen.tick();
    }
}
