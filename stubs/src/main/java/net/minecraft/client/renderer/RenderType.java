// Stand-in for Minecraft: net.minecraft.client.renderer.RenderType, a plain replacement written from this program's callers.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A named buffer kind: vertex format, primitive mode, buffer size and the state shards it sets. */
public abstract class RenderType extends RenderStateShard {
    /**
     * The three block types here use the entity vertex format and default shards apart from
     * translucency, whereas Minecraft's use the block format with a block shader, the block atlas
     * texture and a lightmap, and its translucent type also its own output target.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4194304, true, false,
            CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 786432, true, false,
            CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 786432, true, true,
            CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /** A render type made of a composite state; setting it up sets up each of its shards. */
    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    /** The shards of a composite render type. */
    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        final OverlayStateShard overlayState;
        final WriteMaskStateShard writeMaskState;
        /**
         * A plain flag here; Minecraft keeps an outline property, which createCompositeState(true)
         * sets to affecting outlines and false sets to none.
         */
        final boolean outline;
        final List<RenderStateShard> states;

        private CompositeState(CompositeStateBuilder builder, boolean outline) {
            this.textureState = builder.textureState;
            this.shaderState = builder.shaderState;
            this.transparencyState = builder.transparencyState;
            this.depthTestState = builder.depthTestState;
            this.cullState = builder.cullState;
            this.overlayState = builder.overlayState;
            this.writeMaskState = builder.writeMaskState;
            this.outline = outline;
            // Seven shards in Minecraft's relative order; Minecraft's composite state also holds
            // lightmap, layering, output target, texturing, line width and color logic shards, all
            // set up and cleared with these.
            List<RenderStateShard> list = new ArrayList<>();
            list.add(textureState);
            list.add(shaderState);
            list.add(transparencyState);
            list.add(depthTestState);
            list.add(cullState);
            list.add(overlayState);
            list.add(writeMaskState);
            this.states = List.copyOf(list);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public boolean outline() {
            return outline;
        }

        @Override
        public String toString() {
            return "CompositeState" + states + "(outline=" + outline + ")";
        }
    }

    public static final class CompositeStateBuilder {
        private EmptyTextureStateShard textureState = NO_TEXTURE;
        private ShaderStateShard shaderState = new ShaderStateShard();
        private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
        private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
        private CullStateShard cullState = CULL;
        private OverlayStateShard overlayState = NO_OVERLAY;
        private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;

        CompositeStateBuilder() {
        }

        public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
            this.textureState = state;
            return this;
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard state) {
            this.shaderState = state;
            return this;
        }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
            this.transparencyState = state;
            return this;
        }

        public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
            this.depthTestState = state;
            return this;
        }

        public CompositeStateBuilder setCullState(CullStateShard state) {
            this.cullState = state;
            return this;
        }

        public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
            this.overlayState = state;
            return this;
        }

        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
            this.writeMaskState = state;
            return this;
        }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(this, outline);
        }
    }
}
