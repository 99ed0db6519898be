// Stand-in for Minecraft's MutableComponent: a component that takes styles and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static Map<String, String> language;
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Colours are for drawing, which the stand-in does not do. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        // Minecraft applies the given formats to the component's style. This stub ignores them and
        // returns the component unchanged.
        return this;
    }

    public String getKey() {
        return key;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? literal : translate());
        for (Component sibling : siblings)
            out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        String format = language().get(key);
        if (format == null)
            return key;
        Matcher m = ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Every en_us.json under assets/ on the classpath, merged, read once. */
    public static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            try {
                ClassLoader loader = MutableComponent.class.getClassLoader();
                for (String namespace : namespaces(loader)) {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            json.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable language file", e);
            }
        }
        return language;
    }

    /** The mod ids named by META-INF/neoforge.mods.toml files on the classpath. */
    private static List<String> namespaces(ClassLoader loader) throws IOException {
        List<String> ids = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        Pattern modId = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Matcher m = modId.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find())
                    ids.add(m.group(1));
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        // Minecraft's toString describes the component's structure, in a form such as
        // literal{...}. This stub returns the resolved text instead.
        return getString();
    }
}
