// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.texture.Icons: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.texture;

/** Built-in icons, as named texture values. */
public final class Icons {
    /**
     * Each icon here is only a named value that draws nothing, while LDLib2's icons are real
     * textures drawn on screen.
     */
    public static final IGuiTexture ADD = IGuiTexture.named("add");
    public static final IGuiTexture CLOSE = IGuiTexture.named("close");
    public static final IGuiTexture DELETE = IGuiTexture.named("delete");
    public static final IGuiTexture DOWN_ARROW_NO_BAR_S = IGuiTexture.named("down_arrow_no_bar_s");
    public static final IGuiTexture FILE = IGuiTexture.named("file");
    public static final IGuiTexture FOLDER = IGuiTexture.named("folder");
    public static final IGuiTexture LEFT_ARROW_NO_BAR = IGuiTexture.named("left_arrow_no_bar");
    public static final IGuiTexture LINK = IGuiTexture.named("link");
    public static final IGuiTexture NODE = IGuiTexture.named("node");
    public static final IGuiTexture REMOVE = IGuiTexture.named("remove");
    public static final IGuiTexture REPLAY = IGuiTexture.named("replay");
    public static final IGuiTexture RIGHT_ARROW_NO_BAR = IGuiTexture.named("right_arrow_no_bar");
    public static final IGuiTexture RIGHT_ARROW_NO_BAR_S = IGuiTexture.named("right_arrow_no_bar_s");
    public static final IGuiTexture SAVE = IGuiTexture.named("save");
    public static final IGuiTexture SETTINGS = IGuiTexture.named("settings");

    private Icons() {
    }
}
