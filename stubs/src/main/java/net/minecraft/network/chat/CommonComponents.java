// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: a plain replacement written from this program's callers.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * Only a handful of the constants that Minecraft's CommonComponents defines are present here.
     */
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component SPACE = Component.literal(" ");

    private CommonComponents() {
    }
}
