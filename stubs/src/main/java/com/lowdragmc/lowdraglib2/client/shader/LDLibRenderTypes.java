// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.client.shader.LDLibRenderTypes: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.client.shader;

import net.minecraft.client.renderer.RenderType;

/** The library's render types; nothing is drawn, so they are plain values. */
public final class LDLibRenderTypes {
    private LDLibRenderTypes() {
    }

    public static RenderType graphWire() {
        return RenderType.translucent();
    }
}
