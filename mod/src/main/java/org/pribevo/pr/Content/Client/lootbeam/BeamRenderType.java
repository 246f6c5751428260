/*
 * Builds the cached render types used to draw loot beams and drop-flash rays. Two memoized
 * factories map a texture and an outline flag to a RenderType, and two static fields apply them
 * once to the shared beam texture. Both use the translucent emissive entity shader, lightning
 * (additive) transparency, no culling and a color-only write mask, so quads glow, show from both
 * sides and leave depth untouched. The ray type also turns off the depth test, so it draws over
 * blocks in front of it. The constructor only forwards to RenderType.
 */
package org.pribevo.pr.Content.Client.lootbeam;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.BiFunction;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class BeamRenderType extends RenderType {

    public static final ResourceLocation LOOT_BEAM_TEXTURE = ResourceLocation.fromNamespaceAndPath("c6c", "textures/beam/beam.png");
    /**
     * Util.memoize keeps one RenderType per (texture, outline) pair, so repeated apply calls with
     * equal arguments return the same instance instead of building a new one.
     */
    public static final BiFunction<ResourceLocation, Boolean, RenderType> BEAM_ADDITIVE_TRANSPARENCY = Util.memoize((resourceLocation, outline) -> {
        CompositeState rendertype$compositestate = CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(resourceLocation, false, false))
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .setOverlayState(OVERLAY)
                .createCompositeState(outline);
        // Buffer size 1536 with both trailing flags true; sorting on upload matters because these
        // quads are translucent.
        return create("beam_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, rendertype$compositestate);
    });

    public static final BiFunction<ResourceLocation, Boolean, RenderType> RAY_ADDITIVE_TRANSPARENCY = Util.memoize((resourceLocation, outline) -> {
        CompositeState rendertype$compositestate = CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(resourceLocation, false, false))
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(NO_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .setOverlayState(OVERLAY)
                .createCompositeState(outline);
        return create("beam_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, rendertype$compositestate);
    });

    /**
     * Resolved once at class initialization; BeamRenderer draws the beam with LOOT_BEAM_RT and the
     * flash rays with RAY_RT.
     */
    protected static final RenderType LOOT_BEAM_RT = BEAM_ADDITIVE_TRANSPARENCY.apply(LOOT_BEAM_TEXTURE, true);
    protected static final RenderType RAY_RT = RAY_ADDITIVE_TRANSPARENCY.apply(LOOT_BEAM_TEXTURE, true);

    public BeamRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, useDelegate, needsSorting, setupState, clearState);
    }
}
