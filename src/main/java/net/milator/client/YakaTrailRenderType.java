/*
 * Declares the quad render type used by the yaka trail mesher, with vertex format
 * DefaultVertexFormat.f_85815_ and a 262144-byte buffer. The private constructor is never called.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

public final class YakaTrailRenderType extends RenderType {
    private YakaTrailRenderType() {
        super("yaka_trail", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
                () -> { }, () -> { });
    }

    /**
     * Built through m_173215_ from a composite state of shader, transparency, cull, depth,
     * write-mask and layering settings.
     */
    public static final RenderType LINE =
            m_173215_("sbs_yaka_trail", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 262144,
                    false, true, RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false));
}
