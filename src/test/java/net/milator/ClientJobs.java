/*
 * Drives the client and server of a single-player game from the run side and reports what the
 * server did. Helpers for ticking, typing commands, pressing keys, reading the open screen's title
 * and clicking its widgets are also imported by ClientInputRun and BlockPlaceBreakRun. Each public
 * job sets up a power or item, acts through keys, screens or posted render events, then reads
 * state back and joins the results with " | ". Jobs that report chat or action-bar messages note
 * the size of game.received before the action and return only the entries added after it.
 */
package net.milator;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import top.theillusivec4.curios.api.CuriosApi;
import org.joml.Vector3f;
import net.milator.client.MetamorphoScreen;
import net.milator.client.MutationAbilityClient;
import net.milator.client.NovaClient;
import net.milator.client.RiftClient;
import standin.game.SinglePlayer;

/** Run-side half of ClientJobsTest: drives the stand-in client and reports what the server did. */
public final class ClientJobs {
    private ClientJobs() {}

    /**
     * Every helper goes through this one client, so a screen opened by one step is the one that
     * title and click see in the next.
     */
    static Minecraft client() { return Minecraft.m_91087_(); }

    /**
     * A count of zero or less runs no tick.
     */
    static void ticks(SinglePlayer game, int count) { for (int i = 0; i < count; i++) game.tick(); }

    /** Types a chat line ("/..." is a command) and runs the ticks after it. */
    static void say(SinglePlayer game, String line, int count) {
        // The count is how long a caller waits for the line to take effect; power grants here wait
        // 2 or 3 ticks, while ClientInputRun waits 40.
        game.type(line);
        ticks(game, count);
    }

    /**
     * The key is set for one tick and cleared for the next, so each press spans two ticks and the
     * key is released again before any following press.
     */
    static void press(SinglePlayer game, KeyMapping key) {
        key.m_7249_(true);
        game.tick();
        key.m_7249_(false);
        game.tick();
    }

    /**
     * Returns "none" when no screen is open, so a job can report that a screen has closed.
     */
    static String title() { Screen screen = client().f_91080_; return screen == null ? "none" : screen.m_96628_().getString(); }

    /** Clicks the widget of the open screen whose label contains the text, through the screen's own click handling. */
    static void click(String label) {
        // A screen must be open when this runs.
        Screen screen = client().f_91080_;
        for (var child : screen.m_6702_())
            if (child instanceof AbstractWidget widget && widget.m_6035_().getString().contains(label)) {
                // Clicks one unit right of and below the widget's reported coordinates, with
                // button 0, through the screen's own click handler.
                screen.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
                return;
            }
        // The message names the label and the open screen's title, so a failing job shows what was
        // on screen.
        throw new IllegalStateException("No '" + label + "' on " + title());
    }

    public static Object rift(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:sideways", 3);
        press(game, RiftClient.CONTROL);
        String opened = title();
        click("Weave Rift");
        ticks(game, 2);
        // The third part reads the "a" check on the "pending_1" compound of the player's rift data
        // after the click.
        return opened + " | " + title() + " | endpoint A " + RiftService.data(game.player()).m_128469_("pending_1").m_128441_("a");
    }

    /** Scans a zombie standing in front of the player, opens the power's library and picks the zombie there. */
    static String library(SinglePlayer game, String power, String command, String button) {
        say(game, "/sbs power give Dev " + power, 3);
        var level = game.player().m_284548_();
        var zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_21557_(true);
        // The zombie stands three blocks along +z, which is straight ahead of a player at yaw 0;
        // the slight pitch set below points the scan at it.
        zombie.m_6034_(0.5D, 64.0D, 3.5D);
        level.m_7967_(zombie);
        game.player().m_146922_(0.0F);
        game.player().m_146926_(10.0F);
        say(game, "/" + command + " scan", 2);
        say(game, "/" + command, 2);
        String opened = title();
        // First picks the scanned zombie's entry in the library, then the power's own button on
        // the screen that entry leads to.
        click("[minecraft:zombie]");
        click(button);
        ticks(game, 2);
        zombie.m_146870_();
        return opened + " | " + title();
    }

    public static Object animalChannel(SinglePlayer game) {
        return library(game, "sbs:animal_channel", "animalchannel", "Channel") + " | " + AnimalChannelService.form(game.player()).m_128461_("id");
    }

    public static Object beastBoy(SinglePlayer game) {
        return library(game, "sbs:beast_boy", "beastboy", "Transform") + " | " + BeastBoyService.form(game.player()).m_128461_("id");
    }

    /** Clicks a point of the Metamorpho table given in its own 760 x 430 canvas. */
    static void table(MetamorphoScreen screen, double x, double y, int button) {
        // Centres the W by H canvas, scaled by the screen's scale, inside the screen and maps the
        // canvas point into it. With W at 760, a screen 960 wide and a scale of 1.0, canvas x 600
        // lands at (960 - 760) / 2 + 600 = 700.
        float scale = screen.scale();
        screen.m_6375_((screen.f_96543_ - MetamorphoScreen.W * scale) / 2 + x * scale, (screen.f_96544_ - MetamorphoScreen.H * scale) / 2 + y * scale, button);
    }

    public static Object metamorpho(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:metamorpho", 3);
        say(game, "/metamorpho", 2);
        String opened = title();
        MetamorphoScreen screen = (MetamorphoScreen) client().f_91080_;
        var iron = MetamorphoElements.get(26);
        var copper = MetamorphoElements.get(29);
        // The offset of 5 canvas units moves each click inside the tile instead of onto its
        // corner. Button 1 goes to the iron tile and button 0 to the copper one.
        table(screen, MetamorphoScreen.tileX(iron) + 5, MetamorphoScreen.tileY(iron) + 5, 1);
        table(screen, MetamorphoScreen.tileX(copper) + 5, MetamorphoScreen.tileY(copper) + 5, 0);
        table(screen, 600, 329, 0);
        ticks(game, 2);
        // Reads the stored compound straight from the player's persistent data, not through
        // MetamorphoService.
        var data = game.player().getPersistentData().m_128469_("sbs_metamorpho");
        return opened + " | " + title() + " | " + java.util.Arrays.toString(data.m_128465_("atoms")) + " body " + data.m_128471_("body");
    }

    /** With the recipe book open, a click on the first preset below it loads the preset, which then morphs. */
    public static Object metamorphoPreset(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:metamorpho", 3);
        // The preset is written before the screen opens, so the screen has a preset to show on its
        // first draw.
        MetamorphoService.data(game.player()).m_128385_("preset_0", new int[] {29, 1});
        say(game, "/metamorpho", 2);
        MetamorphoScreen screen = (MetamorphoScreen) client().f_91080_;
        table(screen, 20, 60, 0);
        table(screen, 460, 395, 0);
        table(screen, 600, 329, 0);
        ticks(game, 2);
        var data = game.player().getPersistentData().m_128469_("sbs_metamorpho");
        return java.util.Arrays.toString(data.m_128465_("atoms")) + " body " + data.m_128471_("body");
    }

    /** Buys an upgrade the way Palladium's power screen does: with experience levels. */
    static void buy(SinglePlayer game, ResourceLocation power, String ability) {
        ServerPlayer player = game.player();
        player.m_6749_(30);
        // The power and the ability must already be held: orElseThrow fails without a power
        // handler, and the lookups return null for a power or ability that is missing.
        AbilityInstance instance = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(power).getAbilities().get(ability);
        // Only BuyableCondition entries are bought; any other unlocking condition is left as it
        // is.
        for (var condition : instance.getConfiguration().getUnlockingConditions())
            if (condition instanceof BuyableCondition buyable) buyable.buy(player, instance);
        ticks(game, 2);
    }

    /** The Palladium ability key bound to the ability on the bar of its power, as the bar shows it. */
    static KeyMapping abilityKey(ResourceLocation power, String ability) {
        // Writes each bar index in turn into the static SELECTED and reads back the list it
        // selects. The loop stops at the first index that gives no list or that the renderer moves
        // SELECTED away from. On a match, SELECTED is left on the matching bar.
        for (int list = 0; list < 64; list++) {
            AbilityBarRenderer.SELECTED = list;
            var bar = AbilityBarRenderer.getSelectedList();
            if (bar == null || AbilityBarRenderer.SELECTED != list) break;
            if (!bar.getPowerHolder().getPower().getId().equals(power)) continue;
            var shown = bar.getDisplayedAbilities();
            // The position of an ability among the displayed slots is the index into ABILITY_KEYS;
            // empty slots are skipped.
            for (int i = 0; i < shown.length; i++) if (shown[i] != null && shown[i].id.equals(ability)) return PalladiumKeyMappings.ABILITY_KEYS[i];
        }
        throw new IllegalStateException(ability + " of " + power + " is on no ability bar");
    }

    public static Object booster(SinglePlayer game) {
        ServerPlayer player = game.player();
        // The curio and the cell go in first, and the three ticks let the server see them before
        // the bar is filled.
        CuriosApi.getCuriosInventory(player).orElse(null).getCurios().get("skeets").getStacks().setStackInSlot(0, new ItemStack(SidewaysMod.SKEETS.get()));
        player.m_150109_().m_36054_(new ItemStack(SidewaysMod.CHRONAL_CELL.get()));
        ticks(game, 3);
        BoosterService.bar(player).set(100);
        TimeSphere sphere = SidewaysMod.TIME_SPHERE.get().m_20615_(player.m_9236_());
        sphere.m_6034_(player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_() + 3.0D);
        player.m_9236_().m_7967_(sphere);
        // The sphere is spawned three blocks ahead and one up, then its m_6096_ is called directly
        // with the player and main hand, with no use key pressed; ClientInputRun.trip reaches the
        // same screen through the use key.
        sphere.m_6096_(player, InteractionHand.MAIN_HAND);
        game.tick();
        String opened = title();
        click("Enter the Time Stream");
        ticks(game, 2);
        return opened + " | " + title() + " | " + game.player().m_9236_().m_46472_().m_135782_();
    }

    public static Object heroDial(SinglePlayer game) throws InterruptedException {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(HeroDialContent.ITEM.get()));
        ticks(game, 2);
        // The item's m_7203_ is called directly, and one tick later the dial screen is read.
        HeroDialContent.ITEM.get().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        game.tick();
        Screen screen = client().f_91080_;
        String opened = title();
        // The dial's radius is the smaller of a quarter of the width and 0.31 of the height,
        // doubled. On a 480 by 270 screen that is min(120, 83.7) * 2 = 167.4, and each hole is
        // clicked at 167.4 * 5.625 / 16 ≈ 58.9 from the centre.
        double radius = Math.min(screen.f_96543_ * 0.25F, screen.f_96544_ * 0.31F) * 2.0D;
        for (int digit : new int[] {4, 3, 7, 6}) {
            // Each hole sits 30 degrees further round the dial; the dial spins back for 650 ms after a digit.
            double theta = digit * Math.PI / 6.0D;
            // The sine is subtracted because screen y grows downward, and the centre sits 4 lower
            // than half the height. Digit 3 gives theta = π / 2, a point straight above that
            // centre.
            screen.m_6375_(screen.f_96543_ / 2.0D + Math.cos(theta) * radius * 5.625D / 16.0D, screen.f_96544_ / 2.0D + 4.0D - Math.sin(theta) * radius * 5.625D / 16.0D, 0);
            ticks(game, 7);
            // The wait runs on the wall clock because the spin-back is timed in milliseconds, not
            // ticks; 700 ms leaves 50 ms past the 650.
            Thread.sleep(700L);
        }
        return opened + " | " + title() + " | transformed " + HeroDialService.transformed(game.player());
    }

    public static Object flashtime(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:flashtime", 3);
        // The upgrade is bought before `before` is read, so both rates are taken with dilation2
        // owned.
        buy(game, FlashtimeService.POWER, "dilation2");
        int before = FlashtimeService.rate(game.player());
        KeyMapping bubble = abilityKey(FlashtimeService.POWER, "bubble");
        KeyMapping sneak = client().f_91066_.f_92090_;
        sneak.m_7249_(true);
        bubble.m_7249_(true);
        ticks(game, 2);
        // The size is taken after the held keys have had two ticks, so the returned messages come
        // only from the scroll call and the release that follow.
        int seen = game.received.size();
        client().f_91067_.m_91526_(0L, 0.0D, -1.0D);
        ticks(game, 2);
        bubble.m_7249_(false);
        sneak.m_7249_(false);
        ticks(game, 2);
        return before + " -> " + FlashtimeService.rate(game.player()) + " | " + game.received.subList(seen, game.received.size());
    }

    public static Object statue(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:statue", 3);
        KeyMapping key = abilityKey(StatueService.POWER, "statue");
        key.m_7249_(true);
        ticks(game, 10);
        // Read while the key is still down after ten ticks; the second reading comes two ticks
        // after release.
        boolean held = StatueService.active(game.player());
        key.m_7249_(false);
        ticks(game, 2);
        return "held " + held + " | released " + StatueService.active(game.player());
    }

    public static Object novaZoom(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:nova", 3);
        game.player().m_8061_(EquipmentSlot.HEAD, new ItemStack(SidewaysMod.NOVA_HELMET.get()));
        buy(game, SidewaysMod.NOVA_POWER, "zoom");
        var renderer = client().f_91063_;
        var camera = renderer.m_109153_();
        // The same call is read before the key, after ten ticks holding it and ten ticks after
        // letting go. Rounding to whole numbers keeps the returned text stable.
        double normal = renderer.m_109141_(camera, 1.0F, true);
        NovaClient.ZOOM.m_7249_(true);
        ticks(game, 10);
        double zoomed = renderer.m_109141_(camera, 1.0F, true);
        NovaClient.ZOOM.m_7249_(false);
        ticks(game, 10);
        return Math.round(normal) + " -> " + Math.round(zoomed) + " -> " + Math.round(renderer.m_109141_(camera, 1.0F, true));
    }

    /** A zombie's slow time bubble around the local player: TimeFlow holds the player back, yet its own client tick still runs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object clientTimeBubble(SinglePlayer game) {
        ticks(game, 3);
        var level = client().f_91073_;
        var local = client().f_91074_;
        var zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_20242_(true);
        zombie.m_6034_(local.m_20185_() + 2.0D, local.m_20186_(), local.m_20189_());
        level.m_7967_(zombie);
        TimeBubbleEntity bubble = new TimeBubbleEntity((EntityType) SidewaysMod.TIME_BUBBLE.get(), level);
        bubble.setup(zombie, 10, 1000);
        level.m_7967_(bubble);
        // Both tick counters are taken before the four ticks, so the check compares how far each
        // advanced, not their absolute values.
        int player = local.f_19797_, owner = zombie.f_19797_;
        ticks(game, 4);
        String seen = "held back " + TimeFlow.skip(local) + " | ticks as its owner " + (local.f_19797_ - player == zombie.f_19797_ - owner);
        // Clears TimeFlow's state for the client level before returning, once the readings are
        // taken.
        TimeFlow.clear(level);
        return seen;
    }

    /** Dev surfs on the air and moves 0.8 a tick along his body facing (+z): where the player render puts his crown. */
    public static Object surfLean(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:aerokenesis", 2);
        MissingPartsRun.airMastery(game);
        game.tick();
        say(game, "/aerokenesis surf", 3);
        var local = client().f_91074_;
        // A body facing of 0 and a motion of 0.8 on z set up the +z movement named above, after
        // the surf command has run.
        local.f_20883_ = 0F;
        local.m_20256_(new Vec3(0D, 0D, 0.8D));
        PoseStack pose = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(local, null, 1F, pose, client().m_91269_().m_110104_(), 0xF000F0));
        // Read between Pre and Post because the pose stack holds whatever a Pre listener applied
        // until Post is posted; the crown is the point 1.8 above the player's origin.
        Vector3f crown = pose.m_85850_().m_252922_().transformPosition(new Vector3f(0F, 1.8F, 0F));
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(local, null, 1F, pose, client().m_91269_().m_110104_(), 0xF000F0));
        return String.format("x %.2f z %.2f", crown.x, crown.z);
    }

    /** A left-handed Dev at stage 1 takes out the cyborg cannon: whether it hides his left arm in first person. */
    public static Object cyborgLeftCannon(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:cyborg", 2);
        say(game, "/cyborg cannon", 3);
        client().f_91074_.m_36163_(HumanoidArm.LEFT);
        RenderArmEvent event = new RenderArmEvent(new PoseStack(), client().m_91269_().m_110104_(), 0xF000F0, client().f_91074_, HumanoidArm.LEFT);
        MinecraftForge.EVENT_BUS.post(event);
        // True means a listener cancelled the left-arm render.
        return "cannon over the left arm " + event.isCanceled();
    }

    public static Object mutation(SinglePlayer game) {
        ServerPlayer player = game.player();
        long seed = 1;
        while (MutationGenome.from(seed).form() != 0) seed++;
        // Writes the gene straight into the history map, replacing any entry the player had,
        // before awaken runs.
        MutationHistory.get(player.f_8924_).players.put(player.m_20148_(), new MutationHistory.Gene(true, seed, false));
        MutationService.awaken(player);
        ticks(game, 2);
        // `ready` is read before the key press; after the press, the second reading is true only
        // if abilityReady has moved past the current time.
        boolean ready = MutationService.gene(player).abilityReady <= MutationService.now(player);
        press(game, MutationAbilityClient.KEY);
        return "ready " + ready + " | recovering " + (MutationService.gene(player).abilityReady > MutationService.now(player));
    }
}
