package net.milator;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.game.SinglePlayer;

/** Run-side half of DazzlerSourcesTest: creepers, a note block and a jukebox near Dev as Dazzler, and the light he took. */
public final class DazzlerSourcesRun {
    private DazzlerSourcesRun() {}

    static final BlockPos NOTE = new BlockPos(3, 64, 0);
    static final BlockPos JUKEBOX = new BlockPos(0, 64, 4);

    public static Object light(SinglePlayer game) { return DazzlerService.bar(game.player()).get(); }

    /** How many creepers are left in Dev's level. */
    public static Object creepers(SinglePlayer game) {
        int count = 0;
        for (var entity : game.player().m_284548_().m_8583_()) if (entity instanceof Creeper) count++;
        return count;
    }

    static void creeper(ServerPlayer near) {
        Creeper creeper = EntityType.f_20558_.m_20615_(near.m_9236_());
        creeper.m_6034_(near.m_20185_() + 2.9D, 64D, near.m_20189_());
        near.m_9236_().m_7967_(creeper);
    }

    /** Alex joins 30 blocks east of Dev, and a creeper comes up beside him. */
    public static Object creeperByAlex(SinglePlayer game) {
        var server = game.player().f_8924_;
        ServerPlayer alex = new ServerPlayer(server, game.player().m_284548_(), new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
        alex.m_6034_(30.5D, 64.0D, 0.5D);
        server.m_6846_().m_11261_(new Connection(), alex);
        creeper(alex);
        return null;
    }

    /** A creeper comes up beside Dev. */
    public static Object creeperByDev(SinglePlayer game) {
        creeper(game.player());
        return null;
    }

    /** Dev uses the block at pos with what he holds (the server side of the use key on its top). */
    static void use(SinglePlayer game, BlockPos pos) {
        ServerPlayer dev = game.player();
        dev.f_8941_.m_7179_(dev, dev.m_284548_(), dev.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /** A note block stands 3 blocks from Dev; he uses it. Its note after. */
    public static Object useNoteBlock(SinglePlayer game) {
        game.player().m_284548_().m_7731_(NOTE, Blocks.f_50065_.m_49966_(), 3);
        use(game, NOTE);
        return game.player().m_284548_().m_8055_(NOTE).m_61143_(NoteBlock.NOTE);
    }

    /** Dev hits the note block (the attack key's start of a hit). */
    public static Object hitNoteBlock(SinglePlayer game) {
        game.player().f_8941_.m_214168_(NOTE, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 320, 0);
        return game.player().m_284548_().m_8055_(NOTE).m_61143_(NoteBlock.NOTE);
    }

    /** A jukebox stands 4 blocks from Dev; he uses Cat on it. Whether it plays. */
    public static Object playCat(SinglePlayer game) {
        game.player().m_284548_().m_7731_(JUKEBOX, Blocks.f_50131_.m_49966_(), 3);
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42702_));
        use(game, JUKEBOX);
        return playing(game);
    }

    public static Object playing(SinglePlayer game) {
        return ((JukeboxBlockEntity) game.player().m_284548_().m_7702_(JUKEBOX)).m_272025_();
    }

    /** Dev, his hand now empty, uses the jukebox again. */
    public static Object ejectDisc(SinglePlayer game) {
        use(game, JUKEBOX);
        return playing(game);
    }
}
