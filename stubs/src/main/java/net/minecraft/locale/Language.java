// Stand-in for Minecraft 1.20.1 (net.minecraft.locale.Language): the en_us strings of every
// assets/<namespace>/lang/en_us.json on the class path, as the client's language manager loads them.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ClasspathResourceManager;

public class Language {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Language instance;
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) { this.strings = strings; }

    /** getInstance: loaded on first use from the class path. */
    public static synchronized Language m_128107_() {
        if (instance == null) {
            Map<String, String> strings = new HashMap<>();
            var assets = new ClasspathResourceManager("assets", Language.class.getClassLoader());
            for (var resource : assets.m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).values()) {
                try (InputStream in = resource.m_215507_()) {
                    // Values are stored as written, while the game's loader turns %d and %f style
                    // placeholders into %s; so here a %d makes format return the pattern unfilled.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                        strings.put(e.getKey(), e.getValue().getAsString());
                } catch (IOException e) {
                    // A read failure stops all loading here, while the game's default loader logs
                    // the error and goes on.
                    throw new IllegalStateException("Couldn't read a language file", e);
                }
            }
            instance = new Language(strings);
        }
        return instance;
    }

    public String m_118919_(String key, String fallback) { return strings.getOrDefault(key, fallback); }
    public String m_6834_(String key) { return m_118919_(key, key); }

    /** Fills a translation's %s, %n$s and %% with the arguments, as TranslatableContents does. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!m.group(2).equals("s") || index < 0 || index >= args.length) return pattern;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(last)).toString();
    }
}
