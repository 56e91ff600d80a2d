// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.item.ItemEntity): only what is called.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity implements net.minecraft.world.entity.TraceableEntity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, Math.random() * 0.2 - 0.1, 0.2, Math.random() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_32045_(stack);
    }

    @Override protected void m_8097_() { }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public void m_266426_(UUID thrower) { this.thrower = thrower; }
    @Override public Entity m_19749_() { return thrower != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel server ? server.m_8791_(thrower) : null; }

    @Override public void m_8119_() {
        if (item.m_41619_()) { m_146870_(); return; }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 motion = m_20184_();
        // Ground friction is fixed; the game takes 0.98 times the friction of the block below.
        float friction = m_20096_() ? 0.588F : 0.98F;
        m_20334_(motion.f_82479_ * friction, motion.f_82480_ * 0.98, motion.f_82481_ * friction);
        if (age != -32768) age++;
        // Discards with no Forge expire event, which in the game can extend the lifespan.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }

    @Override public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0) return;
        net.minecraftforge.event.entity.player.EntityItemPickupEvent event = new net.minecraftforge.event.entity.player.EntityItemPickupEvent(player, this);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        int before = item.m_41613_();
        // Skips the game's owner check, pickup animation, stats and post-pickup event.
        if (event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW || player.m_150109_().m_36054_(item)) {
            if (item.m_41619_()) m_146870_();
        } else if (item.m_41613_() != before && item.m_41619_()) {
            m_146870_();
        }
    }

    /**
     * Saves no Health or Owner, unlike the game.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }

    /**
     * Returns null; the game returns the packet that spawns the item on clients.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return null; }
}
