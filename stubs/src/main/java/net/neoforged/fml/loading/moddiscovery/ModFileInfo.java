// Stand-in for FML's net.neoforged.fml.loading.moddiscovery.ModFileInfo: a plain replacement written from this program's callers.
package net.neoforged.fml.loading.moddiscovery;

/**
 * The file a mod was loaded from, known here only by the mod id it carries.
 */
public final class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    public String modId() {
        return modId;
    }

    @Override
    public String toString() {
        return "ModFileInfo[" + modId + "]";
    }
}
