// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.Resource): only what is called.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;

    /**
     * The game's constructor takes a PackResources, not an id string, and a metadata supplier.
     */
    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }
    public InputStream m_215507_() throws IOException { return streamSupplier.get(); }
    public BufferedReader m_215508_() throws IOException { return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8)); }

    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
