package net.milator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.milator.client.TechJacketClient;
import standin.game.SinglePlayer;

/** Run-side helper of MissingPartsTest: puts in place what a player would hold or face, and reads back what happened. */
public final class MissingPartsRun {
    static ItemStack stack(String id) { return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id))); }

    /** Air Mastery 8000, set as the mod's own Aerokenesis check sets it; Dev faces +z. */
    public static Object airMastery(SinglePlayer game) {
        CompoundTag air = new CompoundTag();
        air.m_128405_("mastery", 8000);
        game.player().getPersistentData().m_128365_("sbs_aerokenesis", air);
        game.player().m_146922_(0F);
        return null;
    }

    /** Dev faces +z and looks straight down at his feet. */
    public static Object lookDown(SinglePlayer game) {
        game.player().m_146922_(0F);
        game.player().m_146926_(90F);
        return null;
    }

    /** A zombie 22 blocks ahead of Dev (+z). */
    public static Object zombieAhead(SinglePlayer game) {
        ServerPlayer dev = game.player();
        Zombie zombie = new Zombie(EntityType.f_20501_, dev.m_9236_());
        zombie.m_6034_(dev.m_20185_(), 64D, dev.m_20189_() + 22D);
        dev.m_9236_().m_7967_(zombie);
        return null;
    }

    /** Dev walks 4 blocks along +z over 20 ticks. */
    public static Object walk(SinglePlayer game) {
        for (int i = 0; i < 20; i++) {
            game.player().m_6034_(0.5D, 64D, game.player().m_20189_() + 0.2D);
            game.tick();
        }
        return null;
    }

    /** The mirror gun in Dev's hand, facing a stone wall 5 blocks ahead. */
    public static Object mirrorGunBeforeWall(SinglePlayer game) {
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 68; y++)
            game.player().m_9236_().m_7731_(new BlockPos(x, y, 5), Blocks.f_50069_.m_49966_(), 3);
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack("sbs:mirror_gun"));
        return game.player().m_21205_().m_41720_().getClass().getSimpleName();
    }

    /** Throws the Captain's Boomerang at the zombie ahead the way the client does: a use-item packet. */
    public static Object throwBoomerang(SinglePlayer game) {
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack("sbs:captains_boomerang"));
        game.player().f_8906_.m_5760_(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND, 0));
        return null;
    }

    /** Compress captures a zombie just ahead (+z) and pitches its marble straight on. */
    public static Object pitchMarble(SinglePlayer game) {
        ServerPlayer dev = game.player();
        Zombie zombie = new Zombie(EntityType.f_20501_, dev.m_9236_());
        zombie.m_6034_(dev.m_20185_(), 64D, dev.m_20189_() + 1.5D);
        dev.m_9236_().m_7967_(zombie);
        dev.m_146922_(0F);
        dev.m_146926_(20F);
        game.tick();
        game.type("/compress cast capture");
        game.tick();
        dev.m_146926_(0F);
        game.type("/compress cast pitch");
        game.tick();
        return null;
    }

    /** Dev dies where he stands. */
    public static Object killDev(SinglePlayer game) {
        game.player().m_6074_();
        return null;
    }

    /** What the tests read: Dev, the zombie, the entities around and each power's state. */
    public static Object state(SinglePlayer game) {
        ServerPlayer dev = game.player();
        Map<String, Object> out = new HashMap<>();
        CompoundTag data = dev.getPersistentData();
        out.put("z", dev.m_20189_());
        out.put("noGravity", dev.m_20068_());
        out.put("hand", dev.m_21205_().m_41619_() ? "" : String.valueOf(ForgeRegistries.ITEMS.getKey(dev.m_21205_().m_41720_())));
        out.put("airMode", data.m_128469_("sbs_aerokenesis").m_128451_("mode"));
        out.put("airMastery", data.m_128469_("sbs_aerokenesis").m_128451_("mastery"));
        out.put("jacketReserve", data.m_128469_("sbs_tech_jacket").m_128457_("reserve"));
        out.put("jacketSealedOnClient", TechJacketClient.sealed(Minecraft.m_91087_().f_91074_));
        var around = dev.m_9236_().m_6443_(Entity.class, dev.m_20191_().m_82400_(40), entity -> entity != dev);
        out.put("entities", around.stream().map(entity -> entity.m_6095_().toString()).sorted().toList());
        out.put("zombie", around.stream().filter(entity -> entity instanceof Zombie).map(entity -> ((Zombie) entity).m_21223_()).findFirst().orElse(0F));
        out.put("echoZ", around.stream().filter(entity -> entity instanceof LoopEcho).map(Entity::m_20189_).findFirst().orElse(Double.NaN));
        return out;
    }
}
