// Stand-in for Minecraft's Component: chat text, either literal or a translation key whose text
// comes from the mod's assets/<namespace>/lang/en_us.json with its arguments put in.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The text as a player reads it, translations resolved and siblings appended. */
    String getString();

    MutableComponent copy();
}
