// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ChunkHolder): only what is called.
package net.minecraft.server.level;

public class ChunkHolder {
    public interface ChunkLoadingFailure {
    }
}
