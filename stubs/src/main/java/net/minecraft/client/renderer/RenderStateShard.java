// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderStateShard): only what is called. Shards carry a name and set up nothing.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    private static final Runnable NOTHING = () -> { };

    protected static final ShaderStateShard f_173104_ = new ShaderStateShard("position_color");
    protected static final ShaderStateShard f_173103_ = new ShaderStateShard("no_shader");
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", NOTHING, NOTHING);
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target", NOTHING, NOTHING);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110155_ = new OverlayStateShard(false);
    protected static final EmptyTextureStateShard f_110147_ = new EmptyTextureStateShard();

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + enabled + "]";
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * Takes a label instead of the game's shader supplier, so no shader is ever bound.
         */
        public ShaderStateShard(String name) {
            super("shader[" + name + "]", NOTHING, NOTHING);
        }

        public ShaderStateShard() {
            this("none");
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", NOTHING, NOTHING, cull);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;

        /**
         * The int is dropped here; the game passes it to the depth function on setup.
         */
        public DepthTestStateShard(String functionName, int function) {
            super("depth_test", NOTHING, NOTHING);
            this.functionName = functionName;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + functionName + "]";
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * Both flags are dropped; in the game they decide colour and depth writes.
         */
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", NOTHING, NOTHING);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", NOTHING, NOTHING, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", NOTHING, NOTHING, overlay);
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("no_texture", NOTHING, NOTHING);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final net.minecraft.resources.ResourceLocation texture;

        /**
         * Blur and mipmap are ignored and nothing is bound; the game's shard keeps them, binds the
         * texture, and shows both flags in toString.
         */
        public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = texture;
        }

        @Override
        public String toString() {
            return "texture[" + texture + "]";
        }
    }
}
