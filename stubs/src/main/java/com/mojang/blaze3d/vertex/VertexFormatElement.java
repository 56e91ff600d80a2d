// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexFormatElement): only what the stand-in needs.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final int index;
    private final Type type;
    private final Usage usage;
    private final int count;

    /**
     * Skips the game's check, which throws unless index is 0 or usage is UV.
     */
    public VertexFormatElement(int index, Type type, Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public int m_166966_() { return index; }
    public Usage m_86048_() { return usage; }
    public int m_86050_() { return type.m_86074_() * count; }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int m_86074_() {
            return size;
        }
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, PADDING, GENERIC
    }
}
