// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.platform.InputConstants, a plain replacement written from this program's callers.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Key codes (GLFW's values) and the keys built from them. */
public class InputConstants {
    /**
     * Each Type caches its keys, so there is one Key object per value. Key-down state is a static
     * set locked on itself.
     */
    public static final int KEY_B = GLFW.GLFW_KEY_B;
    public static final int KEY_N = GLFW.GLFW_KEY_N;
    public static final int KEY_P = GLFW.GLFW_KEY_P;
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int KEY_V = GLFW.GLFW_KEY_V;
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();

    private InputConstants() {
    }

    /** Whether the keyboard key is held, as last reported through setKeyDown; no native window is asked. */
    public static boolean isKeyDown(long window, int keyCode) {
        synchronized (KEYS_DOWN) {
            return KEYS_DOWN.contains(keyCode);
        }
    }

    /** Reports a keyboard key going down or up. */
    public static void setKeyDown(int keyCode, boolean down) {
        // Minecraft's InputConstants has no such method; here it is the only way the state read by
        // isKeyDown changes.
        synchronized (KEYS_DOWN) {
            if (down) {
                KEYS_DOWN.add(keyCode);
            } else {
                KEYS_DOWN.remove(keyCode);
            }
        }
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The kind of input a key code belongs to. */
    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v, keyName(v)));
        }

        private String keyName(int value) {
            if (value == GLFW.GLFW_KEY_UNKNOWN) {
                return "key.keyboard.unknown";
            }
            if (this == MOUSE) {
                // Button 0 gets the name key.mouse.1 here, whereas Minecraft names its first three
                // buttons key.mouse.left, key.mouse.right and key.mouse.middle.
                return prefix + "." + (value + 1);
            }
            if (this == KEYSYM) {
                if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) {
                    return prefix + "." + (char) ('a' + value - GLFW.GLFW_KEY_A);
                }
                if (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) {
                    return prefix + "." + (char) ('0' + value - GLFW.GLFW_KEY_0);
                }
                switch (value) {
                    case GLFW.GLFW_KEY_SPACE:
                        return prefix + ".space";
                    case GLFW.GLFW_KEY_ESCAPE:
                        return prefix + ".escape";
                    case GLFW.GLFW_KEY_DELETE:
                        return prefix + ".delete";
                    case GLFW.GLFW_KEY_BACKSPACE:
                        return prefix + ".backspace";
                    case GLFW.GLFW_KEY_LEFT_ALT:
                        return prefix + ".left.alt";
                    default:
                        break;
                }
            }
            return prefix + "." + value;
        }
    }

    /** One key of one input type. */
    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
