// Stand-in for Registrate's com.tterrag.registrate.providers.RegistrateLangProvider: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Collects the en_us translation entries of one data generation run. */
public class RegistrateLangProvider implements RegistrateProvider {
    private final AbstractRegistrate<?> owner;
    private final Map<String, String> entries = new TreeMap<>();

    public RegistrateLangProvider(AbstractRegistrate<?> owner) {
        this.owner = owner;
    }

    @Override
    public String getName() {
        return "Lang (en_us) for " + owner.getModid();
    }

    /** Adds one entry; a second value for the same key is an error, as two writers would clash. */
    public void add(String key, String value) {
        String previous = entries.putIfAbsent(key, value);
        if (previous != null && !previous.equals(value)) {
            throw new IllegalStateException("Duplicate translation key " + key + " (" + previous + " / " + value + ")");
        }
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public Map<String, String> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    /** "compact_flap" gives "Compact Flap". */
    public static String toEnglishName(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
