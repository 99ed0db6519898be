// Stand-in for Minecraft's EditBox: a one-line text field. Typing inserts at the end, backspace
// removes the last character; a value the filter refuses, or longer than the maximum, is not taken.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private boolean bordered = true;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (filter.test(text))
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length)
            value = value.substring(0, length);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /**
     * The colour is ignored here, whereas Minecraft's field keeps it for drawing editable text.
     */
    public void setTextColor(int color) {
    }

    /**
     * The colour is ignored here, whereas Minecraft's field keeps it for drawing text it cannot
     * edit.
     */
    public void setTextColorUneditable(int color) {
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable || !visible || Character.isISOControl(codePoint))
            return false;
        String next = value + codePoint;
        if (next.length() <= maxLength && filter.test(next))
            value = next;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !editable || !visible)
            return false;
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next))
                value = next;
            return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible)
            graphics.drawString(font, value, getX() + (bordered ? 4 : 0), getY(), 0xE0E0E0);
    }
}
