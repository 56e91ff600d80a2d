// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferBuilder): only what is called.
// Writes real vertex bytes in the format's layout (native order) so finished meshes can be read back; nothing is uploaded.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferBuilder implements VertexConsumer {
    private ByteBuffer buffer;
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private int vertexStart;
    private int positionOffset = -1, colorOffset = -1, uv0Offset = -1, uv1Offset = -1, uv2Offset = -1, normalOffset = -1;
    private boolean defaultColorSet;
    private int defaultR, defaultG, defaultB, defaultA;

    public BufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
        this.vertexStart = 0;
        // Each setter writes at vertexStart plus these offsets, so elements may come in any order,
        // unlike the real builder, which steps through the format's elements in sequence.
        this.positionOffset = format.offsetOf(VertexFormatElement.Usage.POSITION, 0);
        this.colorOffset = format.offsetOf(VertexFormatElement.Usage.COLOR, 0);
        this.uv0Offset = format.offsetOf(VertexFormatElement.Usage.UV, 0);
        this.uv1Offset = format.offsetOf(VertexFormatElement.Usage.UV, 1);
        this.uv2Offset = format.offsetOf(VertexFormatElement.Usage.UV, 2);
        this.normalOffset = format.offsetOf(VertexFormatElement.Usage.NORMAL, 0);
        ensureCapacity(format.m_86020_());
    }

    public boolean m_85732_() {
        return building;
    }

    private void ensureCapacity(int extra) {
        if (vertexStart + extra <= buffer.capacity()) return;
        int size = buffer.capacity();
        while (size < vertexStart + extra) size *= 2;
        ByteBuffer grown = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        buffer.position(0).limit(vertexStart);
        grown.put(buffer);
        buffer.clear();
        grown.clear();
        buffer = grown;
    }

    private void checkBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    public RenderedBuffer m_231175_() {
        checkBuilding();
        building = false;
        ByteBuffer data = ByteBuffer.allocate(vertices * format.m_86020_()).order(ByteOrder.nativeOrder());
        data.put(0, buffer, 0, data.capacity());
        DrawState state = new DrawState(format, vertices, mode.m_166958_(vertices), mode);
        vertexStart = 0;
        return new RenderedBuffer(data, state);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        checkBuilding();
        if (positionOffset >= 0) {
            buffer.putFloat(vertexStart + positionOffset, (float) x);
            buffer.putFloat(vertexStart + positionOffset + 4, (float) y);
            buffer.putFloat(vertexStart + positionOffset + 8, (float) z);
        }
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        checkBuilding();
        if (defaultColorSet) throw new IllegalStateException();
        putColor(r, g, b, a);
        return this;
    }

    private void putColor(int r, int g, int b, int a) {
        if (colorOffset < 0) return;
        buffer.put(vertexStart + colorOffset, (byte) r);
        buffer.put(vertexStart + colorOffset + 1, (byte) g);
        buffer.put(vertexStart + colorOffset + 2, (byte) b);
        buffer.put(vertexStart + colorOffset + 3, (byte) a);
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        checkBuilding();
        if (uv0Offset >= 0) {
            buffer.putFloat(vertexStart + uv0Offset, u);
            buffer.putFloat(vertexStart + uv0Offset + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        checkBuilding();
        if (uv1Offset >= 0) {
            buffer.putShort(vertexStart + uv1Offset, (short) u);
            buffer.putShort(vertexStart + uv1Offset + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        checkBuilding();
        if (uv2Offset >= 0) {
            buffer.putShort(vertexStart + uv2Offset, (short) u);
            buffer.putShort(vertexStart + uv2Offset + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        checkBuilding();
        if (normalOffset >= 0) {
            buffer.put(vertexStart + normalOffset, normalIntValue(x));
            buffer.put(vertexStart + normalOffset + 1, normalIntValue(y));
            buffer.put(vertexStart + normalOffset + 2, normalIntValue(z));
        }
        return this;
    }

    private static byte normalIntValue(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 255);
    }

    @Override
    public void m_5752_() {
        checkBuilding();
        if (defaultColorSet) putColor(defaultR, defaultG, defaultB, defaultA);
        // Elements never set keep whatever bytes are already in the buffer; the real builder
        // throws if any element of the vertex was not filled.
        vertices++;
        vertexStart += format.m_86020_();
        ensureCapacity(format.m_86020_());
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        this.defaultR = r;
        this.defaultG = g;
        this.defaultB = b;
        this.defaultA = a;
        this.defaultColorSet = true;
    }

    @Override
    public void m_141991_() {
        this.defaultColorSet = false;
    }

    public record DrawState(VertexFormat f_85733_, int f_85734_, int f_85735_, VertexFormat.Mode f_85736_) {
    }

    public class RenderedBuffer {
        private final ByteBuffer data;
        private final DrawState drawState;
        private boolean released;

        RenderedBuffer(ByteBuffer data, DrawState drawState) {
            this.data = data;
            this.drawState = drawState;
        }

        public ByteBuffer m_231196_() {
            if (released) throw new IllegalStateException("Buffer has already been released!");
            return data.duplicate().order(ByteOrder.nativeOrder());
        }

        public DrawState m_231198_() {
            return drawState;
        }

        public void m_231200_() {
            released = true;
        }
    }
}
