// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.OwnableEntity): only what is called.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();

    default LivingEntity m_269323_() {
        UUID owner = m_21805_();
        return owner == null || !(this instanceof Entity self) ? null : self.m_9236_().m_46003_(owner);
    }
}
