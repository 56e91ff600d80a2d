// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource.DamageSource): only what is called.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity m_7639_() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }
    public Holder<DamageType> m_269150_() { return type; }

    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }

    /** getLocalizedDeathMessage: "death.attack.<message id>" of the type, naming the killed and, if any, the killer. */
    public Component m_6157_(LivingEntity killed) {
        String key = "death.attack." + type.m_203334_().msgId();
        if (causingEntity == null && directEntity == null) {
            LivingEntity killer = killed.m_21232_();
            return killer != null ? Component.m_237110_(key + ".player", killed.m_5446_(), killer.m_5446_())
                    : Component.m_237110_(key, killed.m_5446_());
        }
        // This always gives the two-argument message, where the game uses "<key>.item" with the
        // weapon's name when a living cause holds an item with a custom name.
        return Component.m_237110_(key, killed.m_5446_(), (causingEntity == null ? directEntity : causingEntity).m_5446_());
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203543_().map(key -> TagKey.contains(tag, key.m_135782_())).orElse(false);
    }

    @Override public String toString() { return "DamageSource (" + type + ")"; }
}
