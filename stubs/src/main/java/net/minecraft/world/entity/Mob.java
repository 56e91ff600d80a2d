// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Mob): only what is called.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();    // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector();    // targetSelector
    protected MoveControl f_21342_;                            // moveControl
    protected PathNavigation f_21344_;                         // navigation
    protected int f_21364_;                                    // xpReward
    private final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    private final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private LivingEntity target;
    protected net.minecraft.world.entity.ai.control.LookControl f_21365_;   // lookControl
    private final float[] handDropChances = {0.085F, 0.085F};
    private final float[] armorDropChances = {0.085F, 0.085F, 0.085F, 0.085F};
    private Entity leashHolder;
    private boolean noAi, canPickUpLoot, persistenceRequired, leftHanded;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21365_ = new net.minecraft.world.entity.ai.control.LookControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() { }
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    public PathNavigation m_21573_() { return f_21344_; }
    public MoveControl m_21566_() { return f_21342_; }
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return f_21365_; }

    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) handDropChances[slot.m_20749_()] = chance;
        else armorDropChances[slot.m_20749_()] = chance;
    }

    /**
     * Only items that are themselves Equipable count here; Minecraft also checks Forge's per-stack
     * slot and Equipable blocks such as a carved pumpkin.
     */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        return stack.m_41720_() instanceof net.minecraft.world.item.Equipable equipable ? equipable.m_40402_() : EquipmentSlot.MAINHAND;
    }

    public void m_21391_(Entity target, float maxYaw, float maxPitch) {
        double dx = target.m_20185_() - m_20185_(), dz = target.m_20189_() - m_20189_();
        double dy = target.m_20188_() - m_20188_();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, h) * (180F / Math.PI)));
        m_146926_(rotlerp(m_146909_(), pitch, maxPitch));
        m_146922_(rotlerp(m_146908_(), yaw, maxYaw));
    }

    private static float rotlerp(float from, float to, float max) {
        float diff = ((to - from) % 360F + 540F) % 360F - 180F;
        return from + Math.max(-max, Math.min(max, diff));
    }

    @Override protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, List<net.minecraft.world.entity.item.ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = slot.m_20743_() == EquipmentSlot.Type.HAND ? handDropChances[slot.m_20749_()] : armorDropChances[slot.m_20749_()];
            // The vanishing curse, looting and the random durability loss on dropped gear are all
            // ignored here, unlike Minecraft.
            if (!stack.m_41619_() && (f_20888_ != null || chance > 1.0F) && f_19796_.m_188501_() < chance) {
                drops.add(new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override public int m_213860_() { return f_21364_; }

    public boolean m_21523_() { return leashHolder != null; }

    public boolean m_7327_(Entity target) {
        // Only the attack damage attribute counts here; Minecraft adds enchantment damage, attack
        // knockback and Fire Aspect.
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) m_21335_(target);
        return hurt;
    }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public boolean m_21525_() { return noAi; }
    public void m_21553_(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public void m_21530_() { this.persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public void m_21559_(boolean leftHanded) { this.leftHanded = leftHanded; }
    public boolean m_21526_() { return leftHanded; }

    public boolean m_6573_(Player player) { return !m_21532_(); }

    public final InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Leads and spawn eggs in hand are not handled before m_6071_ here, unlike Minecraft's
        // interact.
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override public void m_8107_() {
        if (!m_21525_() && !m_9236_().f_46443_) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
            f_21344_.m_7638_();
            f_21342_.m_8126_();
            f_21365_.m_8128_();
        }
        super.m_8107_();
    }

    @Override public Iterable<ItemStack> m_6168_() { return Arrays.asList(armorItems); }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems[slot.m_20749_()] : armorItems[slot.m_20749_()];
    }

    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) handItems[slot.m_20749_()] = stack;
        else armorItems[slot.m_20749_()] = stack;
    }

    @Override public HumanoidArm m_5737_() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    /**
     * Equipment and drop chances are not saved here, unlike Minecraft, which writes ArmorItems,
     * HandItems and both drop-chance lists.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("LeftHanded", leftHanded);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        leftHanded = tag.m_128471_("LeftHanded");
        noAi = tag.m_128471_("NoAI");
    }
}
