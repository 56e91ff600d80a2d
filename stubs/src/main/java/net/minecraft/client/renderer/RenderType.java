// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderType): only what is called.
// Types carry name, format, mode and state; factory results are cached per texture like the real memoized ones.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String kind, ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode) {
        String key = texture == null ? kind : kind + "[" + texture + "]";
        // Every type built here gets the builder's default shards except its texture, plus buffer
        // size 256, crumbling on, sorting off and outline on; the game gives each factory its own
        // shader, transparency, cull and buffer settings.
        return CACHE.computeIfAbsent(key, k -> m_173215_(kind, format, mode, 256, true, false,
                CompositeState.m_110628_().m_173290_(texture == null ? f_110147_ : new TextureStateShard(texture, false, false)).m_110691_(true)));
    }

    public static RenderType m_110451_() { return cached("solid", null, DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110466_() { return cached("translucent", null, DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110502_() { return cached("lightning", null, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110452_(ResourceLocation texture) { return cached("entity_cutout", texture, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110458_(ResourceLocation texture) { return cached("entity_cutout_no_cull", texture, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110473_(ResourceLocation texture) { return cached("entity_translucent", texture, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS); }
    public static RenderType m_234338_(ResourceLocation texture) { return cached("entity_translucent_emissive", texture, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110488_(ResourceLocation texture) { return cached("eyes", texture, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS); }
    public static RenderType m_110491_(ResourceLocation texture) { return cached("outline", texture, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS); }

    public VertexFormat m_110508_() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }

    @Override
    public String toString() {
        // The game's CompositeRenderType also prints its state after the name.
        return "RenderType[" + f_110133_ + "]";
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final OutputStateShard outputState;
        final WriteMaskStateShard writeMaskState;
        final boolean outline;

        CompositeState(CompositeStateBuilder builder, boolean outline) {
            this.textureState = builder.textureState;
            this.shaderState = builder.shaderState;
            this.transparencyState = builder.transparencyState;
            this.depthTestState = builder.depthTestState;
            this.cullState = builder.cullState;
            this.lightmapState = builder.lightmapState;
            this.overlayState = builder.overlayState;
            this.outputState = builder.outputState;
            this.writeMaskState = builder.writeMaskState;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }
    }

    /**
     * Lightmap and overlay stay at their off defaults, as this builder has no setters for them;
     * the game's builder has setters for these and for more shards.
     */
    public static class CompositeStateBuilder {
        private EmptyTextureStateShard textureState = f_110147_;
        private ShaderStateShard shaderState = f_173103_;
        private TransparencyStateShard transparencyState = f_110134_;
        private DepthTestStateShard depthTestState = f_110113_;
        private CullStateShard cullState = f_110158_;
        private LightmapStateShard lightmapState = f_110153_;
        private OverlayStateShard overlayState = f_110155_;
        private OutputStateShard outputState = f_110123_;
        private WriteMaskStateShard writeMaskState = f_110114_;

        CompositeStateBuilder() {
        }

        public CompositeStateBuilder m_173290_(EmptyTextureStateShard state) { this.textureState = state; return this; }
        public CompositeStateBuilder m_173292_(ShaderStateShard state) { this.shaderState = state; return this; }
        public CompositeStateBuilder m_110685_(TransparencyStateShard state) { this.transparencyState = state; return this; }
        public CompositeStateBuilder m_110663_(DepthTestStateShard state) { this.depthTestState = state; return this; }
        public CompositeStateBuilder m_110661_(CullStateShard state) { this.cullState = state; return this; }
        public CompositeStateBuilder m_110675_(OutputStateShard state) { this.outputState = state; return this; }
        public CompositeStateBuilder m_110687_(WriteMaskStateShard state) { this.writeMaskState = state; return this; }

        public CompositeState m_110691_(boolean outline) {
            return new CompositeState(this, outline);
        }
    }
}
