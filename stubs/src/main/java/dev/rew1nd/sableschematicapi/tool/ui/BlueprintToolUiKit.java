// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.ui.BlueprintToolUiKit: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import net.minecraft.network.chat.Component;

/** Shared pieces of the blueprint tool's pages. */
public final class BlueprintToolUiKit {
    private static final IGuiTexture DISPLAY = new SDFRectTexture(0xCC101418);

    private BlueprintToolUiKit() {
    }

    /** The title line of a mode page. */
    public static UIElement modeHeader(Component title) {
        Label label = bareLabel(Horizontal.CENTER);
        label.setText(title);
        label.addClass("blueprint-tool-mode-header");
        return label;
    }

    public static Button textButton(Component text) {
        Button button = new Button();
        button.setText(text);
        button.addClass("blueprint-tool-button");
        return button;
    }

    /** A label with no background, aligned as asked. */
    public static Label bareLabel(Horizontal align) {
        Label label = new Label();
        label.textStyle(style -> style.textAlignHorizontal(align));
        return label;
    }

    public static IGuiTexture displayTexture() {
        return DISPLAY;
    }
}
