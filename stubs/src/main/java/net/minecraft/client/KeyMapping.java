// Stand-in for Minecraft 1.20.1 (net.minecraft.client.KeyMapping): only what is called.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.defaultKey = this.key;
        this.category = category;
    }

    public boolean m_90857_() {
        return isDown;
    }

    /**
     * Counts each press as a click here; Minecraft counts clicks in its static click method
     * instead.
     */
    public void m_7249_(boolean down) {
        if (down && !isDown) clickCount++;
        this.isDown = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
