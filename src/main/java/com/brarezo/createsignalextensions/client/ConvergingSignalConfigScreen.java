/*
 * Non-pausing config screen that sets a converging signal's default direction to LEFT or RIGHT.
 * The constructor reads the starting value from the open payload, and init centres a 280-wide
 * panel. mouseClicked and render use the same hard-coded rectangles, so moving a button means
 * changing both. Each direction click sends SetConvergingSignalDirectionPayload at once, so there
 * is no separate save step and DONE only closes the screen.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.OpenConvergingSignalConfigPayload;
import com.brarezo.createsignalextensions.network.SetConvergingSignalDirectionPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class ConvergingSignalConfigScreen extends Screen {

    private final OpenConvergingSignalConfigPayload payload;
    private String direction;
    private int left;
    private int top;

    public ConvergingSignalConfigScreen(OpenConvergingSignalConfigPayload payload) {
        super(Component.literal("Converging Signal"));
        this.payload = payload;

        // Any casing of "right" becomes RIGHT. Everything else becomes LEFT, including null,
        // because equalsIgnoreCase returns false for a null argument.
        this.direction = "RIGHT".equalsIgnoreCase(payload.direction()) ? "RIGHT" : "LEFT";
    }

    @Override
    protected void init() {
        left = (width - 280) / 2;
        // Top is clamped to at least 10 so a short window keeps the title on screen. Left has no
        // clamp.
        top = Math.max(10, (height - 150) / 2);
    }

    @Override
    public boolean mouseClicked(double xMouse, double yMouse, int mouseButton) {
        // Only left clicks (button 0) on the three rectangles are handled here. Other buttons and
        // clicks outside the rectangles go to the default Screen handling.
        if (mouseButton == 0) {
            if (inside(xMouse, yMouse, left + 45, top + 68, 90, 26)) {
                setDirection("LEFT");
                return true;
            }

            if (inside(xMouse, yMouse, left + 145, top + 68, 90, 26)) {
                setDirection("RIGHT");
                return true;
            }

            if (inside(xMouse, yMouse, left + 195, top + 112, 60, 22)) {
                onClose();
                return true;
            }
        }

        return super.mouseClicked(xMouse, yMouse, mouseButton);
    }

    private void setDirection(String value) {
        direction = value;
        // The local field changes before the packet is sent, so the highlight moves at once
        // without waiting for any reply from the server.
        PacketDistributor.sendToServer(new SetConvergingSignalDirectionPayload(payload.pos(), value));
    }

    private static boolean inside(double xMouse, double yMouse, int xPos, int yPos, int width, int height) {
        // Bounds are half-open. The 90-wide LEFT button at left+45 covers x from left+45 to
        // left+134, so it never overlaps RIGHT, which starts at left+145.
        return xMouse >= xPos && xMouse < xPos + width && yMouse >= yPos && yMouse < yPos + height;
    }

    @Override
    public void render(GuiGraphics graphics, int xMouse, int yMouse, float partialTick) {
        graphics.fill(0, 0, width, height, 0x78000000);

        graphics.fill(left, top, left + 280, top + 145, 0xf0181818);
        graphics.fill(left + 1, top + 1, left + 279, top + 28, 0xff292925);

        graphics.drawCenteredString(font, title, width / 2, top + 10, 0xfff3f0e8);
        graphics.drawString(font, "Default convergence direction", left + 36, top + 46, 0xffc8c8c8);

        drawChoice(graphics, xMouse, yMouse, left + 45, top + 68, "LEFT", "LEFT".equals(direction));
        drawChoice(graphics, xMouse, yMouse, left + 145, top + 68, "RIGHT", "RIGHT".equals(direction));

        graphics.drawCenteredString(font, "Used whenever this signal shows a convergence indication", width / 2, top + 99, 0xffaaa58f);

        graphics.fill(left + 195, top + 112, left + 255, top + 134, 0xff3b3934);
        graphics.drawCenteredString(font, "DONE", left + 225, top + 119, 0xfff0eee8);
    }

    private void drawChoice(GuiGraphics graphics, int xMouse, int yMouse, int xPos, int yPos, String text, boolean active) {
        boolean hovered = inside(xMouse, yMouse, xPos, yPos, 90, 26);

        // The selected choice keeps its fill even under the mouse. Hover shading applies only to
        // the unselected choice.
        int fill = active ? 0xff666158 : hovered ? 0xff504d47 : 0xff383632;

        graphics.fill(xPos, yPos, xPos + 90, yPos + 26, fill);
        graphics.drawCenteredString(font, text, xPos + 45, yPos + 9, 0xfff0eee8);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
