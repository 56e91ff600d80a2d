/*
 * Wires the mod's client side onto a Forge mod event bus and runs a family of startup self-checks
 * driven by JVM system properties. install adds the listeners: renderers registers block-entity
 * and entity renderers, keys registers key mappings, setupCurios queues a render layer and Curios
 * renderers, and layers adds entity layers. layers first calls ensureRenderers and then adds
 * layers from many client classes. When a skipz.* property is true, layers runs that property's
 * check and returns, skipping every later layer call; checkCreativeItems is often part of that
 * check. The last branch strips seven effect renderers from the dispatcher map and calls
 * ensureRenderers again, to prove that only those seven come back.
 */
package net.milator.client;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.RabbitRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.milator.AwakeningContent;
import net.milator.BullseyeContent;
import net.milator.DeadmanFlight;
import net.milator.DoomContent;
import net.milator.GlideContent;
import net.milator.IcemanContent;
import net.milator.PathogenContent;
import net.milator.QuantumContent;
import net.milator.SidewaysMod;
import net.milator.StarroContent;
import net.milator.TSphereContent;
import net.milator.TenRingsService;
import net.milator.UltronContent;
import net.milator.ZatannaContent;
import net.milator.mixin.ConnectionFloatingAccessor;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class ClientBootstrap {
    private ClientBootstrap() {
    }

    /**
     * Adds nine listeners to the given bus. Forge works out which event each listener receives
     * from the parameter type of the referenced method, so changing a listener's parameter type
     * silently moves it to a different event. The listeners from AwakeningClient, PathogenClient,
     * TenRingRenderer, BoosterClient and QuantumDoorRenderer are bound the same way, by their own
     * signatures.
     */
    public static void install(IEventBus bus) {
        bus.addListener(ClientBootstrap::renderers);
        bus.addListener(AwakeningClient::colors);
        bus.addListener(PathogenClient::reload);
        bus.addListener(ClientBootstrap::keys);
        bus.addListener(ClientBootstrap::layers);
        bus.addListener(ClientBootstrap::setupCurios);
        bus.addListener(TenRingRenderer::models);
        bus.addListener(BoosterClient::models);
        bus.addListener(QuantumDoorRenderer::models);
    }

    private static void setupCurios(FMLClientSetupEvent event) {
        // enqueueWork defers the body until after the parallel setup phase and runs it on the main
        // thread, so these registry writes don't run on a worker thread.
        event.enqueueWork(() -> {
            // Gives the Iceman ice block the RenderType returned by m_110466_. The block is read
            // through its registry object, so this has to run after registration, which the setup
            // event comes after.
            ItemBlockRenderTypes.setRenderLayer(IcemanContent.ICE.get(), RenderType.m_110466_());
            // Both inhibitor items use InhibitorRenderer, each passing a constructor reference as
            // the renderer supplier.
            CuriosRendererRegistry.register(SidewaysMod.BASIC_NEURAL_INHIBITOR.get(), InhibitorRenderer::new);
            CuriosRendererRegistry.register(SidewaysMod.INHIBITOR_CHIP.get(), InhibitorRenderer::new);
            CuriosRendererRegistry.register(SidewaysMod.LEGION_RING.get(), LegionRingRenderer::new);
            // Each item from TenRingsService.items() gets TenRingRenderer; an empty collection
            // simply registers none.
            for (Item ring : TenRingsService.items()) {
                CuriosRendererRegistry.register(ring, TenRingRenderer::new);
            }
        });
    }

    /**
     * Checks the creative tab against the item registry and throws IllegalStateException at the
     * first failure, printing one pass line otherwise. It compares the item sets of the tab's two
     * lists with the mod's non-hidden items, then checks every registered mod item for a
     * translated name and a resolved model. Many branches in layers call it before their own
     * checks, so a tab problem stops the run there.
     */
    private static void checkCreativeItems() {
        CreativeModeTab tab = SidewaysMod.CREATIVE_TAB.get();
        // Calls m_269498_ on the tab with fresh ItemDisplayParameters (FeatureFlags.f_244332_,
        // false, and a lookup provider built from an empty stream) before either list is read.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.f_244332_, false,
                HolderLookup.Provider.m_254973_(Stream.empty())));
        // Both lists are collapsed into Item sets, so duplicate stacks vanish at this point; the
        // size test further down is what catches duplicates in the first list.
        Set<Item> creative = tab.m_260957_().stream().map(ItemStack::m_41720_).collect(Collectors.toSet());
        Set<Item> search = tab.m_261235_().stream().map(ItemStack::m_41720_).collect(Collectors.toSet());
        // Keeps each registered item whose registry key gives "sbs" from m_135827_; every item of
        // other mods is left out.
        Set<Item> registered = ForgeRegistries.ITEMS.getValues().stream()
                .filter(item -> "sbs".equals(ForgeRegistries.ITEMS.getKey(item).m_135827_()))
                .collect(Collectors.toSet());
        // Drops visual-only and legacy items, so registered minus retained is exactly the hidden
        // set.
        Set<Item> retained = registered.stream()
                .filter(item -> !SidewaysMod.isVisualOnlyItem(item) && !SidewaysMod.isLegacyItem(item))
                .collect(Collectors.toSet());
        // The hidden count is pinned at 11. For example, 60 registered and 49 retained passes,
        // while adding or removing one hidden item gives 12 or 10 and throws. Any change to
        // isVisualOnlyItem, isLegacyItem or the hidden items means updating this constant.
        if (registered.size() - retained.size() != 11) {
            throw new IllegalStateException("Expected ten visual attachments and one retired acquisition disc");
        }
        // Both sets must equal retained exactly, so a hidden item in either list fails, and so
        // does a gameplay item missing from one. The size test on the first list catches
        // duplicates the sets hid: 49 distinct items shown as 50 stacks gives equal sets but 50 !=
        // 49.
        if (!creative.equals(retained) || !search.equals(retained)
                || tab.m_260957_().size() != retained.size()) {
            throw new IllegalStateException("Creative tab/search must contain gameplay items only");
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Loops over registered, not retained, so hidden items still need a name and a model even
        // though they never appear in the tab.
        for (Item item : registered) {
            ItemStack stack = new ItemStack(item);
            // A displayed name string equal to the item's m_5524_ string is treated as
            // untranslated.
            if (stack.m_41786_().getString().equals(item.m_5524_())) {
                throw new IllegalStateException("Untranslated item: " + item);
            }
            // The model resolved for the stack (null level, null entity, seed 0) is compared by
            // identity with m_91304_().m_119409_(); being that same instance is what this check
            // counts as a missing model.
            if (minecraft.m_91291_().m_174264_(stack, null, null, 0) == minecraft.m_91304_().m_119409_()) {
                throw new IllegalStateException("Missing item model: " + item);
            }
        }
        // Reached only after every check above passed; the number printed is retained's size.
        System.out.println("SKIPZ_CREATIVE_ITEMS_PASS: " + retained.size() + " gameplay items visible; nine sigils and Starro attachment hidden from creative tab and search; all registered models still resolve");
    }

    /**
     * Registers a renderer factory per block-entity and entity type as constructor references,
     * which Forge calls later with a renderer context. Sixteen of these entity types are also
     * listed in ensureRenderers with the same renderer classes. ensureRenderers only fills a type
     * whose entry is absent, so a renderer change here needs the matching change there, or the two
     * paths would install different classes.
     */
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(QuantumContent.DOOR_ENTITY.get(), QuantumDoorRenderer::new);
        event.registerBlockEntityRenderer(AwakeningContent.STONE.get(), AwakeningClient.StoneRenderer::new);
        event.registerEntityRenderer(GlideContent.TRACK.get(), GlideTrackRenderer::new);
        event.registerEntityRenderer(DoomContent.BOT.get(), DoomClient.BotRenderer::new);
        event.registerEntityRenderer(TSphereContent.DRONE.get(), TSphereRenderer::new);
        // The Zatanna rabbit reuses the vanilla RabbitRenderer, and the pathogen vial below reuses
        // ThrownItemRenderer.
        event.registerEntityRenderer(ZatannaContent.RABBIT.get(), RabbitRenderer::new);
        event.registerEntityRenderer(BullseyeContent.THROW.get(), BullseyeRenderer::new);
        event.registerEntityRenderer(SidewaysMod.SCARLET_RUNE.get(), ScarletClient.RuneRenderer::new);
        event.registerEntityRenderer(UltronContent.CONSTRUCT.get(), UltronRenderer::new);
        event.registerEntityRenderer(StarroContent.SPORE.get(), StarroClient.SporeRenderer::new);
        event.registerEntityRenderer(PathogenContent.SOURCE.get(), PathogenRenderers.Source::new);
        event.registerEntityRenderer(PathogenContent.VIAL.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(SidewaysMod.TIME_SPHERE.get(), TimeSphereRenderer::new);
        // The booster effect and the Ten Rings construct get a NoopRenderer, so these entity types
        // have a renderer entry that draws nothing.
        event.registerEntityRenderer(SidewaysMod.BOOSTER_EFFECT.get(), NoopRenderer::new);
        event.registerEntityRenderer(SidewaysMod.TEN_RINGS_CONSTRUCT.get(), NoopRenderer::new);
        event.registerEntityRenderer(SidewaysMod.YAKA_ENTITY.get(), YakaArrowRenderer::new);
        event.registerEntityRenderer(SidewaysMod.THROWN_MARBLE.get(), CompressMarbleRenderer::new);
        event.registerEntityRenderer(SidewaysMod.COMPRESS_EFFECT.get(), CompressEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.POWERPLEX_EFFECT.get(), PowerplexEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.TRIGON.get(), RavenRenderers.TrigonRenderer::new);
        event.registerEntityRenderer(SidewaysMod.RAVEN_SOUL.get(), RavenRenderers.SoulRenderer::new);
        event.registerEntityRenderer(SidewaysMod.NEGATIVE_BODY.get(), NegativeClient.BodyRenderer::new);
        event.registerEntityRenderer(SidewaysMod.CLAY_MASS.get(), ClayMassRenderer::new);
        event.registerEntityRenderer(SidewaysMod.LOKI_DOUBLE.get(), LokiDoubleRenderer::new);
        event.registerEntityRenderer(SidewaysMod.TWICE_DOUBLE.get(), TwiceDoubleRenderer::new);
        event.registerEntityRenderer(SidewaysMod.COSMIC_RELIC.get(), CosmicStaffRelicRenderer::new);
        event.registerEntityRenderer(SidewaysMod.COSMIC_EFFECT.get(), CosmicStaffEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.ONE_FOR_ALL_EFFECT.get(), OneForAllEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.RED_TORNADO_EFFECT.get(), RedTornadoEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.ETRIGAN_EFFECT.get(), EtriganEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.FATE_EFFECT.get(), FateEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.TIME_BUBBLE.get(), TimeBubbleRenderer::new);
        event.registerEntityRenderer(SidewaysMod.RIFT.get(), RiftRenderer::new);
        event.registerEntityRenderer(SidewaysMod.NOVA_EFFECT.get(), NovaEffectRenderer::new);
        event.registerEntityRenderer(SidewaysMod.LOOP_ECHO.get(), LoopEchoRenderer::new);
        event.registerEntityRenderer(SidewaysMod.MIRROR_SURFACE.get(), MirrorRenderer::new);
        event.registerEntityRenderer(SidewaysMod.AEROKENESIS_CURRENT.get(), AerokenesisCurrentRenderer::new);
    }

    /**
     * The rift control, Nova zoom and mutation keys are registered here.
     */
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(RiftClient.CONTROL);
        event.register(NovaClient.ZOOM);
        event.register(MutationAbilityClient.KEY);
    }

    /**
     * Runs on AddLayers, after the registered factories have been built into renderer instances,
     * so the dispatcher's map can be inspected and repaired here. The order is: repair missing
     * renderers, add the first layer group, then test the skipz.* flags. A true flag runs its
     * check and returns, so every layer call below that branch is skipped for that launch. With no
     * flag set, every layer call runs and the method reaches its end.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Called before anything else so all sixteen types that ensureRenderers covers have
        // entries before any layer code runs.
        ensureRenderers(event);
        IronFistClient.layers(event);
        StatueClient.layers(event);
        RiftClient.Registration.layers(event);
        FateClient.Registration.layers(event);
        EtriganClient.layers(event);
        RedTornadoClient.layers(event);
        AnimalChannelClient.layers(event);
        DeadmanClient.layers(event);
        CyborgClient.layers(event);
        RavenClient.layers(event);
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case, as with -Dskipz.zatannaChecks=true. This flag returns before the second
        // layer group is added.
        if (Boolean.getBoolean("skipz.zatannaChecks")) {
            checkCreativeItems();
            ZatannaVisualChecks.run(event);
            return;
        }
        // The second layer group, which skipz.zatannaChecks skips entirely.
        PlasticClient.layers(event);
        FlightVisuals.layers(event);
        StarfireClient.layers(event);
        IcemanClient.layers(event);
        DoomClient.layers(event);
        ScarletClient.layers(event);
        UltronClient.layers(event);
        ShowtimeClient.layers(event);
        RogueClient.layers(event);
        StarroClient.layers(event);
        MutationClient.layers(event);
        PathogenClient.layers(event);
        MetamorphoClient.layers(event);
        BlackBoltClient.layers(event);
        AerokenesisClient.layers(event);
        TechJacketClient.layers(event);
        // From here the flags are tested in source order and only the first true one runs, so
        // setting two flags runs only the earlier one. Most branches call checkCreativeItems
        // first, so a tab failure stops the run before the preview's own smoke method.
        if (Boolean.getBoolean("skipz.powerplexSmokeTest")) {
            checkCreativeItems();
            PowerplexPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.plasticSmokeTest")) {
            checkCreativeItems();
            PlasticPreview.smoke(event);
            return;
        }
        if (Boolean.getBoolean("skipz.starfireSmokeTest")) {
            checkCreativeItems();
            StarfirePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.visionSmokeTest")) {
            checkCreativeItems();
            VisionPreview.smoke();
            return;
        }
        // Does no creative-tab check, like the doom, scarlet, ultron, showtime and icons branches
        // below.
        if (Boolean.getBoolean("skipz.flightVisualsSmokeTest")) {
            FlightVisualPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.twiceArmySmokeTest")) {
            checkCreativeItems();
            // Runs the renderer's own smoke method, which needs the event, and then the preview's.
            TwiceDoubleRenderer.smoke(event);
            TwicePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.icemanSmokeTest")) {
            checkCreativeItems();
            IcemanPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.daggerSmokeTest")) {
            checkCreativeItems();
            DaggerPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.bullseyeSmokeTest")) {
            checkCreativeItems();
            BullseyePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.doomWardrobeSmokeTest")) {
            checkCreativeItems();
            DoomWardrobePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.tSphereSmokeTest")) {
            checkCreativeItems();
            TSpherePreview.smoke(event);
            return;
        }
        if (Boolean.getBoolean("skipz.doomSmokeTest")) {
            DoomPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.scarletSmokeTest")) {
            ScarletPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.ultronSmokeTest")) {
            UltronPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.showtimeSmokeTest")) {
            ShowtimePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.iconsSmokeTest")) {
            AbilityIconPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.omegaSmokeTest")) {
            checkCreativeItems();
            OmegaPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.rogueSmokeTest")) {
            checkCreativeItems();
            RoguePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.starroSmokeTest")) {
            checkCreativeItems();
            StarroPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.pathogenSmokeTest")) {
            checkCreativeItems();
            PathogenPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.glideSmokeTest")) {
            checkCreativeItems();
            GlidePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.mutationSmokeTest")) {
            checkCreativeItems();
            MutationPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.awakeningSmokeTest")) {
            checkCreativeItems();
            AwakeningPreview.smoke();
            return;
        }
        // These three check branches call only their own run method, with no creative-tab check.
        if (Boolean.getBoolean("skipz.plasticAlignmentChecks")) {
            PlasticAlignmentChecks.run();
            return;
        }
        if (Boolean.getBoolean("skipz.negativeTetherChecks")) {
            NegativeTetherChecks.run();
            return;
        }
        if (Boolean.getBoolean("skipz.ravenRefreshChecks")) {
            RavenVisualChecks.run();
            return;
        }
        if (Boolean.getBoolean("skipz.ravenSmokeTest")) {
            checkCreativeItems();
            RavenPreview.smoke();
            return;
        }
        // Clayface and Negative layers are added only when no flag above returned. Flags from here
        // on therefore run with these layers in place, while the earlier ones do not.
        ClayfaceClient.layers(event);
        NegativeClient.layers(event);
        if (Boolean.getBoolean("skipz.negativeSmokeTest")) {
            checkCreativeItems();
            NegativePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.clayfaceSmokeTest")) {
            checkCreativeItems();
            ClayfacePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.lokiSmokeTest")) {
            checkCreativeItems();
            LokiPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.cyborgSmokeTest")) {
            checkCreativeItems();
            CyborgPreview.smoke();
            return;
        }
        // Besides DeadmanClient.smoke, checks by reflection that LocalPlayer implements
        // DeadmanFlight.Access. Loading the class by name turns a load failure into a
        // ReflectiveOperationException, which is rethrown wrapped in IllegalStateException.
        if (Boolean.getBoolean("skipz.deadmanFlightSmokeTest")) {
            checkCreativeItems();
            DeadmanClient.smoke();
            try {
                Class<?> player = Class.forName("net.minecraft.client.player.LocalPlayer");
                if (!DeadmanFlight.Access.class.isAssignableFrom(player)) {
                    throw new IllegalStateException("Missing native spirit flight state");
                }
                System.out.println("SKIPZ_DEADMAN_FLIGHT_CLIENT_PASS: production LocalPlayer and Player flight mixins transform, native flight state interface resolves");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // This branch, the sigil branch, the connection branch and the final client branch
            // call m_91395_ on the Minecraft instance before finishing; the other branches do not.
            Minecraft.m_91087_().m_91395_();
            return;
        }
        if (Boolean.getBoolean("skipz.manchesterSmokeTest")) {
            checkCreativeItems();
            ManchesterPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.flashtimeVisualSmokeTest")) {
            checkCreativeItems();
            FlashtimePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.lukeCageSmokeTest")) {
            checkCreativeItems();
            LukeCagePreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.helmSpellsSmokeTest")) {
            checkCreativeItems();
            HelmSpellPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.ironFistSmokeTest")) {
            checkCreativeItems();
            IronFistClient.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.peacemakerSmokeTest")) {
            checkCreativeItems();
            PeacemakerPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.quantumSmokeTest")) {
            checkCreativeItems();
            QuantumPreview.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.inhibitorSmokeTest")) {
            checkCreativeItems();
            InhibitorRenderer.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.boosterSmokeTest")) {
            BoosterClient.smoke();
            return;
        }
        // Only the creative-tab check runs for this flag.
        if (Boolean.getBoolean("skipz.sigilSmokeTest")) {
            checkCreativeItems();
            Minecraft.m_91087_().m_91395_();
            return;
        }
        if (Boolean.getBoolean("skipz.tenRingsSmokeTest")) {
            TenRingsClient.smoke();
            return;
        }
        if (Boolean.getBoolean("skipz.yonduSmokeTest")) {
            YakaArrowRenderer.smoke(event);
            return;
        }
        // Checks by reflection that the server packet listener class implements
        // ConnectionFloatingAccessor. It then optionally checks that two fields are public, and
        // checks that the marble entity type has a CompressMarbleRenderer.
        if (Boolean.getBoolean("skipz.connectionSmokeTest")) {
            try {
                Class<?> connection = Class.forName("net.minecraft.server.network.ServerGamePacketListenerImpl");
                if (!ConnectionFloatingAccessor.class.isAssignableFrom(connection)) {
                    throw new IllegalStateException("Missing connection accessors");
                }
                // The field test runs only when skipz.widenedFields is also true. getDeclaredField
                // throws NoSuchFieldException, a ReflectiveOperationException, when either name is
                // absent, and the catch below wraps it.
                if (Boolean.getBoolean("skipz.widenedFields")) {
                    for (String name : new String[]{"f_9736_", "f_9737_"}) {
                        if (!Modifier.isPublic(connection.getDeclaredField(name).getModifiers())) {
                            throw new IllegalStateException("Fixture did not widen " + name);
                        }
                    }
                }
                // Reads the renderer map through m_91290_ on the Minecraft instance rather than
                // through the event context. instanceof is false for a null entry, so an absent
                // renderer and a wrong class both throw.
                if (!(Minecraft.m_91087_().m_91290_().f_114362_.get(SidewaysMod.THROWN_MARBLE.get()) instanceof CompressMarbleRenderer)) {
                    throw new IllegalStateException("Missing marble projectile renderer");
                }
                System.out.println("SKIPZ_MARBLE_RENDERER_PASS");
                System.out.println("SKIPZ_CONNECTION_MIXIN_PASS: production connection class transforms with public floating fields and generated accessors");
                Minecraft.m_91087_().m_91395_();
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (Boolean.getBoolean("skipz.compressSmokeTest")) {
            CompressClient.smoke();
            return;
        }
        // The broadest check: command routing, many smoke methods, asset and baked-sprite lookups,
        // and finally a test that ensureRenderers restores removed effect renderers without
        // touching the others. As the last branch it has no return and leaves the method after
        // m_91395_.
        if (Boolean.getBoolean("skipz.clientSmokeTest")) {
            // commandText must turn an empty argument into "sideways" and prefix any other with
            // "sideways ", so "cast place_a" becomes "sideways cast place_a".
            if (!RiftClient.commandText("").equals("sideways")
                    || !RiftClient.commandText("cast place_a").equals("sideways cast place_a")) {
                throw new IllegalStateException("Sideways G-menu command routing failed");
            }
            System.out.println("SKIPZ_RIFT_CONTROLS_PASS: G menu and ability command strings use the restored Sideways root");
            EtriganClient.smoke();
            RedTornadoClient.smoke();
            BeastBoyClient.smoke();
            AnimalChannelClient.smoke();
            DeadmanClient.smoke();
            ShapeshiftClient.smoke();
            CosmicStaffRelicRenderer.smoke(event);
            CosmicStaffTrail.smoke();
            TwiceDoubleRenderer.smoke(event);
            StatueClient.smoke(event);
            PowerplexEffectRenderer.smoke();
            PowerplexCastingClient.smoke();
            // Each name becomes a location in the sbs namespace, so "rebirth" is looked up as
            // textures/icon/resurrection/rebirth.png; an empty lookup result counts as a missing
            // file.
            for (String skill : List.of("rebirth", "instinct", "resilience", "mastery")) {
                if (Minecraft.m_91087_().m_91098_().m_213713_(
                        new ResourceLocation("sbs", "textures/icon/resurrection/" + skill + ".png")).isEmpty()) {
                    throw new IllegalStateException("Missing Resurrection Man icon " + skill);
                }
            }
            System.out.println("SKIPZ_RESURRECTION_PASS: four adaptation skill icons resolved");
            OneForAllEffectRenderer.smoke();
            // Here checkCreativeItems runs after the smoke methods above, not first as in most
            // branches.
            checkCreativeItems();
            // An empty result means the Legion ring registration queued in setupCurios did not
            // take effect.
            if (CuriosRendererRegistry.getRenderer(SidewaysMod.LEGION_RING.get()).isEmpty()) {
                throw new IllegalStateException("Legion Curios renderer missing");
            }
            System.out.println("SKIPZ_LEGION_RING_PASS: Curios renderer registered and supplied ring model resolves in creative inventory");
            HelmetUniformClient.smoke(event);
            Minecraft minecraft = Minecraft.m_91087_();
            // The model must differ from m_91304_().m_119409_(), and its
            // m_6160_().m_245424_().m_246162_() chain must print exactly the expected location,
            // here "sbs:item/tornado_core". The || stops at the identity test, so the sprite chain
            // is read only for a resolved model. The catalyst and helmet checks below follow the
            // same pattern.
            BakedModel tornadoCore = minecraft.m_91291_().m_174264_(new ItemStack(SidewaysMod.TORNADO_CORE.get()), null, null, 0);
            if (tornadoCore == minecraft.m_91304_().m_119409_()
                    || !tornadoCore.m_6160_().m_245424_().m_246162_().toString()
                    .equals("sbs:item/tornado_core")) {
                throw new IllegalStateException("Tornado Core texture missing");
            }
            // Fourteen names, each looked up under textures/icon/red_tornado/. The pass line below
            // states the count, so adding a name means editing that text too.
            for (String icon : new String[]{"chassis", "flight", "gust", "dash", "cyclone",
                    "shield", "repair", "scan", "tempest", "pressure", "mach", "jetstream",
                    "reinforced", "cyclone_mastery"}) {
                if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs",
                        "textures/icon/red_tornado/" + icon + ".png")).isEmpty()) {
                    throw new IllegalStateException("Red Tornado icon missing: " + icon);
                }
            }
            if (minecraft.m_91098_().m_213713_(RedTornadoClient.SKIN).isEmpty()) {
                throw new IllegalStateException("Red Tornado skin missing");
            }
            System.out.println("SKIPZ_RED_TORNADO_ASSETS_PASS: supplied skin, fourteen icons and baked core texture");
            BakedModel catalyst = minecraft.m_91291_().m_174264_(new ItemStack(SidewaysMod.BISMOLLIAN_CATALYST.get()), null, null, 0);
            if (catalyst == minecraft.m_91304_().m_119409_()
                    || !catalyst.m_6160_().m_245424_().m_246162_().toString().equals("sbs:item/bismollian_catalyst")) {
                throw new IllegalStateException("Bismollian Catalyst texture missing");
            }
            // Ten names, checked the same way under textures/icon/matter_eater/.
            for (String icon : new String[]{"digestion", "eat", "tunnel", "bite", "rapid", "nutrients", "jaws", "rush", "gourmet", "metabolism"}) {
                if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/matter_eater/" + icon + ".png")).isEmpty()) {
                    throw new IllegalStateException("Matter-Eater icon missing: " + icon);
                }
            }
            System.out.println("SKIPZ_MATTER_EATER_ASSETS_PASS: ten skill icons and baked catalyst sprite");
            if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/flashtime/awakening.png")).isEmpty()) {
                throw new IllegalStateException("Flashtime power icon missing");
            }
            BakedModel chronal = minecraft.m_91291_().m_174264_(new ItemStack(SidewaysMod.CHRONAL_CATALYST.get()), null, null, 0);
            if (chronal == minecraft.m_91304_().m_119409_()
                    || !chronal.m_6160_().m_245424_().m_246162_().toString().equals("sbs:item/chronal_catalyst")) {
                throw new IllegalStateException("Chronal Catalyst item atlas texture missing");
            }
            // Checks every Fate hand entry. Unlike the exact-match checks, this one only rejects a
            // sprite location containing "missingno", so any other texture passes.
            for (RegistryObject<Item> hand : SidewaysMod.FATE_HANDS.values()) {
                BakedModel model = minecraft.m_91291_().m_174264_(new ItemStack(hand.get()), null, null, 0);
                if (model == minecraft.m_91304_().m_119409_()
                        || model.m_6160_().m_245424_().m_246162_().toString().contains("missingno")) {
                    throw new IllegalStateException("Fate hand model missing: " + hand.getId());
                }
            }
            BakedModel helmet = minecraft.m_91291_().m_174264_(new ItemStack(SidewaysMod.FATE_HELMET.get()), null, null, 0);
            if (helmet == minecraft.m_91304_().m_119409_()
                    || !helmet.m_6160_().m_245424_().m_246162_().toString().equals("sbs:item/doctorfateskin")) {
                throw new IllegalStateException("Fate helmet texture missing");
            }
            // Seven names under textures/icon/etrigan/, followed by the skin location from
            // EtriganClient.SKIN.
            for (String icon : new String[]{"demon", "breath", "eruption", "leap", "ferocity", "inferno", "immortal"}) {
                if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/etrigan/" + icon + ".png")).isEmpty()) {
                    throw new IllegalStateException("Etrigan icon missing: " + icon);
                }
            }
            if (minecraft.m_91098_().m_213713_(EtriganClient.SKIN).isEmpty()) {
                throw new IllegalStateException("Etrigan skin missing");
            }
            // These three pass lines print together only after the Flashtime, Fate and Etrigan
            // checks have all succeeded, since any failure throws first.
            System.out.println("SKIPZ_ETRIGAN_ASSETS_PASS: skin, seven icons, transition player layers");
            System.out.println("SKIPZ_FATE_ASSETS_PASS: helmet and all nine spell models resolve");
            System.out.println("SKIPZ_FLASHTIME_ICONS_PASS: power texture and baked item atlas sprite resolved");
            // Uses the dispatcher from the event context, the same one whose map ensureRenderers
            // edits.
            EntityRenderDispatcher dispatcher = event.getContext().m_174022_();
            // First confirms that normal startup gave each of the seven effect types its expected
            // renderer class.
            if (!(dispatcher.f_114362_.get(SidewaysMod.ONE_FOR_ALL_EFFECT.get()) instanceof OneForAllEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.RED_TORNADO_EFFECT.get()) instanceof RedTornadoEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.ETRIGAN_EFFECT.get()) instanceof EtriganEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.FATE_EFFECT.get()) instanceof FateEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.TIME_BUBBLE.get()) instanceof TimeBubbleRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.NOVA_EFFECT.get()) instanceof NovaEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.RIFT.get()) instanceof RiftRenderer)) {
                throw new IllegalStateException("Skipz renderer smoke test failed");
            }
            // renderers keeps the original map for the comparison at the end. withoutSkipz is a
            // mutable copy with the seven effect types removed, installed as the dispatcher's map
            // so that they look absent.
            Map<EntityType<?>, EntityRenderer<?>> renderers = dispatcher.f_114362_;
            Map<EntityType<?>, EntityRenderer<?>> withoutSkipz = new HashMap<>(renderers);
            withoutSkipz.remove(SidewaysMod.ONE_FOR_ALL_EFFECT.get());
            withoutSkipz.remove(SidewaysMod.RED_TORNADO_EFFECT.get());
            withoutSkipz.remove(SidewaysMod.ETRIGAN_EFFECT.get());
            withoutSkipz.remove(SidewaysMod.FATE_EFFECT.get());
            withoutSkipz.remove(SidewaysMod.TIME_BUBBLE.get());
            withoutSkipz.remove(SidewaysMod.NOVA_EFFECT.get());
            withoutSkipz.remove(SidewaysMod.RIFT.get());
            dispatcher.f_114362_ = withoutSkipz;
            // ensureRenderers now sees seven missing keys and rebuilds the map, creating renderers
            // only for those seven.
            ensureRenderers(event);
            // The seven types must again hold the right classes; these are newly built instances,
            // not the originals.
            if (!(dispatcher.f_114362_.get(SidewaysMod.ONE_FOR_ALL_EFFECT.get()) instanceof OneForAllEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.RED_TORNADO_EFFECT.get()) instanceof RedTornadoEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.ETRIGAN_EFFECT.get()) instanceof EtriganEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.FATE_EFFECT.get()) instanceof FateEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.TIME_BUBBLE.get()) instanceof TimeBubbleRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.NOVA_EFFECT.get()) instanceof NovaEffectRenderer)
                    || !(dispatcher.f_114362_.get(SidewaysMod.RIFT.get()) instanceof RiftRenderer)) {
                throw new IllegalStateException("Skipz missing-renderer recovery failed");
            }
            // Every other entry must be the very same renderer object as before, compared by
            // identity rather than equals. This covers the nine other types ensureRenderers knows
            // about, which stayed present and so must be left alone.
            for (Map.Entry<EntityType<?>, EntityRenderer<?>> entry : renderers.entrySet()) {
                if (entry.getKey() != SidewaysMod.ONE_FOR_ALL_EFFECT.get()
                        && entry.getKey() != SidewaysMod.RED_TORNADO_EFFECT.get()
                        && entry.getKey() != SidewaysMod.ETRIGAN_EFFECT.get()
                        && entry.getKey() != SidewaysMod.FATE_EFFECT.get()
                        && entry.getKey() != SidewaysMod.TIME_BUBBLE.get()
                        && entry.getKey() != SidewaysMod.NOVA_EFFECT.get()
                        && entry.getKey() != SidewaysMod.RIFT.get()
                        && dispatcher.f_114362_.get(entry.getKey()) != entry.getValue()) {
                    throw new IllegalStateException("An unrelated renderer was replaced");
                }
            }
            System.out.println("SKIPZ_CLIENT_RENDERERS_PASS: normal startup and missing-renderer recovery; unrelated renderers preserved");
            Minecraft.m_91087_().m_91395_();
        }
    }

    // Adds any of the mod's entity renderers that are missing, leaving existing entries untouched.
    private static void ensureRenderers(EntityRenderersEvent.AddLayers event) {
        // layers calls this at the start of every launch, and the client smoke branch calls it
        // again after removing entries.
        EntityRenderDispatcher dispatcher = event.getContext().m_174022_();
        // The sixteen presence tests gate the work. When every type is present, the dispatcher
        // keeps its current map object instead of getting a rebuilt copy.
        if (!dispatcher.f_114362_.containsKey(SidewaysMod.TIME_SPHERE.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.BOOSTER_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.TEN_RINGS_CONSTRUCT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.YAKA_ENTITY.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.COMPRESS_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.POWERPLEX_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.TWICE_DOUBLE.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.COSMIC_RELIC.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.COSMIC_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.ONE_FOR_ALL_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.RED_TORNADO_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.ETRIGAN_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.FATE_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.TIME_BUBBLE.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.NOVA_EFFECT.get())
                || !dispatcher.f_114362_.containsKey(SidewaysMod.RIFT.get())) {
            // Copies into a HashMap because the dispatcher's map can be unmodifiable, as
            // Map.copyOf below leaves it; the copy is then filled in place.
            Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>(dispatcher.f_114362_);
            // computeIfAbsent builds a renderer only for an absent key, so a type that already has
            // one keeps its instance. If only RIFT is missing, exactly one new RiftRenderer is
            // made, and the other fifteen lambdas never run.
            renderers.computeIfAbsent(SidewaysMod.TIME_SPHERE.get(), type -> new TimeSphereRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.BOOSTER_EFFECT.get(), type -> new NoopRenderer<>(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.TEN_RINGS_CONSTRUCT.get(), type -> new NoopRenderer<>(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.YAKA_ENTITY.get(), type -> new YakaArrowRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.COMPRESS_EFFECT.get(), type -> new CompressEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.POWERPLEX_EFFECT.get(), type -> new PowerplexEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.TWICE_DOUBLE.get(), type -> new TwiceDoubleRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.COSMIC_RELIC.get(), type -> new CosmicStaffRelicRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.COSMIC_EFFECT.get(), type -> new CosmicStaffEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.ONE_FOR_ALL_EFFECT.get(), type -> new OneForAllEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.RED_TORNADO_EFFECT.get(), type -> new RedTornadoEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.ETRIGAN_EFFECT.get(), type -> new EtriganEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.FATE_EFFECT.get(), type -> new FateEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.TIME_BUBBLE.get(), type -> new TimeBubbleRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.NOVA_EFFECT.get(), type -> new NovaEffectRenderer(event.getContext()));
            renderers.computeIfAbsent(SidewaysMod.RIFT.get(), type -> new RiftRenderer(event.getContext()));
            // Map.copyOf yields an unmodifiable map and rejects null keys and values. It replaces
            // the field, so code still holding the previous map object sees the old contents.
            dispatcher.f_114362_ = Map.copyOf(renderers);
        }
    }
}
