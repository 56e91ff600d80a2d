/*
 * Holds ENERGY, a static quad-mode render type built from the format, shards and factory inherited
 * from RenderType.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

public final class NegativeElectricRenderType extends RenderType {
    /**
     * No code here creates an instance; ENERGY is static and needs none.
     */
    private NegativeElectricRenderType() { super("negative_current", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {}); }
    public static final RenderType ENERGY = m_173215_("sbs_negative_current", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 262144, false, true, RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false));
}
