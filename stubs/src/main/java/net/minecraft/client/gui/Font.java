// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.Font): only what is called. No glyphs are loaded:
// every character is measured as the default font's usual 6-pixel advance, and drawing draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    private static final int ADVANCE = 6;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * ADVANCE;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / ADVANCE);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /**
     * Styles are dropped and a word wider than the line stays whole here; Minecraft's splitter
     * keeps styles and breaks such words.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, width / ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(Component.m_237113_(line.toString()).m_7532_());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(Component.m_237113_(line.toString()).m_7532_());
        }
        return lines;
    }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
