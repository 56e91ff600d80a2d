package net.milator;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import standin.game.SinglePlayer;
import top.theillusivec4.curios.api.CuriosApi;

/** Run-side half of PowersTest: drives keys, slots and purchases inside the game and reports what the powers did. */
public final class PowersRun {
    private PowersRun() {}

    static IPowerHolder holder(ServerPlayer player, String id) {
        return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(new ResourceLocation(id));
    }

    static void ticks(SinglePlayer game, int count) { for (int i = 0; i < count; i++) game.tick(); }

    /** Presses and releases the first Palladium ability key (Raven's first bound ability, soul): focus before/after, souls around. */
    public static Object pressSoul(SinglePlayer game) {
        ServerPlayer player = game.player();
        int focus = holder(player, "sbs:raven").getEnergyBars().get("focus").get();
        PalladiumKeyMappings.ABILITY_KEYS[0].m_7249_(true);
        ticks(game, 2);
        PalladiumKeyMappings.ABILITY_KEYS[0].m_7249_(false);
        ticks(game, 2);
        int souls = player.m_284548_().m_6443_(RavenSoulEntity.class, player.m_20191_().m_82400_(32), soul -> true).size();
        return List.of(focus, holder(player, "sbs:raven").getEnergyBars().get("focus").get(), souls);
    }

    /** Dev, facing +z, casts Raven's soul at a zombie pressed against him: the zombie's health after. */
    public static Object soulAtAZombieAgainstDev(SinglePlayer game) {
        ServerPlayer player = game.player();
        player.m_6021_(0.5D, 64.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_21557_(true);
        zombie.m_6034_(0.5D, 64.0D, 1.0D);
        player.m_284548_().m_7967_(zombie);
        ClientJobs.say(game, "/raven soul", 3);
        return zombie.m_21223_();
    }

    /** Whether booster_gold / cosmic_staff are held after: Skeets worn, Skeets off, staff in hotbar slot 4, staff gone. */
    public static Object wearAndCarry(SinglePlayer game) {
        ServerPlayer player = game.player();
        var skeets = CuriosApi.getCuriosInventory(player).orElse(null).getCurios().get("skeets").getStacks();
        skeets.setStackInSlot(0, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", "skeets"))));
        ticks(game, 2);
        boolean worn = holder(player, "sbs:booster_gold") != null;
        skeets.setStackInSlot(0, ItemStack.f_41583_);
        ticks(game, 2);
        boolean off = holder(player, "sbs:booster_gold") != null;
        player.m_150109_().m_6836_(4, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", "cosmic_staff"))));
        ticks(game, 2);
        boolean carried = holder(player, "sbs:cosmic_staff") != null;
        player.m_150109_().m_6836_(4, ItemStack.f_41583_);
        ticks(game, 2);
        return List.of(worn, off, carried, holder(player, "sbs:cosmic_staff") != null);
    }

    /** Iron Fist, fists on and chi full, casts palm at a still zombie 3 blocks ahead: its health after. */
    public static Object palmWithFists(SinglePlayer game) {
        ServerPlayer player = game.player();
        IronFistService.bar(player).set(100);
        game.type("/ironfist fists");
        ticks(game, 5);
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_21557_(true);
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3D);
        player.m_284548_().m_7967_(zombie);
        player.m_146922_(0F);
        player.m_146926_(0F);
        game.type("/ironfist palm");
        ticks(game, 5);
        return zombie.m_21223_();
    }

    /** Yondu, fin worn and focus full, whistles a Ravager Sweep at three still zombies ahead: how many it kills. */
    public static Object sweepThree(SinglePlayer game) {
        ServerPlayer player = game.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(SidewaysMod.YONDU_FIN.get()));
        player.m_150109_().m_36054_(new ItemStack(SidewaysMod.YAKA_ARROW.get()));
        ticks(game, 2);
        YonduService.bar(player).set(100);
        List<Zombie> zombies = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
            zombie.m_21557_(true);
            zombie.m_6034_(player.m_20185_() + i * 2 - 2, player.m_20186_(), player.m_20189_() + 4D);
            player.m_284548_().m_7967_(zombie);
            zombies.add(zombie);
        }
        game.type("/yondu sweep");
        ticks(game, 60);
        return zombies.stream().filter(zombie -> !zombie.m_6084_()).count();
    }

    /** Flashtime radius2: unlocked and bubble radius before buying, after buying with 30 levels, and the levels left. */
    public static Object buyRadius(SinglePlayer game) {
        ServerPlayer player = game.player();
        var radius2 = holder(player, "sbs:flashtime").getAbilities().get("radius2");
        List<Object> seen = List.of(radius2.isUnlocked(), FlashtimeService.radius(player));
        player.m_6749_(30);
        for (var condition : radius2.getConfiguration().getUnlockingConditions())
            if (condition instanceof BuyableCondition buyable) buyable.buy(player, radius2);
        ticks(game, 1);
        return List.of(seen.get(0), seen.get(1), radius2.isUnlocked(), FlashtimeService.radius(player), player.f_36078_);
    }
}
