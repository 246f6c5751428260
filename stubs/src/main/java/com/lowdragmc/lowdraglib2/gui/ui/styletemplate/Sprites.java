// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.styletemplate.Sprites: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.styletemplate;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

/** Built-in sprites, as named texture values. */
public final class Sprites {
    public static final IGuiTexture BORDER1_RT1 = IGuiTexture.named("border1_rt1");

    private Sprites() {
    }
}
