package net.milator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import standin.game.SinglePlayer;

/** Run-side helper of AttributesFlightTest: puts a mob before Dev, lets Dev jump, and reads back Dev's attributes and flight. */
public final class AttributesFlightRun {
    /** A zombie 3 blocks ahead of Dev (+z), Dev looking at it. */
    public static Object zombieAhead(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_146922_(0F);
        dev.m_146926_(0F);
        Zombie zombie = new Zombie(EntityType.f_20501_, dev.m_9236_());
        zombie.m_6034_(dev.m_20185_(), dev.m_20186_(), dev.m_20189_() + 3D);
        dev.m_9236_().m_7967_(zombie);
        return null;
    }

    /** Dev's saved zombie genome, filed again under an id that no installed mod registers. */
    public static Object genomeOfRemovedMod(SinglePlayer game) {
        var genomes = AnimalChannelService.data(game.player()).m_128469_("genomes");
        genomes.m_128365_("gone:zombie", genomes.m_128469_("minecraft:zombie"));
        return null;
    }

    /** Dev jumps off the ground (the game's own jump), then presses the jump key again in the air. */
    public static Object doubleJump(SinglePlayer game) {
        game.player().m_6862_(true);
        game.tick();
        game.player().m_6862_(false);
        game.tick();
        Minecraft.m_91087_().f_91066_.f_92089_.m_7249_(true);
        game.tick();
        Minecraft.m_91087_().f_91066_.f_92089_.m_7249_(false);
        game.tick();
        return null;
    }

    static double value(Player player, String id) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
        return attribute == null || player.m_21051_(attribute) == null ? Double.NaN : player.m_21133_(attribute);
    }

    static String flight(Player player) {
        return ((PalladiumPlayerExtension) player).palladium$getFlightHandler().getFlightType().name();
    }

    /** Whether Dev's player on the client passes through blocks and ignores gravity. */
    public static Object clientPhysics(SinglePlayer game) {
        Player local = Minecraft.m_91087_().f_91074_;
        return "noclip " + local.f_19794_ + ", no gravity " + local.m_20068_();
    }

    /** Dev's attributes as the mod names them, its flight type on the server and the client, its height and Starfire's state. */
    public static Object state(SinglePlayer game) {
        ServerPlayer dev = game.player();
        Map<String, Object> out = new HashMap<>();
        for (String id : new String[] {"minecraft:generic.max_health", "minecraft:generic.movement_speed", "minecraft:generic.attack_damage",
                "forge:swim_speed", "palladium:flight_speed"}) out.put(id, value(dev, id));
        out.put("maxHealth", dev.m_21233_());
        out.put("flight", flight(dev));
        out.put("clientFlight", flight(Minecraft.m_91087_().f_91074_));
        out.put("y", dev.m_20186_());
        out.put("starfire", dev.getPersistentData().m_128469_("sbs_starfire").m_128431_());
        out.put("spirit", NegativeManService.snapshot(dev).m_128461_("flight"));
        return out;
    }
}
