// Stand-in for Minecraft's GuiGraphics: 2D drawing for screens and the HUD. Nothing is drawn; each
// text is kept where its pose placed it on screen, so a test can read it and click it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

public class GuiGraphics {
    /** A text drawn on screen, with the screen point of its centre. */
    public record DrawnText(String text, float centreX, float centreY) {}

    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;
    private final List<DrawnText> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public List<DrawnText> drawn() {
        return drawn;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    private void record(Font font, String text, float centreX, float y) {
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(centreX, y + font.lineHeight / 2f, 0));
        drawn.add(new DrawnText(text, at.x, at.y));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record(font, text, x + font.width(text) / 2f, y);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        record(font, text, x, y);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }
}
