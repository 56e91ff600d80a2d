package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import standin.game.SinglePlayer;
import top.theillusivec4.curios.api.CuriosApi;

/** Run-side checks of MendedNamesTest: each method runs inside the game's class loader. */
public final class MendedNamesRun {
    /** The open screen's buttons as "label|active". */
    public static Object panel(SinglePlayer game) {
        List<String> buttons = new ArrayList<>();
        for (var child : Minecraft.m_91087_().f_91080_.m_6702_())
            if (child instanceof Button button) buttons.add(button.m_6035_().getString() + "|" + button.f_93623_);
        return buttons;
    }

    /** Stone ahead of the player (who faces south) and a roof just above the head: no room for a rift. */
    public static Object wallIn(SinglePlayer game) {
        BlockPos feet = game.player().m_20183_();
        for (BlockPos pos : new BlockPos[]{feet.m_122019_(), feet.m_122019_().m_7494_(), feet.m_6630_(2), feet.m_6630_(2).m_122013_(1)})
            game.player().m_9236_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        return null;
    }

    /**
     * For each power a zombie holding it, with its own state under the key that power's service keeps, stands
     * before Dev, whose own state says "dev". Dev touches it, then lets go: tells what the service read on Dev
     * while borrowing and after.
     */
    public static Object rogue(SinglePlayer game) {
        ServerPlayer dev = game.player();
        List<String> out = new ArrayList<>();
        record Power(ResourceLocation id, String key, Function<Player, CompoundTag> service) {}
        for (Power power : List.of(new Power(RedTornadoService.POWER, "wrenly_red_tornado", RedTornadoService::data),
                new Power(DeadmanService.POWER, "sbs_deadman", DeadmanService::data),
                new Power(AnimalChannelService.POWER, "corvid_animal_channel", AnimalChannelService::data))) {
            Zombie zombie = new Zombie(EntityType.f_20501_, dev.m_284548_());
            zombie.m_6034_(0.5D, 64D, 2.0D);
            dev.m_284548_().m_7967_(zombie);
            SuperpowerUtil.addSuperpower(zombie, power.id());
            CompoundTag own = new CompoundTag();
            own.m_128359_("who", "zombie");
            zombie.getPersistentData().m_128365_(power.key(), own);
            power.service().apply(dev).m_128359_("who", "dev");
            game.tick();
            game.type("/rogue cast touch");
            for (int i = 0; i < 32; i++) game.tick();
            CompoundTag borrowed = power.service().apply(dev).m_6426_();
            game.type("/rogue release");
            game.tick();
            out.add(power.id() + " " + borrowed.m_128461_("who") + (borrowed.m_128471_("attuned") ? " attuned" : "") + ", back " + power.service().apply(dev).m_128461_("who"));
            zombie.m_146870_();
            // Rogue's touch recovers in 1200 ticks.
            for (int i = 0; i < 1200; i++) game.tick();
        }
        return out;
    }

    /** Saves an offline player's file whose Red Tornado state says attuned, as the game would. */
    public static Object offlineRedTornado(SinglePlayer game) throws Exception {
        CompoundTag tornado = new CompoundTag(), forge = new CompoundTag(), file = new CompoundTag();
        tornado.m_128379_("attuned", true);
        forge.m_128365_("wrenly_red_tornado", tornado);
        file.m_128365_("ForgeData", forge);
        var folder = game.player().f_8924_.m_129843_(LevelResource.f_78176_).toFile();
        folder.mkdirs();
        NbtIo.m_128944_(file, new java.io.File(folder, UUID.nameUUIDFromBytes("OfflinePlayer:Wren".getBytes()) + ".dat"));
        return null;
    }

    /** Uses a T-Sphere, then the controller: the drones then around the player, and what the player was told. */
    public static Object tSphere(SinglePlayer game) {
        ServerPlayer player = game.player();
        int before = game.received.size();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TSphereContent.SPHERE.get()));
        player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        int drones = TSphereService.fleet(player, 8).size();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TSphereContent.CONTROLLER.get()));
        player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        List<String> out = new ArrayList<>(List.of(drones + " drone"));
        out.addAll(game.received.subList(before, game.received.size()));
        return out;
    }

    /** Puts the first left ring in its own Curios slot; tells whether the player then holds sbs:ten_rings. */
    public static Object tenRing(SinglePlayer game) {
        ServerPlayer player = game.player();
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().get("ten_rings_left").getStacks()
                .setStackInSlot(0, new ItemStack(SidewaysMod.TEN_RING_LEFT_1.get())));
        game.tick();
        return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().containsKey(TenRingsService.POWER);
    }

    /** The state Raven's and Zatanna's clients hold for the player. */
    public static Object clientStates(SinglePlayer game) throws Exception {
        List<String> out = new ArrayList<>();
        for (String client : new String[]{"net.milator.client.RavenClient", "net.milator.client.ZatannaClient"}) {
            var states = Class.forName(client).getDeclaredField("STATES");
            states.setAccessible(true);
            out.add(String.valueOf(((Map<?, ?>) states.get(null)).get(game.playerId)));
        }
        return out;
    }

    /** A creeper stands before the player, to scan. */
    public static Object creeper(SinglePlayer game) {
        Creeper creeper = new Creeper(EntityType.f_20558_, game.player().m_284548_());
        creeper.m_6034_(0.5D, 64D, 3.5D);
        game.player().m_284548_().m_7967_(creeper);
        return null;
    }
}
