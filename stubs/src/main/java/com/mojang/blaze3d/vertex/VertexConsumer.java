// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexConsumer): only what is called. Draws nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int r, int g, int b, int a);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int r, int g, int b, int a);

    void m_141991_();

    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(r, g, b, a);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }

    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer m_85969_(int packed) {
        return m_7120_(packed & 65535, packed >> 16 & 65535);
    }

    default VertexConsumer m_86008_(int packed) {
        return m_7122_(packed & 65535, packed >> 16 & 65535);
    }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector4f v = matrix.transform(new org.joml.Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }

    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        org.joml.Vector3f v = matrix.transform(new org.joml.Vector3f(x, y, z));
        return m_5601_(v.x(), v.y(), v.z());
    }
}
