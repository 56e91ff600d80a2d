package net.milator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import standin.game.SinglePlayer;

/** Run-side helper of ItemUseSoundTest: what a hungry player holds and uses, the sounds and blasts near Dev, and what the mod made of them. */
public final class ItemUseSoundRun {
    /** Dev, half hungry, uses the item in hand the way the client does: a use-item packet. */
    static Object use(SinglePlayer game, Item item) {
        ServerPlayer dev = game.player();
        dev.m_36324_().m_38705_(10);
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        dev.f_8906_.m_5760_(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND, 0));
        return null;
    }

    public static Object eatApple(SinglePlayer game) { return use(game, Items.f_42410_); }

    /** Dev, sick past incubation and slowed, drinks milk. */
    public static Object sickDrinksMilk(SinglePlayer game) {
        ServerPlayer dev = game.player();
        PathogenService.expose(dev, UUID.randomUUID());
        PathogenService.record(dev).age = 3600;
        dev.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 600));
        return use(game, Items.f_42455_);
    }

    /** Dazzler's conversion, bought with experience levels as the power screen does. */
    public static Object buyConversion(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_6749_(30);
        var ability = PowerManager.getPowerHandler(dev).orElseThrow().getPowerHolders().get(DazzlerService.POWER).getAbilities().get("conversion");
        for (var condition : ability.getConfiguration().getUnlockingConditions())
            if (condition instanceof BuyableCondition buyable) buyable.buy(dev, ability);
        return null;
    }

    /** Something explodes audibly 4 blocks from Dev. */
    public static Object blastSound(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_9236_().m_6263_(null, dev.m_20185_() + 4, dev.m_20186_() + 1, dev.m_20189_(), SoundEvents.f_11913_, SoundSource.BLOCKS, 1F, 1F);
        return null;
    }

    /** A small explosion 5 blocks from Dev. */
    public static Object explosion(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_9236_().m_254849_(null, dev.m_20185_() + 5, dev.m_20186_() + 1, dev.m_20189_(), 2F, Level.ExplosionInteraction.NONE);
        return null;
    }

    /** What the tests read back. */
    public static Object state(SinglePlayer game) {
        ServerPlayer dev = game.player();
        Map<String, Object> out = new HashMap<>();
        out.put("food", dev.m_36324_().m_38702_());
        out.put("using", dev.m_6117_());
        out.put("hand", String.valueOf(dev.m_21205_().m_41720_()));
        out.put("eatingSpeed", dev.m_21051_(Attributes.f_22279_).m_22111_(MatterEaterService.SPEED) != null);
        out.put("slowed", dev.m_21023_(MobEffects.f_19597_));
        var infection = PathogenService.record(dev);
        out.put("relief", infection == null ? 0 : infection.relief);
        var light = DazzlerService.bar(dev);
        out.put("light", light == null ? -1 : light.get());
        return out;
    }
}
