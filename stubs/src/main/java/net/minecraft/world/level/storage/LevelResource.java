// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.LevelResource): only what is called.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** PLAYER_DATA_DIR */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }
    @Override public String toString() { return "/" + id; }
}
