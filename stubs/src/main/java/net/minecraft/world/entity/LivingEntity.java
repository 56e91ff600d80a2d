// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.LivingEntity): only what is called.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean f_20890_;          // dead
    public int f_20916_;                 // hurtTime
    public int f_20917_;                 // hurtDuration
    public int f_20919_;                 // deathTime
    public float f_20883_, f_20884_;     // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_;     // yHeadRot, yHeadRotO
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza
    protected boolean f_20899_;          // jumping
    protected float f_20898_;            // lastHurt
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected Player f_20888_;           // lastHurtByPlayer
    private LivingEntity lastHurtMob;
    private DamageSource lastDamageSource;
    private float speed;
    public boolean f_20911_;             // swinging
    public InteractionHand f_20912_;     // swingingArm
    private boolean fallFlying;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();   // walkAnimation
    public float f_20920_, f_20921_;     // oAttackAnim, attackAnim
    protected ItemStack f_20935_ = ItemStack.f_41583_;   // useItem
    protected int f_20936_;              // useItemRemaining
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int lastHurtMobTimestamp;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Entity types without registered defaults fall back to class builders in this stub;
        // Minecraft takes the supplier from DefaultAttributes only.
        this.attributes = new AttributeMap(supplierFor(type));
        this.health = m_21233_();
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
    }

    private AttributeSupplier supplierFor(EntityType<? extends LivingEntity> type) {
        if (type != null && DefaultAttributes.m_22301_(type)) return DefaultAttributes.m_22297_(type);
        if (this instanceof Player) return Player.m_36340_().m_22265_();
        if (this instanceof Monster) return Monster.m_33035_().m_22265_();
        if (this instanceof Mob) return Mob.m_21552_().m_22265_();
        return m_21183_().m_22265_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_).m_22266_(ForgeMod.SWIM_SPEED.get());
    }

    /**
     * This stub defines no synched data, so health is a plain field here, unlike Minecraft, which
     * keeps health in synched entity data.
     */
    @Override protected void m_8097_() { }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return null; }

    // ---- equipment ----
    public abstract Iterable<ItemStack> m_6168_();
    public abstract ItemStack m_6844_(EquipmentSlot slot);
    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);
    public abstract HumanoidArm m_5737_();

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            if (!ItemStack.m_41728_(now, before)) {
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                lastEquipment.put(slot, now.m_41777_());
                if (!before.m_41619_()) attributes.m_22161_(before.m_41638_(slot));
                if (!now.m_41619_()) attributes.m_22178_(now.m_41638_(slot));
            }
        }
    }

    // ---- health ----
    public float m_21223_() { return health; }
    public void m_21153_(float value) { this.health = Math.max(0F, Math.min(value, m_21233_())); }
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    /**
     * No Forge LivingHealEvent is posted here, unlike Forge, which lets listeners change or cancel
     * the heal.
     */
    public void m_5634_(float amount) {
        float h = m_21223_();
        if (h > 0.0F) m_21153_(h + amount);
    }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
    public float m_6103_() { return absorptionAmount; }
    public void m_7911_(float amount) { absorptionAmount = Math.max(0F, amount); }

    // ---- attributes ----
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }

    // ---- effects ----
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public final boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }

    /**
     * This stub posts no MobEffectEvent.Added, unlike Forge.
     */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        if (current == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().m_6386_(this, attributes, effect.m_19564_());
            return true;
        }
        if (current.m_19558_(effect)) {
            current.m_19544_().m_6385_(this, attributes, current.m_19564_());
            current.m_19544_().m_6386_(this, attributes, current.m_19564_());
            return true;
        }
        return false;
    }

    /**
     * Undead mobs are not kept from Regeneration and Poison here, unlike Minecraft.
     */
    public boolean m_7301_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        return true;
    }

    /**
     * No cancellable MobEffectEvent.Remove is posted here, unlike Forge.
     */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.m_6385_(this, attributes, removed.m_19564_());
        return true;
    }

    /**
     * No MobEffectEvent.Expired is posted for ended effects here, unlike Forge.
     */
    protected void m_21217_() {
        List<MobEffectInstance> expired = new ArrayList<>();
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values()))
            if (!instance.m_19552_(this, () -> { })) expired.add(instance);
        for (MobEffectInstance instance : expired) m_21195_(instance.m_19544_());
    }

    // ---- damage ----
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        boolean fresh = true;
        if (f_19802_ > 10 && !source.m_269533_(DamageTypeTags.f_268738_)) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) f_20888_ = player;
        if (fresh) {
            f_19864_ = true;
            if (attacker != null && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
                m_147240_(0.4F, dx, dz);
            }
        }
        lastDamageSource = source;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float afterAbsorb = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorb));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorb);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        afterAbsorb = damage.getAmount();
        if (afterAbsorb != 0.0F) m_21153_(m_21223_() - afterAbsorb);
    }

    /**
     * Worn armor takes no durability damage here, unlike Minecraft, which calls hurtArmor first.
     */
    protected float m_21161_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268490_)) return amount;
        float armor = m_21230_(), toughness = (float) m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(armor - amount / f, armor * 0.2F);
        g = Math.min(g, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    /**
     * Protection enchantments do not reduce damage here, unlike Minecraft.
     */
    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268630_)) return amount;
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(DamageTypeTags.f_268437_)) {
            int k = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - k) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        // As the server logs the death of a named mob.
        if (!m_9236_().f_46443_ && m_7770_() != null) System.out.println("Named entity " + m_7770_().getString() + " died: " + source.m_6157_(this).getString());
        if (!m_9236_().f_46443_) m_6668_(source);
    }

    /** Drops what the entity carries out of a death (the stand-in has no loot tables), through Forge's LivingDropsEvent. */
    protected void m_6668_(DamageSource source) {
        List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
        m_7472_(source, drops);
        boolean recentlyHit = f_20888_ != null;
        // The looting level is always passed as 0 here, where Forge passes the killer's looting
        // level.
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, 0, recentlyHit)))
            for (net.minecraft.world.entity.item.ItemEntity item : drops) m_9236_().m_7967_(item);
        if (recentlyHit) {
            int xp = m_213860_();
            // Only the experience event is posted; no experience orbs spawn here, unlike
            // Minecraft.
            if (xp > 0) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingExperienceDropEvent(this, f_20888_, xp));
        }
    }

    /** The stacks this entity drops on death, added to {@code drops}. */
    protected void m_7472_(DamageSource source, List<net.minecraft.world.entity.item.ItemEntity> drops) { }

    public int m_213860_() { return 0; }

    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    /** onBelowWorld: a living entity under the world takes 4 fell_out_of_world damage a tick. */
    @Override protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        x = event.getRatioX(); z = event.getRatioZ();
        if (strength <= 0.0) return;
        f_19864_ = true;
        Vec3 motion = m_20184_();
        // A zero x and z ratio gives NaN motion here, where Minecraft's Vec3.normalize returns a
        // zero vector.
        double len = Math.sqrt(x * x + z * z);
        Vec3 push = new Vec3(x / len, 0, z / len).m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_, motion.f_82481_ / 2.0 - push.f_82481_);
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump Boost does not lower fall damage here, unlike Minecraft, which also subtracts
        // amplifier plus one from the distance.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    /** getLastDamageSource: the source of the last damage taken. */
    public DamageSource m_21225_() { return lastDamageSource; }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity attacker) { lastHurtByMob = attacker; lastHurtByMobTimestamp = f_19797_; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public void m_21335_(Entity target) { if (target instanceof LivingEntity l) lastHurtMob = l; lastHurtMobTimestamp = f_19797_; }
    public LivingEntity m_21232_() {
        if (f_20888_ != null) return f_20888_;
        return lastHurtByMob;
    }
    public MobType m_6336_() { return MobType.f_21640_; }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_()), to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- using items, sleeping ----
    public boolean m_6117_() { return !f_20935_.m_41619_(); }
    /** startUsingItem: Forge's use-start event may cancel the use or change its duration. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41720_().m_8105_(stack));
        if (MinecraftForge.EVENT_BUS.post(start) || start.getDuration() < 0) return;
        f_20935_ = stack;
        f_20936_ = start.getDuration();
        usedHand = hand;
    }
    /** updatingUsingItem: the use goes on while the same item stays in the hand. */
    protected void m_21329_() {
        if (!m_6117_()) return;
        ItemStack held = m_21120_(usedHand);
        if (held.m_41619_() || held.m_41720_() != f_20935_.m_41720_()) { m_5810_(); return; }
        f_20935_ = held;
        LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(this, held, f_20936_);
        f_20936_ = MinecraftForge.EVENT_BUS.post(tick) ? -1 : tick.getDuration();
        if (--f_20936_ == 0 && !m_9236_().f_46443_) m_8095_();
    }
    /** completeUsingItem: the item's own finish runs, then Forge's finish event may change the stack left in the hand. */
    protected void m_8095_() {
        InteractionHand hand = usedHand;
        ItemStack used = f_20935_;
        if (used != m_21120_(hand)) { m_5810_(); return; }
        ItemStack copy = used.m_41777_();
        LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, copy, f_20936_, used.m_41720_().m_5922_(used, m_9236_(), this));
        MinecraftForge.EVENT_BUS.post(finish);
        if (finish.getResultStack() != used) m_21008_(hand, finish.getResultStack());
        m_5810_();
    }
    public void m_5810_() { f_20935_ = ItemStack.f_41583_; f_20936_ = 0; }
    /** eat: the eating sound and the food's effects; the stack shrinks unless a creative player ate it. */
    public ItemStack m_5584_(Level level, ItemStack stack) {
        if (!stack.m_41614_()) return stack;
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 1.0F, 1.0F + (m_217043_().m_188501_() - m_217043_().m_188501_()) * 0.4F);
        // Every food effect is applied here, unlike Minecraft, which applies each one only with
        // its listed probability.
        if (!level.f_46443_) for (MobEffectInstance effect : stack.m_41720_().m_41473_().m_38749_()) m_7292_(new MobEffectInstance(effect));
        if (!(this instanceof Player player) || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return stack;
    }
    /** Forge: removes the effects this item cures; every effect keeps Forge's default cure, milk. */
    public boolean curePotionEffects(ItemStack curativeItem) {
        if (!curativeItem.m_150930_(net.minecraft.world.item.Items.f_42455_) || activeEffects.isEmpty()) return false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) m_21195_(effect);
        return true;
    }
    public boolean m_21254_() { return false; }
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5796_() { sleepingPos = null; m_20124_(Pose.STANDING); }
    public void m_21190_(InteractionHand hand) { }
    protected void m_7324_(Entity other) { other.m_7334_(this); }
    public boolean m_6779_(LivingEntity target) { return target.m_6084_(); }

    // ---- ticking and movement ----
    @Override public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        m_21329_();
        if (!m_9236_().f_46443_) detectEquipmentUpdates();
        if (f_20916_ > 0) f_20916_--;
        m_8107_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (m_21224_()) m_6153_();
        else m_21217_();
    }

    protected void m_6153_() {
        ++f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    public void m_8107_() {
        // There is no ten-tick delay between ground jumps and no jumping in fluids here, unlike
        // Minecraft.
        if (f_20899_ && m_20096_()) m_6135_();
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    /** travel: on the ground the push is speed x 0.216 / friction cubed and motion keeps friction x 0.91 a tick (ordinary blocks 0.6); in air 0.02 and 0.91. */
    public void m_7023_(Vec3 input) {
        Vec3 motion = m_20184_();
        float blockFriction = m_9236_().m_8055_(BlockPos.m_274561_(m_20185_(), m_20191_().f_82289_ - 0.5000001, m_20189_())).m_60734_().m_49958_();
        if (input.m_82556_() > 1.0E-7) {
            float speed = m_20096_() ? (float) m_21133_(Attributes.f_22279_) * (0.21600002F / (blockFriction * blockFriction * blockFriction)) : 0.02F;
            double len = Math.sqrt(input.m_82556_());
            Vec3 dir = (len > 1.0 ? input.m_82490_(1.0 / len) : input).m_82490_(speed);
            float sin = (float) Math.sin(m_146908_() * (Math.PI / 180F)), cos = (float) Math.cos(m_146908_() * (Math.PI / 180F));
            motion = motion.m_82520_(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_, dir.f_82481_ * cos + dir.f_82479_ * sin);
        }
        boolean wasOnGround = m_20096_();
        float fell = f_19789_;
        m_20256_(motion);
        m_6478_(MoverType.SELF, m_20184_());
        if (!wasOnGround && m_20096_() && fell > 0 && !m_9236_().f_46443_) m_142535_(fell, 1.0F, m_269291_().m_268998_(net.minecraft.world.damagesource.DamageTypes.f_268671_));
        Vec3 after = m_20184_();
        // Gravity is a fixed 0.08 here, where Forge reads the entity_gravity attribute; there is
        // no separate water, lava or elytra movement either.
        double gravity = m_20068_() ? 0.0 : (m_21023_(MobEffects.f_19591_) && after.f_82480_ <= 0 ? 0.01 : 0.08);
        MobEffectInstance levitation = m_21124_(MobEffects.f_19620_);
        double vy = levitation != null ? after.f_82480_ + (0.05 * (levitation.m_19564_() + 1) - after.f_82480_) * 0.2 : after.f_82480_ - gravity;
        float friction = wasOnGround ? blockFriction * 0.91F : 0.91F;
        m_20334_(after.f_82479_ * friction, vy * 0.98, after.f_82481_ * friction);
    }

    protected void m_6135_() {
        Vec3 motion = m_20184_();
        // The jump speed is a fixed 0.42 here; Minecraft scales jump power by the block jump
        // factor and adds Jump Boost and a sprint push.
        m_20334_(motion.f_82479_, 0.42, motion.f_82481_);
        f_19864_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    public void m_21564_(float zza) { this.f_20902_ = zza; }
    public void m_21567_(float yya) { this.f_20901_ = yya; }
    public void m_21570_(float xxa) { this.f_20900_ = xxa; }
    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }

    public void m_21011_(InteractionHand hand, boolean updateSelf) { f_20911_ = true; f_20912_ = hand; }
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }

    public boolean m_21255_() { return fallFlying; }
    protected void setFallFlying(boolean flag) { fallFlying = flag; }

    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_(); }
    public AABB m_6921_() { return m_20191_().m_82400_(0.5); }

    public float m_6080_() { return f_20885_; }
    public void m_5616_(float rot) { f_20885_ = rot; }

    @Override public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance e : activeEffects.values()) {
                CompoundTag t = new CompoundTag();
                // Effects are saved with a string Id and no Ambient or particle flags, unlike
                // Minecraft, which stores a numeric id.
                t.m_128359_("Id", String.valueOf(e.m_19544_()));
                t.m_128344_("Amplifier", (byte) e.m_19564_());
                t.m_128405_("Duration", e.m_19557_());
                list.add(t);
            }
            tag.m_128365_("ActiveEffects", list);
        }
        net.threetag.palladium.PalladiumEntityData.save(this, tag);
    }

    @Override public void m_7378_(CompoundTag tag) {
        // ActiveEffects are not read back here, unlike Minecraft, which restores saved effects on
        // load.
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
        net.threetag.palladium.PalladiumEntityData.load(this, tag);
    }
}
