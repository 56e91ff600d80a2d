// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexFormat): only what is called.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no equals or hashCode, so two formats are equal only if they are the same object; the game's
 * VertexFormat compares vertex size and element map.
 */
public class VertexFormat {
    private final Map<String, VertexFormatElement> elementMapping;
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(Map<String, VertexFormatElement> elementMapping) {
        this.elementMapping = new LinkedHashMap<>(elementMapping);
        this.elements = new ArrayList<>(elementMapping.values());
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).m_86050_();
        }
        this.vertexSize = offset;
    }

    public int m_86020_() {
        return vertexSize;
    }

    /** Byte offset of the first element with this usage and index, or -1 if the format has none. */
    int offsetOf(VertexFormatElement.Usage usage, int index) {
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement element = elements.get(i);
            if (element.m_86048_() == usage && element.m_166966_() == index) return offsets[i];
        }
        return -1;
    }

    @Override
    public String toString() {
        return "format: " + elementMapping.keySet();
    }

    public enum Mode {
        LINES(2, 2, false), LINE_STRIP(2, 1, true), DEBUG_LINES(2, 2, false), DEBUG_LINE_STRIP(2, 1, true),
        TRIANGLES(3, 3, false), TRIANGLE_STRIP(3, 1, true), TRIANGLE_FAN(3, 1, true), QUADS(4, 4, false);

        public final int f_166946_;
        public final int f_166947_;
        public final boolean f_231233_;

        Mode(int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.f_166946_ = primitiveLength;
            this.f_166947_ = primitiveStride;
            this.f_231233_ = connectedPrimitives;
        }

        public int m_166958_(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }
}
