// Stand-in for Minecraft 1.20.1 (net.minecraft.server.MinecraftServer): only what is called, plus start-up and stop
// (Forge lifecycle, command and reload events) and a tick loop at 20 ticks a second (server and level tick events).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraftforge.fml.LogicalSide;

public abstract class MinecraftServer extends ReentrantBlockableEventLoop<TickTask> implements CommandSource, AutoCloseable {
    public static final int TICK_MILLIS = 50;

    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    protected final Path worldDirectory;
    protected final RegistryAccess.Frozen registries;
    protected final GameProfileCache profileCache = new GameProfileCache();
    protected final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final LootDataManager lootData = new LootDataManager();
    private final RecipeManager recipes = new RecipeManager();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager(new ClasspathResourceManager("data", MinecraftServer.class.getClassLoader()));
    protected Thread serverThread;
    protected PlayerList playerList;
    protected Commands commands;
    protected WorldData worldData;
    private int tickCount;
    private boolean pvp = true;
    private volatile boolean running = true;
    private volatile boolean stopped;

    protected MinecraftServer(Path worldDirectory, RegistryAccess.Frozen registries) {
        super("Server");
        this.worldDirectory = worldDirectory;
        this.registries = registries;
        this.serverThread = Thread.currentThread();
    }

    @Override protected TickTask m_6681_(Runnable runnable) { return new TickTask(tickCount, runnable); }
    @Override protected Thread m_6304_() { return serverThread; }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public PlayerList m_6846_() { return playerList; }
    public Commands m_129892_() { return commands; }
    public GameProfileCache m_129927_() { return profileCache; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public LootDataManager m_278653_() { return lootData; }
    public RecipeManager m_129894_() { return recipes; }
    public RegistryAccess.Frozen m_206579_() { return registries; }
    /** The structure templates, from the class path's data/. */
    public StructureTemplateManager getStructureManager() { return structureTemplates; }
    public WorldData m_129910_() { return worldData; }
    public GameRules m_129900_() { return m_129783_().m_46469_(); }
    public Path m_129843_(LevelResource resource) { return worldDirectory.resolve(resource.m_78187_()).normalize(); }
    public int m_129921_() { return tickCount; }
    public boolean m_129799_() { return pvp; }
    public boolean m_129918_() { return stopped; }
    public String[] m_7641_() { return playerList == null ? new String[0] : playerList.m_11307_(); }
    public abstract boolean m_6982_();
    /**
     * Fixed at 4 here, where a dedicated server in the game reads it from op-permission-level in
     * server.properties.
     */
    public int m_7022_() { return 4; }
    public int m_129944_(com.mojang.authlib.GameProfile profile) { return playerList != null && playerList.m_11303_(profile) ? m_7022_() : 0; }

    /**
     * The message goes to standard output, where the game writes it to its server log.
     */
    @Override public void m_213846_(Component message) { System.out.println("[Server] " + message.getString()); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return false; }

    /** One server tick: queued tasks, Forge's START server tick, each level (with level tick events), players' connections, END. */
    public void m_5705_(BooleanSupplier haveTime) {
        // Queued tasks run at the start of the tick here, while the game runs them between ticks.
        // This tick also never autosaves, though the game's tick saves the world every few
        // minutes.
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        tickCount++;
        m_5703_(haveTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }

    /**
     * Only the levels and the player list tick here, while the game's tickChildren also ticks
     * command functions and the network connection.
     */
    public void m_5703_(BooleanSupplier haveTime) {
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        if (playerList != null) playerList.m_11288_();
    }

    /** Stand-in helper: the embedding code adds each level before the server starts. */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    /**
     * Start-up: level.dat's game rules and time (Time, DayTime), Forge's about-to-start hook (server config), the command tree (RegisterCommandsEvent),
     * the loot tables, recipes, loot modifiers and data reload listeners (AddReloadListenerEvent) over the class path's data/, the player list,
     * then ServerStartedEvent.
     */
    protected boolean m_7038_() {
        serverThread = Thread.currentThread();
        java.io.File levelData = worldDirectory.resolve("level.dat").toFile();
        if (levelData.exists()) {
            try {
                net.minecraft.nbt.CompoundTag data = net.minecraft.nbt.NbtIo.m_128937_(levelData).m_128469_("Data");
                m_129900_().load(data.m_128469_("GameRules"));
                for (ServerLevel level : levels.values()) level.setTime(data.m_128454_("Time"), data.m_128454_("DayTime"));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        ServerLifecycleHooks.handleServerAboutToStart(this);
        commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.m_255112_(registries));
        m_129861_(new ClasspathResourceManager("data", MinecraftServer.class.getClassLoader()));
        if (playerList == null) playerList = new PlayerList(this, 8);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        return true;
    }

    /** Loads the loot tables, the recipes and Forge's global loot modifiers, then runs every data reload listener the mod adds through AddReloadListenerEvent, on this thread. */
    public void m_129861_(ResourceManager resources) {
        lootData.reload(resources);
        recipes.reload(resources);
        ForgeHooks.LOOT_MODIFIERS.reload(resources);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        // The barrier passes each preparation straight through, so each listener prepares and
        // applies before the next one starts. In the game, every listener's preparation finishes
        // before any listener applies.
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.m_5540_(barrier, resources, ProfilerFiller.f_18574_, ProfilerFiller.f_18574_, Runnable::run, Runnable::run).join();
        }
    }

    /** Stop: ServerStoppingEvent, every player logged out, the levels saved, level.dat written (game rules, Time, DayTime), then the levels unloaded (LevelEvent.Unload), ServerStoppedEvent and Forge's stopped hook. */
    public void m_7041_() {
        if (stopped) return;
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        if (playerList != null) for (ServerPlayer player : new java.util.ArrayList<>(playerList.m_11314_())) playerList.m_11286_(player);
        for (ServerLevel level : levels.values()) level.save();
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        // level.dat gets only these three fields, far fewer than the game's level data holds.
        data.m_128365_("GameRules", m_129900_().m_46163_());
        data.m_128356_("Time", m_129783_().m_46467_());
        data.m_128356_("DayTime", m_129783_().m_46468_());
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.m_128365_("Data", data);
        try {
            java.nio.file.Files.createDirectories(worldDirectory);
            net.minecraft.nbt.NbtIo.m_128944_(root, worldDirectory.resolve("level.dat").toFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(level));
            level.close();
        }
        stopped = true;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.handleServerStopped(this);
    }

    @Override public void close() { m_7041_(); }
}
