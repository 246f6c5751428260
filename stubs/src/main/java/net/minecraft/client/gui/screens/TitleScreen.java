// Stand-in for Minecraft: net.minecraft.client.gui.screens.TitleScreen, a plain replacement written from this program's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The main menu: its play rows, options and quit. The play rows open nothing here. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        createNormalMenuOptions(y, 24);
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(width / 2 - 100, y + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), button -> minecraft.stop())
                .bounds(width / 2 + 2, y + 84, 98, 20).build());
    }

    /** The play rows, one under another from y. */
    private void createNormalMenuOptions(int y, int rowHeight) {
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), button -> {
        }).bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), button -> {
        }).bounds(width / 2 - 100, y + rowHeight, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), button -> {
        }).bounds(width / 2 - 100, y + rowHeight * 2, 200, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
