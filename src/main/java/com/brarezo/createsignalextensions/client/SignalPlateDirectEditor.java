/*
 * Lets the player type a signal plate's text in place without opening a screen. begin records the
 * plate position and its current text in static state. While that state is active, keyPressed and
 * charTyped edit the text, and preview writes each change to the client block entity so it shows
 * at once. finish sends the final text to the server and clears the position, and starting on a
 * different plate finishes the previous one first.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.content.signal.SignalPlateBlockEntity;
import com.brarezo.createsignalextensions.network.SetSignalPlateTextPayload;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class SignalPlateDirectEditor {
    private static BlockPos pos;
    private static String text = "";
    private static final int MAX_LENGTH = 16;

    private SignalPlateDirectEditor() {}

    public static void begin(BlockPos position) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Sends the old plate's edit before switching, so its text is not lost.
        if (pos != null && !pos.equals(position)) finish();
        if (mc.level.getBlockEntity(position) instanceof SignalPlateBlockEntity be) {
            pos = position;
            text = be.text() == null ? "" : be.text();
            KeyMapping.releaseAll();
        }
    }

    public static boolean active() {
        return pos != null;
    }

    public static boolean keyPressed(int key, int action, int mods) {
        if (!active()) return false;
        // Key releases are consumed too, so no key event reaches other handlers while editing.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) return true;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_ESCAPE) {
            finish();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) {
            if (!text.isEmpty()) {
                // Steps back one code point, so a surrogate pair is removed whole.
                int cut = text.offsetByCodePoints(text.length(), -1);
                text = text.substring(0, cut);
                preview();
            }
            return true;
        }
        return true;
    }

    public static boolean charTyped(int codePoint, int mods) {
        if (!active()) return false;
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) return true;
        if (text.codePointCount(0, text.length()) >= MAX_LENGTH) return true;
        text += new String(Character.toChars(codePoint)).toUpperCase(Locale.ROOT);
        // Upper-casing can lengthen the text: 15 letters plus 'ß' becomes 17 code points with
        // 'SS', so it is cut back to 16.
        if (text.codePointCount(0, text.length()) > MAX_LENGTH) {
            int end = text.offsetByCodePoints(0, MAX_LENGTH);
            text = text.substring(0, end);
        }
        preview();
        return true;
    }

    private static void preview() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && pos != null && mc.level.getBlockEntity(pos) instanceof SignalPlateBlockEntity be) be.setText(text);
    }

    private static void finish() {
        if (pos == null) return;
        PacketDistributor.sendToServer(new SetSignalPlateTextPayload(pos, text));
        pos = null;
        KeyMapping.releaseAll();
    }
}
