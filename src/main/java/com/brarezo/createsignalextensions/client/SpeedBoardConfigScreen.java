/*
 * Client screen for a speed board's default limit, its optional multiple-unit and high-speed
 * limits in km/h, and its turnout mode. The MU and high fields exist only when the payload reports
 * those panels. Until the user touches one of these fields, it inherits its value: it is copied
 * from the default field on every tick and again before saving. Done sends all three speeds, the
 * two override flags and the mode, then closes the screen.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.OpenSpeedBoardConfigPayload;
import com.brarezo.createsignalextensions.network.SetSpeedBoardConfigPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class SpeedBoardConfigScreen extends Screen {
    private final OpenSpeedBoardConfigPayload payload;
    private int left, top;
    /**
     * mu and high stay null when the board lacks that panel, so every use checks for null first.
     */
    private EditBox def, mu, high;
    /**
     * The override flags start from the payload; nothing in this screen resets one to false once
     * it is set.
     */
    private boolean muOverride, highOverride, turnoutMode;
    private Button done;
    private Button mode;

    public SpeedBoardConfigScreen(OpenSpeedBoardConfigPayload payload) {
        super(Component.literal("Speed Board"));
        this.payload = payload;
        muOverride = payload.muOverridden();
        highOverride = payload.highOverridden();
        turnoutMode = payload.turnoutMode();
    }

    private EditBox field(int y, String name, int value) {
        EditBox box = new EditBox(font, left + 125, top + y, 90, 22, Component.literal(name));
        box.setMaxLength(3);
        // Accepts an empty box or up to three digits; the empty case lets the user clear the
        // field, and val then falls back.
        box.setFilter(text -> text.isEmpty() || text.matches("[0-9]{1,3}"));
        box.setValue(Integer.toString(value));
        addRenderableWidget(box);
        return box;
    }

    private Component modeLabel() {
        return Component.literal(turnoutMode ? "Mode: Turnout (X)" : "Mode: Normal");
    }

    @Override
    protected void init() {
        left = (width - 290) / 2;
        top = Math.max(10, (height - 224) / 2);
        mode = addRenderableWidget(Button.builder(modeLabel(), b -> {
            turnoutMode = !turnoutMode;
            mode.setMessage(modeLabel());
        }).bounds(left + 70, top + 35, 150, 22).build());
        def = field(70, "Default", payload.defaultKmh());
        if (payload.hasMu()) mu = field(104, "Multiple Unit", payload.muKmh());
        // With no MU field, the high field takes the MU row at 104; render uses the same choice
        // for its label.
        if (payload.hasHigh()) high = field(payload.hasMu() ? 138 : 104, "High Speed", payload.highKmh());
        done = addRenderableWidget(Button.builder(Component.literal("Done"), b -> save()).bounds(left + 105, top + 187, 80, 22).build());
        setInitialFocus(def);
    }

    private int val(EditBox box, int fallback) {
        // Clamps to 1..999, e.g. "0" gives 1; an empty or unparsable value returns the fallback
        // instead.
        try { return Math.max(1, Math.min(999, Integer.parseInt(box.getValue()))); } catch (Exception e) { return fallback; }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Any key press while the field is focused counts as an override, arrows and Tab included.
        if (mu != null && mu.isFocused()) muOverride = true;
        if (high != null && high.isFocused()) highOverride = true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (mu != null && mu.isFocused()) muOverride = true;
        if (high != null && high.isFocused()) highOverride = true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicking on a field marks it overridden even if nothing is then typed.
        if (mu != null && mu.isMouseOver(mouseX, mouseY)) muOverride = true;
        if (high != null && high.isMouseOver(mouseX, mouseY)) highOverride = true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * E.g. with default "80" and MU not overridden, the MU box becomes "80"; an empty default box
     * copies the payload's default instead.
     */
    private void syncInherited() {
        int d = val(def, payload.defaultKmh());
        if (mu != null && !muOverride) mu.setValue(Integer.toString(d));
        if (high != null && !highOverride) high.setValue(Integer.toString(d));
    }

    @Override
    public void tick() {
        super.tick();
        syncInherited();
    }

    private void save() {
        // Syncs once more so inherited fields match the latest default even if no tick has passed
        // since the last edit.
        syncInherited();
        // Absent panels are sent the default speed.
        PacketDistributor.sendToServer(new SetSpeedBoardConfigPayload(payload.pos(), val(def, payload.defaultKmh()),
                mu == null ? val(def, payload.defaultKmh()) : val(mu, payload.muKmh()),
                high == null ? val(def, payload.defaultKmh()) : val(high, payload.highKmh()),
                muOverride, highOverride, turnoutMode));
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render is not called, so every widget is drawn explicitly below.
        graphics.fill(0, 0, width, height, 0x78000000);
        graphics.fill(left, top, left + 290, top + 219, 0xF0181818);
        graphics.fill(left + 1, top + 1, left + 289, top + 28, 0xFF292925);
        graphics.drawCenteredString(font, title, width / 2, top + 10, 0xFFF3F0E8);
        graphics.drawString(font, "Default", left + 30, top + 77, 0xFFE5C72E);
        if (mu != null) graphics.drawString(font, "Multiple Unit", left + 30, top + 111, 0xFF6E9FE8);
        if (high != null) graphics.drawString(font, "High Speed", left + 30, top + (payload.hasMu() ? 145 : 111), 0xFFF0F0F0);
        graphics.drawString(font, "km/h", left + 222, top + 77, 0xFFAAA58F);
        mode.render(graphics, mouseX, mouseY, partialTick);
        def.render(graphics, mouseX, mouseY, partialTick);
        if (mu != null) mu.render(graphics, mouseX, mouseY, partialTick);
        if (high != null) high.render(graphics, mouseX, mouseY, partialTick);
        done.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean isPauseScreen() { return false; }
}
