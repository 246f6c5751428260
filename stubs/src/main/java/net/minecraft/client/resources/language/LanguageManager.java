// Stand-in for Minecraft: net.minecraft.client.resources.language.LanguageManager, a plain replacement written from this program's callers.
package net.minecraft.client.resources.language;

/** Holds the selected language code. */
public class LanguageManager {
    public static final String DEFAULT_LANGUAGE_CODE = "en_us";

    private String currentCode;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }

    public String getSelected() {
        return currentCode;
    }

    public void setSelected(String code) {
        this.currentCode = code;
    }
}
