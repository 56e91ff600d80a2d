// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.MultiBufferSource): only what is called.
// BufferSource fills real BufferBuilders per render type; ending a batch discards the mesh instead of drawing it.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(new HashMap<>(), builder);
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new BufferSource(builder, fixedBuffers);
    }

    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        protected Optional<RenderType> f_109906_ = Optional.empty();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = builder;
            this.f_109905_ = new LinkedHashMap<>(fixedBuffers);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            Optional<RenderType> asOptional = Optional.of(type);
            BufferBuilder builder = getBuilderRaw(type);
            if (!f_109906_.equals(asOptional)) {
                if (f_109906_.isPresent() && !f_109905_.containsKey(f_109906_.get())) m_109912_(f_109906_.get());
                f_109906_ = asOptional;
            }
            // Whether to begin the builder is judged by its building flag; the game keeps a set of
            // started builders instead.
            if (!builder.m_85732_()) builder.m_166779_(type.m_173186_(), type.m_110508_());
            return builder;
        }

        private BufferBuilder getBuilderRaw(RenderType type) {
            return f_109905_.getOrDefault(type, f_109904_);
        }

        public void m_173043_() {
            f_109906_.ifPresent(type -> {
                if (!f_109905_.containsKey(type)) m_109912_(type);
            });
            f_109906_ = Optional.empty();
        }

        public void m_109911_() {
            m_173043_();
            for (RenderType type : f_109905_.keySet()) m_109912_(type);
        }

        public void m_109912_(RenderType type) {
            BufferBuilder builder = getBuilderRaw(type);
            boolean current = f_109906_.equals(Optional.of(type));
            if ((current || builder != f_109904_) && builder.m_85732_()) {
                builder.m_231175_().m_231200_();
                if (current) f_109906_ = Optional.empty();
            }
        }
    }
}
