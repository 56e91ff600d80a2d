// Stand-in for Forge's single-player runtime: loads the mod as FML does, runs the integrated server with its
// levels and one logged-in operator, and a client beside it on the same thread, at 20 ticks a second.
package standin.game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.registries.RegistryManager;
import net.minecraft.network.chat.Component;

public final class SinglePlayer {
    /** The libraries' own event subscribers and entries, which Forge would find in their jars (Immersive Portals is an optional mod present here). */
    private static final String[] LIBRARY_SUBSCRIBERS = {"net.threetag.palladium.PalladiumEventHandler",
            "net.threetag.palladium.entity.PalladiumAttributes",
            "net.threetag.palladium.client.PalladiumClientEvents", "top.theillusivec4.curios.common.CuriosEventHandler",
            "de.maxhenkel.voicechat.ForgeVoicechatMod",
            "qouteall.imm_ptl.core.platform_specific.IPModEntry"};
    private static boolean loaded;
    /** The key mappings the mod registered. */
    public static final List<KeyMapping> KEYS = new ArrayList<>();

    public final Server server;
    public final UUID playerId = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes());
    public final List<String> received = new ArrayList<>();
    private final ConcurrentLinkedQueue<String> typed = new ConcurrentLinkedQueue<>();

    static final class Server extends IntegratedServer {
        Server(Path world, RegistryAccess.Frozen registries) {
            super(world, registries);
            // The seed is 0 for every world, where the game uses the seed saved with the world;
            // structures are on and there is no bonus chest.
            WorldOptions options = new WorldOptions(0L, true, false);
            worldData = () -> options;
        }
        @Override public boolean m_6982_() { return false; }
        boolean boot() { return m_7038_(); }
        /** What the client sends is handled on the server's thread when its next tick drains its tasks, as over a connection. */
        void later(Runnable task) { m_6937_(m_6681_(task)); }
    }

    /** Loads the mod once per JVM, as FML does at game start, with the client-side events. */
    public static synchronized void load(String modClass) throws ReflectiveOperationException {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = SinglePlayer.class.getClassLoader();
        net.minecraft.server.Bootstrap.m_135870_();
        new ForgeMod();   // FML constructs Forge's own mod before any other
        for (String name : LIBRARY_SUBSCRIBERS) subscribe(Class.forName(name, true, loader));
        ModLoader.load(Class.forName(modClass, true, loader));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Minecraft minecraft = Minecraft.m_91087_();
        Map<EntityType<?>, EntityRendererProvider<?>> entities = new HashMap<>();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities = new HashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(entities, blockEntities));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.m_91290_(), minecraft.m_91291_(),
                minecraft.m_91289_(), null, minecraft.m_91098_(), minecraft.m_167973_(), minecraft.f_91062_, minecraft.m_91304_());
        entities.forEach((type, provider) -> minecraft.m_91290_().f_114362_.put(type, provider.m_174009_(context)));
        blockEntities.forEach((type, provider) -> register(minecraft, type, provider));
        Map<String, EntityRenderer<? extends Player>> skins = minecraft.m_91290_().getSkinMap();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.m_91290_().f_114362_, skins, context));
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(Minecraft minecraft, BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) {
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(minecraft.m_167982_(),
                minecraft.m_91289_(), minecraft.m_91291_(), minecraft.m_91290_(), minecraft.m_167973_(), minecraft.f_91062_);
        minecraft.m_167982_().register((BlockEntityType) type, provider.m_173570_(context));
    }

    private static void subscribe(Class<?> type) {
        Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (subscriber != null) subscriber.bus().bus().register(type);
    }

    /** Starts the integrated server in the world folder, with every level the data declares, and logs in the player. */
    public SinglePlayer(Path world) throws IOException {
        ClasspathResourceManager data = new ClasspathResourceManager("data", SinglePlayer.class.getClassLoader());
        server = new Server(world, worldgen(data));
        // The overworld's biome source is a fixed plains (vanilla's multi-noise overworld is not stood in).
        server.addLevel(new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD, true, 0L,
                new NoiseBasedChunkGenerator(new FixedBiomeSource(new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains")), Biome.plains())),
                        Holder.m_205709_(new NoiseGeneratorSettings()))));
        // The Nether and the End get no chunk generator here, where the game generates both with
        // noise.
        server.addLevel(new ServerLevel(server, Level.f_46429_, DimensionType.NETHER, false, 0L, null));
        server.addLevel(new ServerLevel(server, Level.f_46430_, DimensionType.END, false, 0L, null));
        for (var entry : data.m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = entry.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(entry.getKey().m_135827_(), path.substring("dimension/".length(), path.length() - 5));
            JsonObject dimension;
            try (InputStream json = entry.getValue().m_215507_()) {
                dimension = JsonParser.parseString(new String(json.readAllBytes())).getAsJsonObject();
            }
            JsonObject generator = dimension.getAsJsonObject("generator");
            server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id), dimensionType(data, dimension),
                    generator.get("type").getAsString().equals("minecraft:noise"), 0L, generator(generator)));
        }
        // Forge runs the biome modifiers on each biome at server start: here, each level's fixed biome.
        for (ServerLevel level : server.m_129785_())
            if (level.m_7726_().m_8481_() != null && level.m_7726_().m_8481_().m_62218_() instanceof FixedBiomeSource fixed)
                for (Object modifier : server.m_206579_().m_175515_(ResourceKey.m_135788_(new ResourceLocation("forge", "biome_modifier"))))
                    ((BiomeModifier) modifier).modify(fixed.biome(), fixed.biome().m_203334_().m_47536_());
        if (!server.boot()) throw new IllegalStateException("The integrated server did not start");
        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(playerId, "Dev");
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        // The player always starts at 0.5, 64, 0.5, not at the world's spawn point or a saved
        // position as in the game.
        player.m_6034_(0.5D, 64.0D, 0.5D);
        server.m_6846_().m_5749_(profile);
        Connection connection = new Connection();
        connection.setReceiver(packet -> {
            // Of what the server sends, only system chat reaches this client and is printed; the
            // game's client handles every packet.
            if (packet instanceof ClientboundSystemChatPacket chat) show((chat.overlay() ? "[action bar] " : "") + chat.content().getString());
        });
        Minecraft.screenListener = screen -> show("[screen] " + screen.m_96628_().getString());
        LocalConnection.serverExecutor = server::later;
        LocalConnection.clientPlayerOnServer = () -> server.m_6846_().m_11259_(playerId);
        LocalConnection.isLocalClient = candidate -> candidate.m_20148_().equals(playerId);
        server.m_6846_().m_11261_(connection, player);
        ClientPacketListener listener = new ClientPacketListener(profile);
        // Only the packet kinds matched below are handled; any other, such as a movement packet,
        // is dropped, where the game's server handles them all.
        listener.connect(packet -> {
            ServerPlayer target = player();
            if (target == null) return;
            if (packet instanceof ServerboundChatCommandPacket command) target.f_8906_.m_7388_(command);
            else if (packet instanceof ServerboundPlayerCommandPacket command) target.f_8906_.m_5681_(command);
            else if (packet instanceof ServerboundSetCarriedItemPacket carried) target.f_8906_.m_7798_(carried);
            else if (packet instanceof ServerboundClientCommandPacket command) target.f_8906_.handleClientCommand(command);
            else if (packet instanceof ServerboundInteractPacket interact) target.f_8906_.m_6946_(interact);
            else if (packet instanceof ServerboundUseItemOnPacket use) target.f_8906_.m_6371_(use);
            else if (packet instanceof ServerboundUseItemPacket use) target.f_8906_.m_5760_(use);
            else if (packet instanceof ServerboundPlayerActionPacket action) target.f_8906_.m_7502_(action);
        });
        ClientLevel level = new ClientLevel(overworld.m_46472_(), DimensionType.OVERWORLD);
        LocalPlayer local = new LocalPlayer(Minecraft.m_91087_(), level, listener);
        local.m_20084_(playerId);
        level.m_104630_(player.m_19879_(), local);
        Minecraft.m_91087_().join(server, listener, level, local);
    }

    /**
     * The world's worldgen registries, loaded from data/<namespace>/worldgen as the game loads them with the world: configured
     * features (each decoded with the codec of its registered feature "type"), placed features (of a configured feature's id and
     * the placements stood in), structures (each decoded with the codec registered for its "type"), template pools (of single
     * pool elements), structure sets (of random_spread placements), in that order, as later ones name earlier ones; then
     * Forge's biome modifiers (data/<namespace>/forge/biome_modifier, forge:add_features).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegistryAccess.Frozen worldgen(ClasspathResourceManager data) throws IOException {
        RegistryAccess.Frozen registries = new RegistryAccess.ImmutableRegistryAccess(Map.of());
        for (String kind : List.of("worldgen/configured_feature", "worldgen/placed_feature", "worldgen/structure", "worldgen/template_pool",
                "worldgen/structure_set", "forge/biome_modifier")) {
            ResourceKey<Registry<Object>> registry = ResourceKey.m_135788_(kind.startsWith("forge/") ? new ResourceLocation("forge", kind.substring(6)) : new ResourceLocation(kind));
            for (var entry : data.m_214159_(kind, id -> id.m_135815_().endsWith(".json")).entrySet()) {
                String path = entry.getKey().m_135815_();
                ResourceLocation id = new ResourceLocation(entry.getKey().m_135827_(), path.substring((kind + "/").length(), path.length() - 5));
                JsonObject json;
                try (InputStream in = entry.getValue().m_215507_()) {
                    json = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
                }
                Object value = switch (kind) {
                    case "worldgen/configured_feature" -> ((Feature<?>) RegistryManager.ACTIVE.getRegistry((ResourceKey) Registries.f_256833_)
                            .getValue(new ResourceLocation(json.get("type").getAsString()))).configuredCodec().decode(json);
                    case "worldgen/placed_feature" -> placedFeature(json, registries);
                    case "worldgen/structure" -> ((StructureType<?>) RegistryManager.ACTIVE.getRegistry((ResourceKey) Registries.f_256938_)
                            .getValue(new ResourceLocation(json.get("type").getAsString()))).m_226879_().decode(json);
                    case "worldgen/template_pool" -> templatePool(json);
                    case "worldgen/structure_set" -> structureSet(json, registries);
                    default -> biomeModifier(json, registries);
                };
                ((MappedRegistry<Object>) registries.m_175515_(registry)).m_255290_(ResourceKey.m_135785_(registry, id), value);
            }
        }
        return registries;
    }

    private static final ResourceKey<Registry<ConfiguredFeature<?, ?>>> CONFIGURED_FEATURES = ResourceKey.m_135788_(new ResourceLocation("worldgen/configured_feature"));
    private static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURES = ResourceKey.m_135788_(new ResourceLocation("worldgen/placed_feature"));

    /** A placed feature: its configured feature by id, and its placement of rarity_filter, in_square, heightmap and biome modifiers. */
    private static PlacedFeature placedFeature(JsonObject json, RegistryAccess registries) {
        List<PlacementModifier> placement = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("placement")) {
            JsonObject modifier = element.getAsJsonObject();
            placement.add(switch (modifier.get("type").getAsString()) {
                case "minecraft:rarity_filter" -> new RarityFilter(modifier.get("chance").getAsInt());
                case "minecraft:in_square" -> new InSquarePlacement();
                case "minecraft:heightmap" -> new HeightmapPlacement(Heightmap.Types.valueOf(modifier.get("heightmap").getAsString()));
                case "minecraft:biome" -> new BiomeFilter();
                // Vanilla's other placement types, such as count or height_range, throw here.
                default -> throw new IllegalArgumentException("Placement modifier not stood in: " + modifier.get("type"));
            });
        }
        return new PlacedFeature(registries.m_175515_(CONFIGURED_FEATURES).m_246971_(ResourceKey.m_135785_(CONFIGURED_FEATURES,
                new ResourceLocation(json.get("feature").getAsString()))), placement);
    }

    /** A Forge biome modifier: forge:add_features, of "biomes" (an id, a list or a #tag) and placed "features" (an id or a list) at a "step". */
    @SuppressWarnings("unchecked")
    private static BiomeModifier biomeModifier(JsonObject json, RegistryAccess registries) {
        // Only forge:add_features is accepted; Forge also has modifiers that remove features or
        // add and remove spawns, which throw here.
        if (!json.get("type").getAsString().equals("forge:add_features"))
            throw new IllegalArgumentException("Biome modifier not stood in: " + json.get("type"));
        List<Holder<PlacedFeature>> features = new ArrayList<>();
        JsonElement ids = json.get("features");
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids))
            features.add(registries.m_175515_(PLACED_FEATURES).m_246971_(ResourceKey.m_135785_(PLACED_FEATURES, new ResourceLocation(id.getAsString()))));
        return new ForgeBiomeModifiers.AddFeaturesBiomeModifier(RegistryCodecs.m_206277_(Registries.f_256952_).decode(json.get("biomes")),
                HolderSet.direct(features.toArray(Holder[]::new)), GenerationStep.Decoration.valueOf(json.get("step").getAsString().toUpperCase(Locale.ROOT)));
    }

    private static StructureTemplatePool templatePool(JsonObject json) {
        List<SinglePoolElement> templates = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("elements")) {
            ResourceLocation location = new ResourceLocation(entry.getAsJsonObject().getAsJsonObject("element").get("location").getAsString());
            for (int i = entry.getAsJsonObject().get("weight").getAsInt(); i > 0; i--) templates.add(new SinglePoolElement(location));
        }
        return new StructureTemplatePool(templates);
    }

    private static StructureSet structureSet(JsonObject json, RegistryAccess registries) {
        List<StructureSet.StructureSelectionEntry> structures = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("structures")) {
            ResourceLocation id = new ResourceLocation(entry.getAsJsonObject().get("structure").getAsString());
            structures.add(new StructureSet.StructureSelectionEntry(registries.m_175515_(Registries.f_256944_).m_246971_(ResourceKey.m_135785_(Registries.f_256944_, id)),
                    entry.getAsJsonObject().get("weight").getAsInt()));
        }
        JsonObject placement = json.getAsJsonObject("placement");
        return new StructureSet(structures, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(),
                placement.has("spread_type") && placement.get("spread_type").getAsString().equals("triangular"), placement.get("salt").getAsInt()));
    }

    /**
     * The dimension's chunk generator, decoded with the codec the mod registered for its type. A noise generator keeps its
     * settings' key and its biome source (its level is flat like the overworld); vanilla's other generators are not stood in (null): a flat one
     * here has no layers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ChunkGenerator generator(JsonObject json) {
        if (json.get("type").getAsString().equals("minecraft:noise"))
            return new NoiseBasedChunkGenerator(BiomeSource.f_47888_.decode(json.get("biome_source")), new Holder.Reference<>(ResourceKey.m_135785_(
                    ResourceKey.m_135788_(new ResourceLocation("worldgen/noise_settings")), new ResourceLocation(json.get("settings").getAsString())), new NoiseGeneratorSettings()));
        Codec<? extends ChunkGenerator> codec = (Codec<? extends ChunkGenerator>) RegistryManager.ACTIVE.getRegistry((ResourceKey) Registries.f_256783_)
                .getValue(new ResourceLocation(json.get("type").getAsString()));
        return codec == null ? null : codec.decode(json);
    }

    private static DimensionType dimensionType(ClasspathResourceManager data, JsonObject dimension) throws IOException {
        ResourceLocation typeId = new ResourceLocation(dimension.get("type").getAsString());
        var typeFile = data.m_213713_(new ResourceLocation(typeId.m_135827_(), "dimension_type/" + typeId.m_135815_() + ".json"));
        // A type with no file in the classpath data, such as one of vanilla's built-in types,
        // becomes the overworld type; the game would load vanilla's own definition.
        if (typeFile.isEmpty()) return DimensionType.OVERWORLD;
        try (InputStream in = typeFile.get().m_215507_()) {
            JsonObject type = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
            // Only ultrawarm, min_y and height are read; the game's dimension type also takes
            // light, ceiling, bed and other fields from the file, and a missing ultrawarm counts
            // as false here.
            return new DimensionType(type.has("ultrawarm") && type.get("ultrawarm").getAsBoolean(), type.get("min_y").getAsInt(), type.get("height").getAsInt());
        }
    }

    private void show(String line) {
        synchronized (received) { received.add(line); }
        System.out.println(line);
    }

    public ServerPlayer player() { return server.m_6846_().m_11259_(playerId); }

    /** What the player types in chat; a line that starts with "/" is a command. Taken on the next tick. */
    public void type(String line) { typed.add(line); }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        for (String line; (line = typed.poll()) != null; ) chat(line);
        server.m_5705_(() -> true);
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = player();
        if (player != null && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            minecraft.f_91074_.m_146922_(player.m_146908_());
            minecraft.f_91074_.m_146926_(player.m_146909_());
            // The inventory sync: the local player holds and wears what the server player does.
            minecraft.f_91074_.m_150109_().f_35977_ = player.m_150109_().f_35977_;
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (!ItemStack.m_41728_(minecraft.f_91074_.m_6844_(slot), player.m_6844_(slot))) minecraft.f_91074_.m_8061_(slot, player.m_6844_(slot).m_41777_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.f_91063_.m_109087_(1.0F);
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        else minecraft.m_91279_();
        minecraft.f_91063_.m_109148_();
        if (minecraft.f_91073_ != null) minecraft.f_91073_.m_104804_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // The client moves its player by its movement input and sends the position; here the server moves the
        // player, so it walks and jumps by that input on its next tick.
        if (player != null && minecraft.f_91074_ != null) {
            player.f_20900_ = minecraft.f_91074_.f_108618_.f_108566_;
            player.f_20902_ = minecraft.f_91074_.f_108618_.f_108567_;
            player.m_6862_(minecraft.f_91074_.f_108618_.f_108572_);
        }
    }

    private void chat(String line) {
        ServerPlayer player = player();
        if (player == null) return;
        if (line.startsWith("/")) {
            player.f_8906_.m_7388_(new ServerboundChatCommandPacket(line.substring(1)));
            server.m_18699_();
            return;
        }
        Component message = Component.m_237113_("<" + player.m_36316_().getName() + "> " + line);
        ServerChatEvent event = new ServerChatEvent(player, line, message);
        if (!MinecraftForge.EVENT_BUS.post(event)) server.m_6846_().m_240416_(event.getMessage(), false);
    }

    /** Stops the server, which saves the world. */
    public void stop() { server.m_7041_(); }
}
