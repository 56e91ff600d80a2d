package net.milator;

import static net.milator.ClientInputRun.attackKey;
import static net.milator.ClientInputRun.face;
import static net.milator.ClientInputRun.useKey;
import static net.milator.ClientJobs.client;
import static net.milator.ClientJobs.press;
import static net.milator.ClientJobs.say;
import static net.milator.ClientJobs.ticks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import standin.game.SinglePlayer;

/** Run-side half of EquipmentStatsTest: what Dev holds and wears, how far he walks, and a vanilla mob's stats as powers read them. */
public final class EquipmentStatsRun {
    private EquipmentStatsRun() {}

    /** A still spider (16 health, no armour) 2.5 blocks ahead of Dev, who faces it. */
    static Spider spiderAhead(SinglePlayer game) {
        var level = game.player().m_284548_();
        Spider spider = EntityType.f_20479_.m_20615_(level);
        spider.m_21557_(true);
        spider.m_6034_(0.5D, 64.0D, 3.0D);
        level.m_7967_(spider);
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 30.0F);
        return spider;
    }

    /** Dev takes the hotbar slot holding the item, waits out his swing and hits a fresh spider with the attack key: its health after. */
    static float hit(SinglePlayer game, int slot) {
        game.player().m_150109_().f_35977_ = slot;
        ticks(game, 25);
        Spider spider = spiderAhead(game);
        press(game, attackKey());
        spider.m_146870_();
        return spider.m_21223_();
    }

    /** Dev, with a power, takes a hit of 4 of his own: his health after. */
    public static Object ownHit(SinglePlayer game) {
        say(game, "/sbs power give Dev sbs:raven", 5);
        ServerPlayer dev = game.player();
        dev.m_6469_(dev.m_269291_().m_269075_(dev), 4.0F);
        return dev.m_21223_();
    }

    /** The Cosmic Staff, Bullseye's dagger and an iron sword in Dev's hotbar, each swung at a spider. */
    public static Object weapons(SinglePlayer game) {
        ServerPlayer dev = game.player();
        List<Item> items = List.of(SidewaysMod.COSMIC_STAFF.get(), BullseyeContent.DAGGER.get(), Items.f_42383_);
        for (int i = 0; i < items.size(); i++) dev.m_150109_().m_6836_(i, new ItemStack(items.get(i)));
        List<Float> left = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) left.add(hit(game, i));
        left.add(hit(game, 3));
        return left;
    }

    /** Loki puts his helmet on with the use key, looking at the sky: what he wears and his armour, then with it off again. */
    public static Object lokiHelmet(SinglePlayer game) {
        ServerPlayer dev = game.player();
        say(game, "/sbs power give Dev sbs:loki", 3);
        dev.m_150109_().m_6836_(0, new ItemStack(SidewaysMod.LOKI_HELMET.get()));
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, -90.0F);
        press(game, useKey());
        ticks(game, 40);
        String worn = ForgeRegistries.ITEMS.getKey(dev.m_6844_(EquipmentSlot.HEAD).m_41720_()) + " armour " + dev.m_21133_(Attributes.f_22284_);
        dev.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        ticks(game, 40);
        return worn + " | off " + dev.m_21133_(Attributes.f_22284_);
    }

    /**
     * Dev wakes a faultstone with the use key (its echoes put down as they come), and when the stone marks his spot he
     * holds the forward key for 20 ticks, sideways: how far he got, and his health once the mark has struck.
     */
    public static Object stepOffTheMark(SinglePlayer game) {
        ServerPlayer dev = game.player();
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        say(game, "/awakening spawn machine", 2);
        face(game, 0.5D, 64.0D, 0.5D, 0.0F, 15.0F);
        press(game, useKey());
        AwakeningStone stone = (AwakeningStone) dev.m_9236_().m_7702_(new BlockPos(0, 64, 4));
        for (int i = 0; i < 200 && stone.warning == null; i++) { game.tick(); putDown(game, stone); }
        dev.m_146922_(-90.0F);
        double from = dev.m_20185_();
        client().f_91066_.f_92085_.m_7249_(true);
        for (int i = 0; i < 20; i++) { game.tick(); putDown(game, stone); }
        client().f_91066_.f_92085_.m_7249_(false);
        double walked = dev.m_20185_() - from;
        for (int i = 0; i < 10; i++) { game.tick(); putDown(game, stone); }
        return Math.round(walked * 10.0D) / 10.0D + " " + dev.m_21223_() + " " + (stone.warning == null);
    }

    static void putDown(SinglePlayer game, AwakeningStone stone) {
        for (var id : List.copyOf(stone.guards)) {
            Entity echo = game.player().m_284548_().m_8791_(id);
            if (echo != null) echo.m_6074_();
        }
    }

    /** Beast Boy scans a spider and takes its form: the stats his form now gives him. */
    public static Object beastBoySpider(SinglePlayer game) {
        ServerPlayer dev = game.player();
        say(game, "/sbs power give Dev sbs:beast_boy", 3);
        spiderAhead(game);
        say(game, "/beastboy scan", 2);
        say(game, "/beastboy morph minecraft:spider", 2);
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("health", dev.m_21133_(Attributes.f_22276_));
        form.put("attack", dev.m_21133_(Attributes.f_22281_));
        form.put("speed", (float) dev.m_21133_(Attributes.f_22279_));
        form.put("armour", dev.m_21133_(Attributes.f_22284_));
        return form;
    }
}
