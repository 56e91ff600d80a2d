package net.milator;

import static net.milator.ClientJobs.buy;
import static net.milator.ClientJobs.client;
import static net.milator.ClientJobs.press;
import static net.milator.ClientJobs.say;
import static net.milator.ClientJobs.ticks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import standin.game.SinglePlayer;

/**
 * Run-side half of FlightAbilitiesTest: flight bought in a power's Palladium data and flown with the movement keys,
 * Doom's armour put on with the use key, and Starfire's barrage in flight.
 */
public final class FlightAbilitiesRun {
    private FlightAbilitiesRun() {}

    static KeyMapping jumpKey() { return client().f_91066_.f_92089_; }

    /** Holds the key for the ticks given (the server moves by that input a tick later), then lets it go. */
    static void hold(SinglePlayer game, KeyMapping key, int count) {
        key.m_7249_(true);
        ticks(game, count);
        key.m_7249_(false);
        ticks(game, 3);
    }

    /** Dev holds the item and presses the use key, aiming at nothing. */
    static void use(SinglePlayer game, Item item) {
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        game.player().m_146926_(-30F);
        press(game, ClientInputRun.useKey());
    }

    /**
     * Dev, facing +z, jumps off the ground and presses jump again in the air (Palladium's second jump), then holds
     * forward, jump and sneak in turn: his flight, Palladium's speeds, and how far each key carried him.
     */
    static Map<String, Object> fly(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_146922_(0F);
        dev.m_146926_(0F);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("flight_speed", AttributesFlightRun.value(dev, "palladium:flight_speed"));
        out.put("levitation_speed", AttributesFlightRun.value(dev, "palladium:levitation_speed"));
        press(game, jumpKey());
        press(game, jumpKey());
        ticks(game, 5);
        out.put("flight", AttributesFlightRun.flight(dev));
        Vec3 start = dev.m_20182_();
        hold(game, client().f_91066_.f_92085_, 10);
        Vec3 ahead = dev.m_20182_();
        hold(game, jumpKey(), 10);
        Vec3 up = dev.m_20182_();
        hold(game, client().f_91066_.f_92090_, 5);
        out.put("forward", ahead.f_82481_ - start.f_82481_);
        out.put("sideways", ahead.f_82479_ - start.f_82479_);
        out.put("up", up.f_82480_ - ahead.f_82480_);
        out.put("down", dev.m_20186_() - up.f_82480_);
        return out;
    }

    /** Red Tornado: the chassis alone, then flight and jetstream bought. */
    public static Object redTornado(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:red_tornado", 5);
        double chassis = AttributesFlightRun.value(game.player(), "palladium:levitation_speed");
        buy(game, RedTornadoService.POWER, "flight");
        buy(game, RedTornadoService.POWER, "jetstream");
        Map<String, Object> out = fly(game);
        out.put("chassis", chassis);
        return out;
    }

    /** Nova: the helmet put on with the use key, flight bought and flown; then the helmet taken off mid-air. */
    public static Object nova(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:nova", 5);
        use(game, SidewaysMod.NOVA_HELMET.get());
        buy(game, SidewaysMod.NOVA_POWER, "flight");
        Map<String, Object> out = fly(game);
        game.player().m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        ticks(game, 2);
        out.put("bare flight_speed", AttributesFlightRun.value(game.player(), "palladium:flight_speed"));
        out.put("bare flight", AttributesFlightRun.flight(game.player()));
        return out;
    }

    /** Doctor Fate: the helm put on with the use key, flight bought and flown. */
    public static Object fate(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:doctor_fate", 5);
        use(game, SidewaysMod.FATE_HELMET.get());
        buy(game, FateService.POWER, "flight");
        return fly(game);
    }

    /** Zatanna: flight bought and flown. */
    public static Object zatanna(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:zatanna", 5);
        buy(game, ZatannaService.POWER, "flight");
        return fly(game);
    }

    /** Doctor Doom: his armour put on from the hand with the use key, then flight bought and flown. */
    public static Object doom(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:doctor_doom", 5);
        use(game, DoomEquipment.ARMOUR.get());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chest", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(game.player().m_6844_(EquipmentSlot.CHEST).m_41720_())));
        out.put("hand empty", game.player().m_21205_().m_41619_());
        buy(game, DoomService.POWER, "flight");
        out.putAll(fly(game));
        return out;
    }

    /** Scarlet Witch takes bought flight, then her chaos is set to 1: her flight, then her flight speed and chaos 21 ticks later. */
    public static Object scarletLastChaos(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:scarlet_witch", 5);
        buy(game, ScarletService.POWER, "flight");
        press(game, jumpKey());
        press(game, jumpKey());
        ticks(game, 5);
        String flight = AttributesFlightRun.flight(game.player());
        ScarletService.bar(game.player()).set(1);
        ticks(game, 21);
        return flight + " | " + AttributesFlightRun.value(game.player(), "palladium:flight_speed") + " | " + ScarletService.bar(game.player()).get();
    }

    /** Doctor Doom flies on bought flight, then his charge is set to 1: his flight, then his flight speed and charge 21 ticks later. */
    public static Object doomLastCharge(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:doctor_doom", 5);
        use(game, DoomEquipment.ARMOUR.get());
        buy(game, DoomService.POWER, "flight");
        press(game, jumpKey());
        press(game, jumpKey());
        ticks(game, 5);
        String flight = AttributesFlightRun.flight(game.player());
        DoomService.bar(game.player(), "charge").set(1);
        ticks(game, 21);
        return flight + " | " + AttributesFlightRun.value(game.player(), "palladium:flight_speed") + " | " + DoomService.bar(game.player(), "charge").get();
    }

    /** Starfire takes flight and calls the barrage: her flight, and the starbolts of the volley left to fire a tick later. */
    public static Object starfireBarrage(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:starfire", 5);
        press(game, jumpKey());
        press(game, jumpKey());
        ticks(game, 5);
        game.type("/starfire barrage");
        ticks(game, 1);
        return AttributesFlightRun.flight(game.player()) + " | volley " + StarfireService.data(game.player()).m_128451_("volley");
    }
}
