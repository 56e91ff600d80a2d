package net.milator;

import static net.milator.ClientInputRun.attackKey;
import static net.milator.ClientInputRun.face;
import static net.milator.ClientInputRun.useKey;
import static net.milator.ClientJobs.press;
import static net.milator.ClientJobs.say;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import standin.game.SinglePlayer;

/** Run-side half of BlockPlaceBreakTest: the use key with a block item on a block, and the attack key held on one. */
public final class BlockPlaceBreakRun {
    private BlockPlaceBreakRun() {}

    static final BlockPos AHEAD = new BlockPos(0, 64, 2);

    static String block(SinglePlayer game, BlockPos pos) {
        return BuiltInRegistries.f_256975_.m_7981_(game.player().m_9236_().m_8055_(pos).m_60734_()).m_135815_();
    }

    /** Dev, standing at x y z facing yaw, holds two Awakening foci and presses the use key at the floor ahead: the block at spot and the foci left. */
    static String place(SinglePlayer game, double x, double y, double z, float yaw, BlockPos spot) {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(AwakeningContent.FOCUS_ITEM.get(), 2));
        face(game, x, y, z, yaw, 45.0F);
        press(game, useKey());
        return block(game, spot) + " " + player.m_21205_().m_41613_();
    }

    static String place(SinglePlayer game) { return place(game, 0.5D, 64.0D, 0.5D, 0.0F, AHEAD); }

    /** Dev, standing at x y z facing yaw, holds the attack key on the block set at pos ahead: "broken after N" ticks, or "kept" after the most. */
    static String dig(SinglePlayer game, double x, double y, double z, float yaw, BlockPos pos, Block block, int most) {
        game.player().m_9236_().m_7731_(pos, block.m_49966_(), 3);
        face(game, x, y, z, yaw, 45.0F);
        attackKey().m_7249_(true);
        int held = 0;
        while (held < most && !game.player().m_9236_().m_8055_(pos).m_60795_()) { game.tick(); held++; }
        attackKey().m_7249_(false);
        game.tick();
        return game.player().m_9236_().m_8055_(pos).m_60795_() ? "broken after " + held : block(game, pos) + " kept";
    }

    static String dig(SinglePlayer game, double x, double y, double z, float yaw, BlockPos pos, int most) { return dig(game, x, y, z, yaw, pos, Blocks.f_50493_, most); }

    static String dig(SinglePlayer game, int most) { return dig(game, 0.5D, 64.0D, 0.5D, 0.0F, AHEAD.m_7495_(), most); }

    /** Survival Dev places a focus on the floor, not on the spot he stands in; then uses the key on the focus placed. */
    public static Object placeFocus(SinglePlayer game) {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(AwakeningContent.FOCUS_ITEM.get(), 2));
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 90.0F);
        press(game, useKey());
        String underFeet = block(game, new BlockPos(0, 64, 0)) + " " + player.m_21205_().m_41613_();
        String placed = place(game);
        int seen = game.received.size();
        press(game, useKey());
        return underFeet + " | " + placed + " | " + String.join(" / ", game.received.subList(seen, game.received.size()));
    }

    /** Deadman's ghost tries to place a focus. */
    public static Object ghostPlaces(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:deadman", 40);
        return place(game);
    }

    /** Vision phases, then tries to place a focus and to dig the dirt ahead. */
    public static Object phasedVision(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:vision", 40);
        say(game, "/vision phase", 5);
        return place(game) + " | " + dig(game, 100);
    }

    /** Negative Man releases his spirit, then holds the attack key on the dirt ahead. */
    public static Object projectingNegativeMan(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:negative_man", 40);
        say(game, "/negativeman release", 20);
        String projecting = dig(game, 100);
        say(game, "/negativeman return", 20);
        return projecting + " | back: " + dig(game, 100);
    }

    /** Negative Man, projecting with every slot full of iron, drops a diamond from the cursor: the stacks lying about him. */
    public static Object projectingNegativeManDropsFromAFullInventory(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:negative_man", 40);
        say(game, "/negativeman release", 20);
        ServerPlayer player = game.player();
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(Items.f_42416_, 64));
        player.m_36176_(new ItemStack(Items.f_42415_), true);
        return player.m_9236_().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(4), item -> true).stream().map(item -> item.m_32055_().toString()).toList().toString();
    }

    /** Dev enters his mirror realm through the Looking Glass, then places and digs inside the box kept around its door and outside it. */
    public static Object mirrorRealm(SinglePlayer game) {
        JoinedPartsRun.mirrorGunBeforeWall(game);
        say(game, "/mirror realm", 3);
        String realm = JoinedPartsRun.walkIntoTheWall(game) + " door " + MirrorRealmService.history(game.player().f_8924_).entries.get(game.player().m_20148_()).door();
        return realm + " | by the door: " + place(game, 8.5D, 65.0D, 15.5D, 180.0F, new BlockPos(8, 65, 13)) + ", " + dig(game, 8.5D, 65.0D, 15.5D, 180.0F, new BlockPos(8, 65, 14), 100)
                + " | further: " + place(game, 8.5D, 65.0D, 11.5D, 180.0F, new BlockPos(8, 65, 9)) + ", " + dig(game, 8.5D, 65.0D, 11.5D, 180.0F, new BlockPos(8, 65, 10), 100);
    }

    /** Survival Dev digs dirt, then stone in its place, with his bare hand. */
    public static Object digDirtAndStone(SinglePlayer game) {
        return "dirt " + dig(game, 400) + " | stone " + dig(game, 0.5D, 64.0D, 0.5D, 0.0F, AHEAD.m_7495_(), Blocks.f_50069_, 400);
    }
}
