// Stand-in for Minecraft 1.20.1 (net.minecraft.world.effect.MobEffects): only what is called.
package net.minecraft.world.effect;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds only some of the game's effects: speed, mining fatigue, instant health and others are
 * absent, and only regeneration, poison and wither act each tick.
 */
public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 5926017, "slowness")
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19598_ = new MobEffect(MobEffectCategory.BENEFICIAL, 14270531, "haste")
            .m_19472_(Attributes.f_22283_, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 9643043, "strength")
            .m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2293580, "jump_boost");
    public static final MobEffect f_19604_ = new MobEffect(MobEffectCategory.HARMFUL, 5578058, "nausea");
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 13458603, "regeneration") {
        @Override public void m_6742_(LivingEntity entity, int amplifier) { if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F); }
        @Override public boolean m_6584_(int duration, int amplifier) { int k = 50 >> amplifier; return k <= 0 || duration % k == 0; }
    };
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 10044730, "resistance");
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 14981690, "fire_resistance");
    public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.BENEFICIAL, 3035801, "water_breathing");
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 8356754, "invisibility");
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 2039587, "blindness");
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2039713, "night_vision");
    /**
     * Hunger does nothing each tick here, where the game adds food exhaustion to a player every
     * tick.
     */
    public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 5797459, "hunger");
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 4738376, "weakness")
            .m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 5149489, "poison") {
        @Override public void m_6742_(LivingEntity entity, int amplifier) { if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F); }
        @Override public boolean m_6584_(int duration, int amplifier) { int k = 25 >> amplifier; return k <= 0 || duration % k == 0; }
    };
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 3484199, "wither") {
        @Override public void m_6742_(LivingEntity entity, int amplifier) { entity.m_6469_(entity.m_269291_().m_268998_(DamageTypes.f_268493_), 1.0F); }
        @Override public boolean m_6584_(int duration, int amplifier) { int k = 40 >> amplifier; return k <= 0 || duration % k == 0; }
    };
    /**
     * Absorption changes nothing here, where the game's gives 4 absorption points per level when
     * applied and takes them back when it is removed.
     */
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2445989, "absorption");
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 9740385, "glowing");
    public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.HARMFUL, 13565951, "levitation");
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 16773073, "slow_falling");
    public static final MobEffect f_19592_ = new MobEffect(MobEffectCategory.BENEFICIAL, 1950417, "conduit_power");
    public static final MobEffect f_19593_ = new MobEffect(MobEffectCategory.BENEFICIAL, 8954814, "dolphins_grace");
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 2696993, "darkness");
}
