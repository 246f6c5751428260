// Stand-in for Minecraft: net.minecraft.client.OptionInstance, a plain replacement written from this program's callers.
package net.minecraft.client;

/** One named option value. */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public String caption() {
        return caption;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}
