// Stand-in helper for Minecraft's translation lookup: a plain replacement written from this program's callers.
// Loads assets/<namespace>/lang/en_us.json of every namespace on the classpath and formats %s / %n$s arguments.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Translations {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private Translations() {
    }

    static void register(String key, String value) {
        TABLE.put(key, value);
    }

    static String lookup(String key) {
        if (!loaded) {
            loadAll();
        }
        return TABLE.get(key);
    }

    /**
     * Loads assets/<namespace>/lang/en_us.json of every namespace on the class path, once, as the client's
     * language manager does on its start-up resource load; the first lookup does it if nothing did.
     */
    public static synchronized void loadAll() {
        if (loaded) {
            return;
        }
        ClassLoader loader = Translations.class.getClassLoader();
        try {
            Set<String> namespaces = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                namespaces.addAll(namespaces(root));
            }
            for (String namespace : namespaces) {
                for (URL lang : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    load(lang);
                }
            }
        } catch (IOException | URISyntaxException ignored) {
            // an unreadable class path entry leaves its keys untranslated
        }
        loaded = true;
    }

    /** The folders under assets/ of one class path entry (a folder or a jar). */
    private static Set<String> namespaces(URL assets) throws IOException, URISyntaxException {
        Set<String> namespaces = new TreeSet<>();
        if (assets.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) assets.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().map(entry -> entry.getName().split("/")).filter(parts -> parts.length > 2 && parts[0].equals("assets"))
                        .forEach(parts -> namespaces.add(parts[1]));
            }
        } else {
            try (Stream<Path> folders = Files.list(Path.of(assets.toURI()))) {
                folders.filter(Files::isDirectory).forEach(folder -> namespaces.add(folder.getFileName().toString()));
            }
        }
        return namespaces;
    }

    private static void load(URL lang) {
        try (InputStream in = lang.openStream()) {
            JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    // Only en_us files are read and the first file to define a key keeps it,
                    // unlike the game's client, which lays the selected language over en_us.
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
                // Any other letter after %, such as %d, stays as literal text here, whereas
                // Minecraft rejects the pattern and shows it unformatted.
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String argText(Object[] args, int index) {
        // An argument index outside the array gives an empty string here, whereas Minecraft treats
        // it as a format error and shows the whole pattern unexpanded.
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
