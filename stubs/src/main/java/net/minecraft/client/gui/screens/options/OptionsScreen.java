// Stand-in for Minecraft: net.minecraft.client.gui.screens.options.OptionsScreen, a plain replacement written from this program's callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The options menu; closing it returns to the screen it was opened from. */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    public Options options() {
        return options;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
