/*
 * Client screen for choosing a small theatre box's row count, from 1 to 3. It is built from the
 * payload the server sent and shows the linked value with the current row count highlighted.
 * Clicking a row button updates the highlight and sends the new count to the server at once, while
 * DONE only closes the screen. render and mouseClicked compute the same button rectangles, so any
 * layout change must be made in both.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.OpenSmallTheatreConfigPayload;
import com.brarezo.createsignalextensions.network.SetSmallTheatreRowsPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class SmallTheatreConfigScreen extends Screen {
    private final OpenSmallTheatreConfigPayload payload;
    private int rows;
    private int left;
    private int top;
    public SmallTheatreConfigScreen(OpenSmallTheatreConfigPayload payload) {
        super(Component.literal("Small Theatre Box"));
        this.payload = payload;
        this.rows = payload.rows();
    }

    @Override
    protected void init() {
        // Centres a 260-wide panel and keeps top at least 10 on short windows; with a width of
        // 420, left = 80.
        left = (width - 260) / 2;
        top = Math.max(10, (height - 150) / 2);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (int r = 1; r <= 3; r++) {
                // Buttons are 55 wide at 65 spacing: with left = 80 they span x 115-170, 180-235
                // and 245-300, all between top + 68 and top + 92.
                int bx = left + 35 + (r - 1) * 65;
                if (mouseX >= bx && mouseX < bx + 55 && mouseY >= top + 68 && mouseY < top + 92) {
                    rows = r;
                    PacketDistributor.sendToServer(new SetSmallTheatreRowsPayload(payload.pos(), r));
                    return true;
                }
            }
            if (mouseX >= left + 180 && mouseX < left + 235 && mouseY >= top + 112 && mouseY < top + 132) {
                onClose();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x78000000);
        g.fill(left, top, left + 260, top + 145, 0xF0181818);
        g.fill(left + 1, top + 1, left + 259, top + 28, 0xFF292925);
        g.drawCenteredString(font, title, width / 2, top + 10, 0xFFF3F0E8);
        g.drawString(font, "Linked RI: " + payload.linked(), left + 20, top + 40, 0xFFC8C8C8);
        g.drawString(font, "Array height", left + 20, top + 56, 0xFFAAA58F);
        for (int r = 1; r <= 3; r++) {
            int bx = left + 35 + (r - 1) * 65;
            boolean hovered = mouseX >= bx && mouseX < bx + 55 && mouseY >= top + 68 && mouseY < top + 92;
            g.fill(bx, top + 68, bx + 55, top + 92, rows == r ? 0xFF666158 : hovered ? 0xFF504D47 : 0xFF383632);
            g.drawCenteredString(font, "2x" + r, bx + 27, top + 76, 0xFFF0EEE8);
        }
        g.fill(left + 180, top + 112, left + 235, top + 132, 0xFF3B3934);
        g.drawCenteredString(font, "DONE", left + 207, top + 118, 0xFFF0EEE8);
    }

    /**
     * Keeps the game running while the screen is open in single player.
     */
    @Override public boolean isPauseScreen() { return false; }
}
