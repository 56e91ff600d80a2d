/*
 * A server-driven replay entity that plays back a player's recorded frames, one per tick, and then
 * disappears. configure copies a recorded tape's owner, wardrobe, attributes, health, effects and
 * frames, and places the entity on the first frame. Each server tick then consumes the next frame:
 * it moves the entity, sets its pose and replays the frame's actions. dissolve removes the entity
 * when the owner is gone or out of range, the path is blocked, or the frames run out. Synced data
 * carries the owner, wardrobe, progress, flags and body rotation to clients, which only mirror
 * them.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LoopEcho extends PathfinderMob implements OwnableEntity {
    /**
     * Synced values: OWNER backs the owner lookup, WARDROBE holds per-slot item tags for the
     * visual equipment, AGE counts the frames already played, LENGTH is the tape's frame count,
     * FLAGS holds the current frame's bits and BODY is the body rotation that clients copy each
     * tick.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(LoopEcho.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<CompoundTag> WARDROBE = SynchedEntityData.m_135353_(LoopEcho.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(LoopEcho.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LENGTH = SynchedEntityData.m_135353_(LoopEcho.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FLAGS = SynchedEntityData.m_135353_(LoopEcho.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> BODY = SynchedEntityData.m_135353_(LoopEcho.class,
            EntityDataSerializers.f_135029_);

    /**
     * Server-side playback state: frames stays empty until configure, cursor is the index of the
     * next frame to play, and blocked counts consecutive ticks on which the entity ended far from
     * its target position.
     */
    List<LoopService.Frame> frames = List.of();
    int cursor;
    int blocked;

    public LoopEcho(EntityType<? extends LoopEcho> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_20242_(true);
        m_21553_(false);
        // The experience reward is zero and every slot gets a drop chance of zero, so killing an
        // echo yields neither experience nor gear.
        f_21364_ = 0;
        for (EquipmentSlot slot : EquipmentSlot.values())
            m_21409_(slot, 0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(WARDROBE, new CompoundTag());
        f_19804_.m_135372_(AGE, 0);
        f_19804_.m_135372_(LENGTH, 1);
        f_19804_.m_135372_(FLAGS, 0);
        f_19804_.m_135372_(BODY, 0F);
    }

    @Override
    protected void m_8099_() {
    }

    @javax.annotation.Nullable
    public UUID m_21805_() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    @javax.annotation.Nullable
    public ServerPlayer owner() {
        // The owner is resolved only on the server, and only while that player is in this entity's
        // level. A client, an unknown UUID or a player elsewhere yields null, which the tick
        // treats as a reason to dissolve.
        return !m_9236_().f_46443_
                && m_21805_() != null
                && m_9236_().m_46003_(m_21805_()) instanceof ServerPlayer player ? player : null;
    }

    @javax.annotation.Nullable
    public LivingEntity m_269323_() {
        return owner();
    }

    public int age() {
        return f_19804_.m_135370_(AGE);
    }

    public int length() {
        return f_19804_.m_135370_(LENGTH);
    }

    public int flags() {
        return f_19804_.m_135370_(FLAGS);
    }

    public CompoundTag wardrobe() {
        return f_19804_.m_135370_(WARDROBE);
    }

    public ItemStack visualItem(EquipmentSlot slot) {
        // A slot with no saved tag yields an empty compound, which reads as an empty stack.
        return ItemStack.m_41712_(wardrobe().m_128469_(slot.m_20751_()));
    }

    // Equipment is only visual: clients read it from the synced wardrobe, the server sees empty slots.
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return m_9236_().f_46443_ ? visualItem(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack item) {
    }

    /**
     * Must run on the server before the first tick, with a tape holding at least one frame, since
     * frames.get(0) is read at the end. Attributes are applied before health so that the cap uses
     * the tape's max health: with max health 20 and tape health 26, health becomes 20.
     */
    void configure(ServerPlayer player, LoopService.Tape tape) {
        f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        f_19804_.m_135381_(WARDROBE, tape.wardrobe.m_6426_());
        m_21559_(player.m_5737_() == HumanoidArm.LEFT);
        f_19804_.m_135381_(LENGTH, tape.frames.size());
        // The list is copied, so later changes to the tape's list do not alter playback.
        frames = List.copyOf(tape.frames);

        for (var entry : tape.attributes.entrySet()) {
            AttributeInstance instance = m_21051_(entry.getKey());
            if (instance != null)
                instance.m_22100_(entry.getValue());
        }
        m_21153_(Math.min(m_21233_(), tape.health));
        m_7911_(tape.absorption);
        for (MobEffectInstance effect : tape.effects)
            m_7292_(new MobEffectInstance(effect));

        LoopService.Frame first = frames.get(0);
        m_7678_(first.position.f_82479_, first.position.f_82480_, first.position.f_82481_, first.yaw, first.pitch);
        f_20883_ = first.body;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only mirror the synced body rotation; all movement and playback logic is
        // server-side.
        if (m_9236_().f_46443_) {
            f_20883_ = f_19804_.m_135370_(BODY);
            return;
        }

        ServerPlayer player = owner();
        // Playback stops if the owner is missing or not ready, is in another level, or is farther
        // than 128 blocks away (16,384 is 128 squared), or if every frame has been played.
        if (player == null || !LoopService.ready(player) || player.m_9236_() != m_9236_()
                || player.m_20280_(this) > 16_384.0
                || cursor >= frames.size()) {
            dissolve();
            return;
        }

        LoopService.Frame frame = frames.get(cursor++);
        // cursor has already been advanced, so AGE counts played frames: it is 1 after the first
        // frame and equals LENGTH after the last.
        f_19804_.m_135381_(AGE, cursor);
        f_19804_.m_135381_(FLAGS, frame.flags);
        // A frame in an unloaded area, or one more than 4 blocks away (16 is 4 squared), ends
        // playback instead of teleporting the entity.
        if (!LoopService.loaded(m_9236_(), frame.position) || frame.position.m_82557_(m_20182_()) > 16.0) {
            dissolve();
            return;
        }
        Vec3 before = m_20182_();
        // The entity moves by the offset with collision, so a wall can stop it short of the
        // recorded position.
        m_6478_(MoverType.SELF, frame.position.m_82546_(before));
        // Dissolve once the recorded path stays obstructed for several ticks in a row.
        if (m_20182_().m_82557_(frame.position) > 0.3) {
            // A miss means ending more than about 0.55 blocks from the target (a squared distance
            // of 0.3). The fifth consecutive miss dissolves the echo, and any tick within range
            // resets the count.
            if (++blocked > 4) {
                dissolve();
                return;
            }
        } else
            blocked = 0;
        // Velocity is cleared so that movement comes only from the recorded positions.
        m_20256_(Vec3.f_82478_);
        m_146922_(frame.yaw);
        m_146926_(frame.pitch);
        f_20885_ = frame.yaw;
        f_20883_ = frame.body;
        f_19804_.m_135381_(BODY, frame.body);
        // Bit 2 takes precedence over bit 1: flags 3 give the swimming pose, flags 1 give
        // crouching, and neither gives standing. Bits 4 and 8 drive the two boolean setters below,
        // and bit 16 swings the main hand.
        m_20124_((frame.flags & 2) != 0
                ? Pose.SWIMMING
                : (frame.flags & 1) != 0 ? Pose.CROUCHING
                    : Pose.STANDING);
        m_6853_((frame.flags & 4) != 0);
        m_6858_((frame.flags & 8) != 0);
        if ((frame.flags & 16) != 0)
            m_6674_(InteractionHand.MAIN_HAND);
        // Walk animation speed is four times the distance moved this tick, capped at 1: a
        // 0.1-block step gives 0.4, and any step of 0.25 or more gives 1.
        f_267362_.m_267566_((float) Math.min(1, m_20182_().m_82554_(before) * 4), .5F);
        for (LoopService.Action action : frame.actions)
            LoopService.replay(this, action);
        // With bit 32 set, a kind-4 effect is sent on every fourth played frame (cursor 4, 8, 12
        // and so on). It runs from 1 to 1.6 blocks above the echo and reaches players near the
        // owner.
        if ((frame.flags & 32) != 0 && cursor % 4 == 0) {
            LoopNetwork.effect(player, 4, m_20182_().m_82520_(0, 1, 0), m_20182_().m_82520_(0, 1.6, 0), 8);
        }
    }

    public void dissolve() {
        // Returning early when the entity is already removed keeps the kind-2 effect from being
        // sent twice.
        if (m_213877_())
            return;
        ServerPlayer player = owner();
        if (player != null)
            LoopNetwork.effect(player, 2, m_20182_().m_82520_(0, 1, 0), m_20182_().m_82520_(0, 2, 0), 16);
        m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage from a player is refused when the owner is gone, when the attacker is the owner,
        // or when ShowtimePower.target rejects the pair; damage from other sources proceeds
        // normally.
        if (source.m_7639_() instanceof ServerPlayer player) {
            ServerPlayer owner = owner();
            if (owner == null || player == owner || !ShowtimePower.target(owner, player))
                return false;
        }
        return super.m_6469_(source, amount);
    }

    // Armor enchantment protection is taken from the visual wardrobe, since the real slots are empty.
    @Override
    protected float m_6515_(DamageSource source, float amount) {
        // This starts from the normal result and skips the extra reduction for sources carrying
        // the tag checked below. Protection is clamped to 0..20, and each point removes 4%:
        // protection 8 leaves 68% of the damage, and the cap of 20 leaves 20%.
        float kept = super.m_6515_(source, amount);
        if (source.m_269533_(DamageTypeTags.f_268413_))
            return kept;
        var armor = new ArrayList<ItemStack>();
        for (EquipmentSlot slot : List.of(
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET))
            armor.add(visualItem(slot));
        int protection = Math.min(
                20,
                Math.max(0, EnchantmentHelper.m_44856_(armor, source)));
        return kept * (1 - protection / 25F);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Death goes straight to dissolve instead of the usual death handling.
        dissolve();
    }

    protected void m_6668_(DamageSource source) {
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    public boolean m_7341_(Entity entity) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    // Echoes are transient and are never restored from saved data.
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_146870_();
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Every removal, including dissolve and death, unregisters the echo from
        // LoopService.ECHOES before the normal removal runs.
        LoopService.ECHOES.remove(this);
        super.m_142687_(reason);
    }
}
