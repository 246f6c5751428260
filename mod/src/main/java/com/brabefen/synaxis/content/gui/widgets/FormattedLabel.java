package com.brabefen.synaxis.content.gui.widgets;

import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A one-line text label for layouts. The text style is applied under the text's own style, so a
 * colour already set on the text wins. Text wider than the label is cut to the label's width.
 */
@OnlyIn(Dist.CLIENT)
public class FormattedLabel extends AbstractWidget {
    private final Font font;
    private UnaryOperator<Style> textStyle = UnaryOperator.identity();

    public FormattedLabel(int x, int y, Component text) {
        this(x, y, Minecraft.getInstance().font, text);
    }

    private FormattedLabel(int x, int y, Font font, Component text) {
        super(x, y, font.width(text), font.lineHeight, text);
        this.font = font;
    }

    public FormattedLabel withTextStyle(UnaryOperator<Style> textStyle) {
        this.textStyle = textStyle;
        return this;
    }

    public FormattedLabel withWidth(int width) {
        setWidth(width);
        return this;
    }

    /** Replaces the text and keeps the label's width and text style. */
    public void setTextOnly(Component text) {
        setMessage(text);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Component text = Component.empty().withStyle(textStyle).append(getMessage());
        graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        graphics.drawString(font, text, getX(), getY(), 0xFFFFFF, false);
        graphics.disableScissor();
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
