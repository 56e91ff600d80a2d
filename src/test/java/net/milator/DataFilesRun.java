/*
 * Holds the in-game steps that DataFilesTest calls by name, each taking the running game and
 * returning a value the test compares. where gives the level id of Dev's current level and is the
 * common read-out for the travel steps. mobsAhead and infected share the static MOBS list, so the
 * test calls mobsAhead, lets ticks pass, then calls infected. buy unlocks abilities that Booster
 * and Compress steps need before they cast.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import standin.game.SinglePlayer;
import top.theillusivec4.curios.api.CuriosApi;

/** Run-side steps of DataFilesTest, inside the game. */
public final class DataFilesRun {
    /**
     * Returns the id of the level Dev is in as text, such as minecraft:overworld or
     * sbs:trigon_hell, which the tests compare.
     */
    public static Object where(SinglePlayer game) { return game.player().m_9236_().m_46472_().m_135782_().toString(); }

    /** Unfolds the Quantum device in a doorway south of the player, lets it open, and walks in. */
    public static Object quantum(SinglePlayer game) {
        var player = game.player();
        var level = player.m_284548_();
        // Builds a stone frame at z 3: columns at x -1 and 1 from y 64 to 66, plus a lintel at (0,
        // 66). This leaves (0, 64) and (0, 65) open as a one-wide, two-high doorway.
        for (int y = 64; y <= 66; y++) for (int x = -1; x <= 1; x++) if (y == 66 || x != 0) level.m_7731_(new BlockPos(x, y, 3), Blocks.f_50069_.m_49966_(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SidewaysMod.QUANTUM_DEVICE.get()));
        // The hit is on the top face of (0, 63, 3), the block under the doorway's floor, so the
        // device is used on the ground inside the doorway.
        SidewaysMod.QUANTUM_DEVICE.get().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, 3.5), Direction.UP, new BlockPos(0, 63, 3), false)));
        // Waits 61 server ticks, about three seconds at 20 per second, for the device to open
        // before Dev moves.
        for (int i = 0; i < 61; i++) game.tick();
        // Moves Dev 2.5 blocks toward +z, south, into the doorway at z 3.
        player.m_6478_(MoverType.SELF, new Vec3(0, 0, 2.5));
        return where(game);
    }

    /** Booster Gold with Skeets worn, a Chronal Cell and both eras bought, jumps stream, past, stream, future. */
    public static Object eras(SinglePlayer game) {
        var player = game.player();
        CuriosApi.getCuriosInventory(player).ifPresent(h -> h.getCurios().get("skeets").getStacks().setStackInSlot(0, new ItemStack(SidewaysMod.SKEETS.get())));
        for (int i = 0; i < 5; i++) game.tick();
        buy(player, BoosterService.POWER, "past", "future");
        player.m_150109_().m_36054_(new ItemStack(SidewaysMod.CHRONAL_CELL.get()));
        List<Object> levels = new ArrayList<>();
        // The order matters: each jump starts from wherever the last one landed, so past and
        // future are each reached from the time stream.
        for (String era : List.of("stream", "past", "stream", "future")) {
            // Refills the bar to 100 before every jump, so the cost of one jump cannot stop the
            // next.
            BoosterService.bar(player).set(100);
            game.type("/booster sphere");
            for (int i = 0; i < 5; i++) game.tick();
            game.type("/booster travel " + era);
            // Lets 200 ticks, ten seconds, pass so the trip has ended before the level is read.
            for (int i = 0; i < 200; i++) game.tick();
            levels.add(where(game));
        }
        return levels;
    }

    /** Booster Gold, on a stone block in Compress's pocket, jumps into the time stream: the routes he has charted. */
    public static Object boosterFromPocket(SinglePlayer game) {
        var player = game.player();
        var pocket = player.f_8924_.m_129880_(CompressService.POCKET);
        // Stone goes at y 63, just under the arrival point at y 64, so Dev stands on a block in
        // the pocket level.
        pocket.m_7731_(new BlockPos(0, 63, 0), Blocks.f_50069_.m_49966_(), 3);
        player.m_8999_(pocket, 0.5, 64, 0.5, 0, 0);
        CuriosApi.getCuriosInventory(player).ifPresent(h -> h.getCurios().get("skeets").getStacks().setStackInSlot(0, new ItemStack(SidewaysMod.SKEETS.get())));
        player.m_150109_().m_36054_(new ItemStack(SidewaysMod.CHRONAL_CELL.get()));
        for (int i = 0; i < 5; i++) game.tick();
        BoosterService.bar(player).set(100);
        game.type("/booster sphere");
        for (int i = 0; i < 5; i++) game.tick();
        game.type("/booster travel stream");
        for (int i = 0; i < 5; i++) game.tick();
        // Joins the level id and the routes Dev has charted into one string, such as
        // sbs:time_stream [] when there are none.
        return where(game) + " " + BoosterService.data(player).m_128469_("routes").m_128431_();
    }

    /** Compress, with Human Encore bought, captures a second player standing in front of him. */
    public static Object pocket(SinglePlayer game) {
        var player = game.player();
        player.m_146922_(0);
        // nameUUIDFromBytes derives the same UUID from "Prey" on every run, so the second player's
        // id is fixed.
        var prey = new ServerPlayer(player.f_8924_, player.m_284548_(), new GameProfile(UUID.nameUUIDFromBytes("Prey".getBytes()), "Prey"));
        prey.m_6034_(0.5, 64, 2.5);
        player.f_8924_.m_6846_().m_11261_(new Connection(), prey);
        buy(player, CompressService.POWER, "encore");
        game.tick();
        game.type("/compress cast capture");
        game.tick();
        // Reads the prey's level rather than Dev's, because the capture moves the prey.
        return prey.m_9236_().m_46472_().m_135782_().toString();
    }

    /** A named creeper infected into necrosis, near death: the damage type that kills it and its death message. */
    public static Object pathogen(SinglePlayer game) {
        var level = game.player().m_284548_();
        var mob = EntityType.f_20558_.m_20615_(level);
        mob.m_6034_(4.5, 64, 4.5);
        mob.m_6593_(Component.m_237113_("Patient Zero"));
        level.m_7967_(mob);
        // Exposes the mob as Dev's patient, then sets its record's age to FEVER and leaves it near
        // death, so the single following tick kills it.
        PathogenService.expose(mob, game.playerId);
        PathogenService.record(mob).age = PathogenService.FEVER;
        mob.m_21153_(0.1F);
        game.tick();
        DamageSource source = mob.m_21225_();
        // Returns whether it died, its damage type's id and its death message; orElseThrow fails
        // the run if the type has no key.
        return List.of(mob.m_21224_(), source.m_269150_().m_203543_().orElseThrow().m_135782_().toString(), source.m_6157_(mob).getString());
    }

    /** A zombie, a spider and a creeper stand in front of Dev, held still; which of them the mod counts as infected. */
    public static Object mobsAhead(SinglePlayer game) {
        var level = game.player().m_284548_();
        // Zombie, spider and creeper, in that order; x is i - 0.5, giving -0.5, 0.5 and 1.5, all
        // at z 2.5 in front of Dev.
        List<net.minecraft.world.entity.Mob> mobs = List.of(EntityType.f_20501_.m_20615_(level), EntityType.f_20479_.m_20615_(level), EntityType.f_20558_.m_20615_(level));
        for (int i = 0; i < mobs.size(); i++) {
            mobs.get(i).m_6034_(i - 0.5, 64, 2.5);
            mobs.get(i).m_21557_(true);
            level.m_7967_(mobs.get(i));
        }
        // Clearing first means infected sees only the mobs from this call, even if mobsAhead ran
        // before in the same game.
        MOBS.clear();
        MOBS.addAll(mobs);
        return null;
    }

    /**
     * Shared between mobsAhead and infected, which the test calls separately with ticks in
     * between.
     */
    static final List<net.minecraft.world.entity.Mob> MOBS = new java.util.ArrayList<>();

    public static Object infected(SinglePlayer game) {
        List<String> infected = new java.util.ArrayList<>();
        // A mob counts as infected when its persistent data holds sbs_pathogen_patient; the type
        // ids come back in MOBS order.
        for (var mob : MOBS) if (mob.getPersistentData().m_128441_("sbs_pathogen_patient")) infected.add(mob.m_6095_().toString());
        return infected;
    }

    /** Uses the throwing dagger without Bullseye: what the action bar says. */
    public static Object dagger(SinglePlayer game) {
        var player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BullseyeContent.DAGGER.get()));
        player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // Returns the last message the player received; an empty list would make this index -1 and
        // throw.
        return game.received.get(game.received.size() - 1);
    }

    /**
     * For each key, calls buy on every BuyableCondition among that ability's unlocking conditions
     * and skips other conditions. orElseThrow fails if the player has no power handler.
     */
    static void buy(ServerPlayer player, ResourceLocation power, String... keys) {
        player.m_6749_(100);
        var holder = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(power);
        for (String key : keys) {
            AbilityInstance ability = holder.getAbilities().get(key);
            for (var condition : ability.getConfiguration().getUnlockingConditions())
                if (condition instanceof BuyableCondition buyable) buyable.buy(player, ability);
        }
    }
}
