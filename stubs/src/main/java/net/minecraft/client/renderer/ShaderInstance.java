// Stand-in for Minecraft: net.minecraft.client.renderer.ShaderInstance, a plain replacement written from this program's callers.
package net.minecraft.client.renderer;

/** A shader known by name only; nothing is compiled. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
