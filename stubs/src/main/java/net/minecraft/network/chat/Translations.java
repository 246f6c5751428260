// Stand-in helper for Minecraft's translation lookup: a plain replacement written from this program's callers.
// Loads assets/<namespace>/lang/en_us.json from the classpath on demand and formats %s / %n$s arguments.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Translations {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();
    private static final Set<String> LOADED = new HashSet<>();

    private Translations() {
    }

    static void register(String key, String value) {
        TABLE.put(key, value);
    }

    static String lookup(String key) {
        String value = TABLE.get(key);
        if (value != null) {
            return value;
        }
        for (String part : key.split("\\.")) {
            loadNamespace(part);
        }
        return TABLE.get(key);
    }

    private static synchronized void loadNamespace(String namespace) {
        if (namespace.isEmpty() || !LOADED.add(namespace)) {
            return;
        }
        String path = "assets/" + namespace + "/lang/en_us.json";
        ClassLoader loader = Translations.class.getClassLoader();
        try (InputStream in = loader == null ? null : loader.getResourceAsStream(path)) {
            if (in == null) {
                return;
            }
            JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    TABLE.putIfAbsent(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception ignored) {
            // a broken language file leaves keys untranslated
        }
    }

    static String format(String key, String fallback, Object[] args) {
        String pattern = lookup(key);
        if (pattern == null) {
            pattern = fallback != null ? fallback : key;
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                sb.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i++;
            } else if (d == 's') {
                sb.append(argText(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    sb.append(argText(args, index));
                    i = j + 1;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String argText(Object[] args, int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        if (arg instanceof Component component) {
            return component.getString();
        }
        return String.valueOf(arg);
    }
}
