// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: a plain replacement written from this program's callers.
package net.minecraft.server.packs.resources;

/** Something that reloads with the resource packs. (No resources are loaded by the stand-ins.) */
public interface PreparableReloadListener {
    default String getName() {
        return getClass().getSimpleName();
    }
}
