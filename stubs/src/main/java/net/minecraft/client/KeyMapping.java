// Stand-in for Minecraft: net.minecraft.client.KeyMapping, a plain replacement written from this program's callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

/**
 * A named action bound to one key. Presses reported for its key (through click/set) mark it down
 * and count clicks, which consumeClick hands out one at a time.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Every mapping created so far, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
        }
    }

    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** Reports one press of a key: every mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    /** Reports a key going down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        if (key.getType() == InputConstants.Type.KEYSYM) {
            InputConstants.setKeyDown(key.getValue(), down);
        }
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.release();
        }
    }

    /** Toggle mappings are not modelled; every mapping simply follows its key, so there is nothing to reset. */
    public static void resetToggleKeys() {
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    /** True when this mapping's key is the given keyboard key (by key code, or by scan code for an unknown key code). */
    public boolean matches(int keyCode, int scanCode) {
        InputConstants.Key pressed = InputConstants.getKey(keyCode, scanCode);
        return !isUnbound() && key.equals(pressed);
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + "[" + key + "]";
    }
}
