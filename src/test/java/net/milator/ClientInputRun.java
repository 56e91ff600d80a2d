package net.milator;

import static net.milator.ClientJobs.client;
import static net.milator.ClientJobs.press;
import static net.milator.ClientJobs.say;
import static net.milator.ClientJobs.ticks;
import static net.milator.ClientJobs.title;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.milator.client.RiftClient;
import standin.game.SinglePlayer;
import top.theillusivec4.curios.api.CuriosApi;

/** Run-side half of ClientInputTest: the stand-in client's attack, use and movement keys, until the mod acts. */
public final class ClientInputRun {
    private ClientInputRun() {}

    static KeyMapping attackKey() { return client().f_91066_.f_92096_; }

    static KeyMapping useKey() { return client().f_91066_.f_92095_; }

    /** Dev, moved to the point given, faces the direction and pitch given. */
    static void face(SinglePlayer game, double x, double y, double z, float yaw, float pitch) {
        ServerPlayer player = game.player();
        player.m_6021_(x, y, z);
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        ticks(game, 2);
    }

    /** Alex joins beside Dev with the power given; the commands he types run as him. */
    static ServerPlayer alex(SinglePlayer game, String power) {
        var server = game.player().f_8924_;
        ServerPlayer alex = new ServerPlayer(server, game.player().m_284548_(), new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
        alex.m_6034_(4.5D, 64.0D, 0.5D);
        server.m_6846_().m_11261_(new Connection(), alex);
        say(game, "/sbs power give Alex " + power, 40);
        return alex;
    }

    static void as(ServerPlayer player, String command) { player.f_8924_.m_129892_().m_230957_(player.m_20203_(), command); }

    /** The G key opens Rift Control, and again after the panel is closed. */
    public static Object riftTwice(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:sideways", 3);
        press(game, RiftClient.CONTROL);
        String first = title();
        client().m_91152_(null);
        press(game, RiftClient.CONTROL);
        return first + " | " + title();
    }

    /** Opens Booster's travel screen with the use key on the time sphere he calls, and clicks the trip: where he ends up. */
    static String trip(SinglePlayer game, String button) {
        say(game, "/booster sphere", 5);
        ServerPlayer player = game.player();
        TimeSphere sphere = player.m_284548_().m_6443_(TimeSphere.class, player.m_20191_().m_82400_(8.0D), s -> true).get(0);
        player.m_6021_(sphere.m_20185_(), player.m_20186_(), sphere.m_20189_() + 2.5D);
        Vec3 to = sphere.m_20191_().m_82399_().m_82546_(player.m_146892_());
        face(game, player.m_20185_(), player.m_20186_(), player.m_20189_(), (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)),
                (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_))));
        press(game, useKey());
        String opened = title();
        ClientJobs.click(button);
        ticks(game, 5);
        return opened + " -> " + game.player().m_9236_().m_46472_().m_135782_();
    }

    /** Booster Gold goes into the time stream and back home through his travel screen. */
    public static Object boosterTwice(SinglePlayer game) {
        ServerPlayer player = game.player();
        CuriosApi.getCuriosInventory(player).orElse(null).getCurios().get("skeets").getStacks().setStackInSlot(0, new ItemStack(SidewaysMod.SKEETS.get()));
        player.m_150109_().m_36054_(new ItemStack(SidewaysMod.CHRONAL_CELL.get()));
        ticks(game, 3);
        BoosterService.bar(player).set(100);
        return trip(game, "Enter the Time Stream") + " | " + trip(game, "Return home");
    }

    /** Gives the power, runs the set-up command, then presses the attack key facing a zombie that far away: its health after. */
    static float attack(SinglePlayer game, String power, String setUp, double distance) {
        say(game, "/sbs power give Dev " + power, 40);
        say(game, setUp, 5);
        var level = game.player().m_284548_();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_21557_(true);
        zombie.m_6034_(0.5D, 64.0D, 0.5D + distance);
        level.m_7967_(zombie);
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        press(game, attackKey());
        ticks(game, 3);
        return zombie.m_21223_();
    }

    public static Object cyborgSonic(SinglePlayer game) { return attack(game, "sbs:cyborg", "/cyborg cannon", 6.0D); }

    public static Object clayfaceStrike(SinglePlayer game) { return attack(game, "sbs:clayface", "/clayface weapon", 2.5D); }

    public static Object negativeBolt(SinglePlayer game) { return attack(game, "sbs:negative_man", "/negativeman release", 6.0D); }

    /** How far Dev, facing south, goes along z while holding the forward key for ten ticks. */
    static double walk(SinglePlayer game) {
        game.player().m_146922_(0.0F);
        double from = game.player().m_20189_();
        client().f_91066_.f_92085_.m_7249_(true);
        ticks(game, 10);
        client().f_91066_.f_92085_.m_7249_(false);
        ticks(game, 5);
        return Math.round((game.player().m_20189_() - from) * 10.0D) / 10.0D;
    }

    /** Dev walks forward, then again under Manchester Black's hysteria, which turns his movement around. */
    public static Object manchesterHysteria(SinglePlayer game) {
        ServerPlayer alex = alex(game, "sbs:manchester_black");
        double free = walk(game);
        as(alex, "manchester hysteria");
        ticks(game, 2);
        return free + " | " + walk(game);
    }

    /** The forward input Dev's client reads while the forward key is held. */
    static float forwardInput(SinglePlayer game) {
        client().f_91066_.f_92085_.m_7249_(true);
        ticks(game, 3);
        client().f_91066_.f_92085_.m_7249_(false);
        return client().f_91074_.f_108618_.f_108567_;
    }

    /** Starro's spore takes Dev: his own forward input is dropped (his body goes where Starro sends it). */
    public static Object starroControl(SinglePlayer game) {
        ServerPlayer alex = alex(game, "sbs:starro");
        alex.m_146922_(90.0F);
        alex.m_146926_(10.0F);
        float free = forwardInput(game);
        ticks(game, 60);
        game.player().m_6021_(0.5D, 64.0D, 0.5D);   // back in Alex's aim after that walk
        as(alex, "starro cast seed");
        ticks(game, 20);
        return free + " | controlled " + StarroService.controlled(game.player()) + " | " + forwardInput(game);
    }

    /** Glide rides the ice she lays while holding her draw key, and the jump key takes her off it. */
    public static Object glideJump(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:glide", 40);
        game.player().m_146922_(0.0F);
        KeyMapping draw = ClientJobs.abilityKey(GlideService.POWER, "draw");
        draw.m_7249_(true);
        ticks(game, 5);
        boolean riding = GlideService.locked(game.player());
        press(game, client().f_91066_.f_92089_);
        draw.m_7249_(false);
        return "riding " + riding + " | after jump " + GlideService.locked(game.player());
    }

    /** A jump held from before the ride starts leaves her on it; only a fresh press takes her off. */
    public static Object glideHeldJump(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:glide", 40);
        GlideService.cleanup(game.player());   // the dismount delay of an earlier job's game
        game.player().m_146922_(0.0F);
        KeyMapping draw = ClientJobs.abilityKey(GlideService.POWER, "draw"), jump = client().f_91066_.f_92089_;
        jump.m_7249_(true);
        draw.m_7249_(true);
        ticks(game, 5);
        boolean riding = GlideService.locked(game.player());
        draw.m_7249_(false);
        jump.m_7249_(false);
        return "held jump, riding " + riding;
    }

    /** On the air scooter, the forward key steers the ride on the server instead of walking. */
    public static Object aerokenesisRide(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:aerokenesis", 40);
        say(game, "/aerokenesis scooter", 10);
        float forward = forwardInput(game);
        return "riding " + AerokenesisService.riding(game.player()) + " | keys " + AerokenesisService.keys(game.player()) + " | forward input " + forward;
    }

    /**
     * Dev uses Trigon's sigil (the use key, aimed at nothing) to enter Trigon's realm, then, empty-handed, its lodestone
     * (Trigon answers the challenge) and its crying obsidian (the way home).
     */
    public static Object ravenRealm(SinglePlayer game) {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SidewaysMod.TRIGON_SIGIL.get()));
        ticks(game, 2);
        press(game, useKey());
        String entered = player.m_9236_().m_46472_().m_135782_().toString();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        face(game, 0.5D, 66.0D, -21.5D, 180.0F, 24.0F);
        press(game, useKey());
        int trigons = player.m_284548_().m_6443_(TrigonEntity.class, player.m_20191_().m_82400_(48.0D), t -> true).size();
        face(game, 0.5D, 66.0D, 31.6D, 180.0F, 60.0F);
        press(game, useKey());
        return entered + " | Trigon " + trigons + " | " + game.player().m_9236_().m_46472_().m_135782_();
    }

    /** Yondu, wearing the fin and carrying a Yaka arrow, whistles with an empty hand at nothing: guide, guide again, then sneaking, recall. */
    public static Object yonduWhistle(SinglePlayer game) {
        ServerPlayer player = game.player();
        say(game, "/sbs power give Dev sbs:yondu", 40);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(SidewaysMod.YONDU_FIN.get()));
        player.m_150109_().m_36054_(new ItemStack(SidewaysMod.YAKA_ARROW.get()));
        ticks(game, 2);
        press(game, useKey());
        String flying = "arrow out " + (YonduService.arrow(player) != null);
        ticks(game, 10);
        int seen = game.received.size();
        press(game, useKey());
        String again = String.join(" / ", game.received.subList(seen, game.received.size()));
        ticks(game, 10);
        client().f_91066_.f_92090_.m_7249_(true);
        game.tick();
        press(game, useKey());
        client().f_91066_.f_92090_.m_7249_(false);
        ticks(game, 2);
        return flying + " | " + again + " | mode " + YonduService.arrow(player).mode();
    }

    /** Deploys a T-Sphere with the use key, then uses it empty-handed: the order it takes. */
    public static Object tSphereOrder(SinglePlayer game) {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TSphereContent.SPHERE.get()));
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        press(game, useKey());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        int seen = game.received.size();
        press(game, useKey());
        return String.join(" / ", game.received.subList(seen, game.received.size()));
    }

    /** A creative Clayface hits the block under him with the attack key as a puddle, then standing: what is left of it each time. */
    public static Object clayfaceBlock(SinglePlayer game) {
        ServerPlayer player = game.player();
        say(game, "/sbs power give Dev sbs:clayface", 40);
        player.m_143403_(GameType.CREATIVE);
        say(game, "/clayface puddle", 5);
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 90.0F);
        BlockPos block = new BlockPos(0, 63, 0);
        press(game, attackKey());
        String puddle = player.m_9236_().m_8055_(block).m_60734_().toString();
        say(game, "/clayface puddle", 5);
        press(game, attackKey());
        return puddle + " | " + player.m_9236_().m_8055_(block).m_60734_();
    }
}
