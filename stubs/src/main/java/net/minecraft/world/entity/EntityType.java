// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.EntityType): only what is called.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final java.util.Map<String, EntityType<?>> BY_ID = new java.util.concurrent.ConcurrentHashMap<>();

    public static final EntityType<Creeper> f_20558_ = vanilla("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);    // CREEPER
    public static final EntityType<Vex> f_20491_ = vanilla("vex", Vex::new, MobCategory.MONSTER, 0.4F, 0.8F);                // VEX
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);      // ZOMBIE
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = vanilla("arrow", net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC, 0.5F, 0.5F);  // ARROW
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);  // ITEM
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ = vanilla("armor_stand", net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);  // ARMOR_STAND
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F);  // PLAYER
    public static final EntityType<net.minecraft.world.entity.monster.Endermite> f_20567_ = vanilla("endermite", net.minecraft.world.entity.monster.Endermite::new, MobCategory.MONSTER, 0.4F, 0.3F);  // ENDERMITE
    public static final EntityType<net.minecraft.world.entity.monster.Husk> f_20458_ = vanilla("husk", net.minecraft.world.entity.monster.Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);  // HUSK
    public static final EntityType<net.minecraft.world.entity.monster.Spider> f_20479_ = vanilla("spider", net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER, 1.4F, 0.9F);  // SPIDER
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = vanilla("pig", net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);  // PIG

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float w, float h) {
        // Every type made here gets tracking range 8, update interval 3, saving on and no fire
        // immunity, unlike Minecraft, where for example arrows and items use ranges 4 and 6 with
        // interval 20, players use 32 and 2 and are not saved, and vexes are fire immune.
        EntityType<T> type = new EntityType<>(factory, category, true, false, EntityDimensions.m_20395_(w, h), 8, 3);
        type.bind("minecraft:" + name);
        net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.f_256780_, new net.minecraft.resources.ResourceLocation("minecraft", name), type);
        return type;
    }

    /** clientTrackingRange, in chunks. */
    public int m_20681_() { return clientTrackingRange; }

    private void bind(String id) {
        this.id = id;
        BY_ID.putIfAbsent(id, this);
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> {
            Entity entity = type.m_20615_(level);
            if (entity != null) entity.m_20258_(tag);
            return entity;
        });
    }

    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        // An exception thrown while creating or loading the entity escapes from here, whereas
        // Minecraft's recursive loader catches it, logs a warning and treats the entity as absent.
        Entity entity = m_20642_(tag, level).map(after).orElse(null);
        if (entity == null) return null;
        if (tag.m_128425_("Passengers", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = m_20645_(list.m_128728_(i), level, after);
                if (passenger != null) passenger.m_7998_(entity, true);
            }
        }
        return entity;
    }

    public EntityDimensions m_20680_() { return dimensions; }
    public boolean m_20672_() { return fireImmune; }
    public boolean m_20584_() { return serialize; }
    public String m_20675_() { return id == null ? "entity.unregistered" : "entity." + id.replace(':', '.'); }
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }
    /** is: whether the type is in the tag (read from its tag file). */
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return id != null && TagKey.contains(tag, new net.minecraft.resources.ResourceLocation(id)); }

    @Override public String toString() { return id == null ? "unregistered" : id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) { this.dimensions = EntityDimensions.m_20395_(width, height); return this; }
        public Builder<T> m_20719_() { this.fireImmune = true; return this; }
        public Builder<T> m_20702_(int range) { this.clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; }

        public EntityType<T> m_20712_(String id) {
            EntityType<T> type = new EntityType<>(factory, category, serialize, fireImmune, dimensions, clientTrackingRange, updateInterval);
            // Binding puts the id in the lookup map, so m_20632_ finds types built here even
            // though they are never registered; in Minecraft that lookup goes only through the
            // entity registry.
            type.bind(id);
            return type;
        }
    }
}
