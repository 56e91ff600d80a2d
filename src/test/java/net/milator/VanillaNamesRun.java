package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.game.SinglePlayer;

/** Run-side half of VanillaNamesTest: sets up what a player would build or face, and reads back what the mod did. */
public final class VanillaNamesRun {
    private VanillaNamesRun() {}

    static void ticks(SinglePlayer game, int count) { for (int i = 0; i < count; i++) game.tick(); }

    static void block(SinglePlayer game, BlockPos pos, String id) {
        game.player().m_9236_().m_7731_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id)).m_49966_(), 3);
    }

    /**
     * A machine-aspect Awakening Focus on chiseled stone bricks with four amethyst blocks two steps out, each placed by
     * its vanilla id; Dev offers three machine splinters and fights the echoes of each wave (killing them) until the
     * stone rolls. Returns the ids of the echoes' types, and every line Dev was told.
     */
    public static Object trial(SinglePlayer game) {
        ServerPlayer dev = game.player();
        BlockPos focus = new BlockPos(0, 64, 5);
        block(game, focus.m_7495_(), "minecraft:chiseled_stone_bricks");
        for (Direction d : Direction.Plane.HORIZONTAL) block(game, focus.m_7495_().m_5484_(d, 2), "minecraft:amethyst_block");
        game.player().m_9236_().m_7731_(focus, AwakeningContent.FOCUS.get().m_49966_()
                .m_61124_(AwakeningBlock.ASPECT, AwakeningContent.Aspect.MACHINE.ordinal()), 3);
        dev.m_6021_(0.5, 64, 0.5);
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", "machine_splinter")), 3));
        game.received.clear();
        dev.m_9236_().m_8055_(focus).m_60664_(dev.m_9236_(), dev, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(focus), Direction.UP, focus, false));
        AwakeningStone stone = (AwakeningStone) dev.m_9236_().m_7702_(focus);
        TreeSet<String> echoes = new TreeSet<>();
        for (int i = 0; i < 1200 && stone.running(); i++) {
            game.tick();
            // Dev steps off a marked spot before it strikes.
            if (stone.warning != null) dev.m_6021_(stone.warning.f_82479_ < 2 ? 3.5 : 0.5, 64, 0.5);
            for (var id : List.copyOf(stone.guards)) {
                Entity echo = dev.m_284548_().m_8791_(id);
                if (echo == null) continue;
                echoes.add(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(echo.m_6095_())));
                echo.m_6074_();
            }
        }
        synchronized (game.received) { return List.of(echoes.toString(), new ArrayList<>(game.received)); }
    }

    /** A zombie 1.5 blocks ahead of Dev (+z), as Dev faces it. */
    static Zombie zombieAhead(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_6021_(0.5, 64, 0.5);
        dev.m_146922_(0F);
        Zombie zombie = new Zombie(EntityType.f_20501_, dev.m_9236_());
        zombie.m_6034_(0.5, 64, 2);
        dev.m_9236_().m_7967_(zombie);
        return zombie;
    }

    /** Dev, empty-handed, punches a fresh zombie after his swing has recharged; returns its health after the blow. */
    static float punch(SinglePlayer game) {
        Zombie zombie = zombieAhead(game);
        ticks(game, 20);
        game.player().m_5706_(zombie);
        zombie.m_146870_();
        return zombie.m_21223_();
    }

    /** Iron Fist raises his fists and punches; Black Bolt arms the Master Blow (voice on, then the blow's key) and punches. */
    public static Object punches(SinglePlayer game) {
        ClientJobs.say(game, "/sbs power give Dev sbs:iron_fist", 3);
        ClientJobs.say(game, "/ironfist fists", 2);
        float fist = punch(game);
        ClientJobs.say(game, "/sbs power give Dev sbs:black_bolt", 3);
        ClientJobs.press(game, ClientJobs.abilityKey(BlackBoltPower.ID, "voice"));
        ClientJobs.press(game, ClientJobs.abilityKey(BlackBoltPower.ID, "master_blow"));
        float blow = punch(game);
        return fist + " " + blow;
    }

    /**
     * Resurrection Man whose adaptation is the void (as a first death there leaves it): on ground for a while, then
     * under the world, where the adaptation carries Dev back; under the world again while that recall cools down,
     * where the void kills him. Returns Dev's height and health after the recall, and the cause the mod recorded.
     */
    public static Object void_(SinglePlayer game) {
        ClientJobs.say(game, "/sbs power give Dev sbs:resurrection_man", 3);
        ServerPlayer dev = game.player();
        ResurrectionService.data(dev).m_128359_("adaptation", "void");
        dev.m_6021_(0.5, 64, 0.5);
        ticks(game, 20);
        double under = dev.m_9236_().m_141937_() - 70;
        dev.m_6021_(0.5, under, 0.5);
        ticks(game, 2);
        String recalled = Math.round(dev.m_20186_()) + " " + dev.m_21223_();
        dev.m_6021_(0.5, under, 0.5);
        ticks(game, 10);
        return recalled + " | " + dev.m_6084_() + " " + ResurrectionService.data(dev).m_128461_("pending");
    }
}
