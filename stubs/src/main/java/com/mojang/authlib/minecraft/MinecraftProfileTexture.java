// Stand-in for authlib (com.mojang.authlib.minecraft.MinecraftProfileTexture): only what is called.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() { return url; }
    /**
     * This keeps any file extension after the last slash, while authlib's getHash strips it.
     */
    public String getHash() { int i = url.lastIndexOf('/'); return i < 0 ? url : url.substring(i + 1); }
    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }

    public enum Type { SKIN, CAPE, ELYTRA }
}
