/*
 * A rabbit takes the place of a transformed mob. bind stores the mob's saved NBT, its owner's UUID
 * and a deadline, and moves the rabbit to the mob's spot. The server tick and the damage path both
 * call restore to end the spell. restore either reuses the mob if its UUID still resolves, or
 * rebuilds it from the saved NBT at a free spot nearby. An empty original tag means there is
 * nothing to restore, and the rabbit then acts as a plain rabbit.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ZatannaRabbit extends Rabbit {
    CompoundTag original = new CompoundTag();
    UUID magician;
    /**
     * Overworld game time at which the spell ends. It reads as 0 after loading a tag that lacks
     * it, which makes the next check restore at once.
     */
    long until;
    boolean restoring;

    public ZatannaRabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
        m_21530_();
        m_28464_(Rabbit.Variant.WHITE);
    }

    void bind(ServerPlayer owner, Mob creature) {
        creature.m_20223_(original);
        magician = owner.m_20148_();
        // The spell lasts 240 ticks on the overworld's game time, the same clock the tick check
        // reads.
        until = owner.f_8924_.m_129783_().m_46467_() + 240L;
        m_7678_(creature.m_20185_(), creature.m_20186_(), creature.m_20189_(), creature.m_146908_(), creature.m_146909_());
        m_6593_(creature.m_7770_());
        m_20340_(false);
        m_21530_();
    }

    /**
     * Returns false for any player. The two overrides below likewise refuse any partner and pass
     * on every interaction.
     */
    public boolean m_6573_(Player player) {
        return false;
    }

    public boolean m_7848_(Animal partner) {
        return false;
    }

    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Client copies ignore damage, and so does a rabbit that is already restoring, so restore
        // cannot re-enter itself.
        if (m_9236_().f_46443_ || restoring) return false;
        if (original.m_128456_()) return super.m_6469_(source, amount);
        // Damage breaks the spell and is passed on to the restored creature
        LivingEntity restored = restore();
        // If restore fails, the rabbit stays and the hit is reported as not taken.
        return restored != null && restored.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server) || original.m_128456_()) return;
        // Checks every 10 ticks. The spell ends when the deadline passes, the owner is offline or
        // in another level, or ZatannaService.ready reports false for the owner.
        if (f_19797_ % 10 == 0) {
            ServerPlayer owner = magician == null ? null : server.m_7654_().m_6846_().m_11259_(magician);
            if (server.m_7654_().m_129783_().m_46467_() >= until || owner == null || owner.m_9236_() != server || !ZatannaService.ready(owner)) restore();
        }
    }

    LivingEntity restore() {
        if (restoring || original.m_128456_() || !(m_9236_() instanceof ServerLevel server)) return null;
        restoring = true;
        try {
            // If the saved UUID still resolves to a living entity that has not been removed, that
            // mob is reused and only the rabbit is discarded.
            if (original.m_128403_("UUID")) {
                Entity found = server.m_8791_(original.m_128342_("UUID"));
                if (found instanceof LivingEntity living && !found.m_213877_()) {
                    original = new CompoundTag();
                    m_146870_();
                    return living;
                }
            }
            // Otherwise a new entity is built from a copy of the saved tag. Anything that is not a
            // Mob aborts the restore and keeps the rabbit.
            Entity spawned = EntityType.m_20645_(original.m_6426_(), server, value -> value);
            if (!(spawned instanceof Mob creature)) return null;
            // Search for a free spot around the rabbit, rising up to three blocks
            Vec3 landing = null;
            Vec3 origin = m_20182_();
            // Each rise scans squares of radius 0 to 2, so up to 1 + 9 + 25 = 35 tries per height
            // and 140 in all. Larger squares retry the inner cells, and the first valid cell wins.
            // The break only leaves the z loop, and the landing checks in the outer loop
            // conditions stop the rest.
            for (int rise = 0; rise <= 3 && landing == null; rise++) {
                for (int radius = 0; radius <= 2 && landing == null; radius++) {
                    for (int x = -radius; x <= radius && landing == null; x++)
                        for (int z = -radius; z <= radius; z++) {
                            Vec3 candidate = origin.m_82520_(x, rise, z);
                            creature.m_146884_(candidate);
                            if (valid(server, creature)) { landing = candidate; break; }
                        }
                }
            }
            // Fall back to the creature's saved position
            if (landing == null) {
                // Pos is read as a list of doubles (tag type 6). A list of any other size skips
                // this fallback.
                ListTag position = original.m_128437_("Pos", 6);
                if (position.size() == 3) {
                    creature.m_6034_(position.m_128772_(0), position.m_128772_(1), position.m_128772_(2));
                    if (valid(server, creature)) landing = creature.m_20182_();
                }
            }
            if (landing == null) return null;
            creature.m_7678_(landing.f_82479_, landing.f_82480_, landing.f_82481_, m_146908_(), 0.0F);
            creature.m_20256_(Vec3.f_82478_);
            creature.f_19789_ = 0.0F;
            // If the level refuses the entity, original is still intact, so a later tick or hit
            // tries again.
            if (!server.m_7967_(creature)) return null;
            original = new CompoundTag();
            m_146870_();
            ServerPlayer owner = magician == null ? null : server.m_7654_().m_6846_().m_11259_(magician);
            // The restore effect plays for 18 ticks at the creature, and is sent only while the
            // owner is in this level.
            if (owner != null && owner.m_9236_() == server) ZatannaNetwork.fx(owner, creature.m_19879_(), "restore", creature.m_20182_(), creature.m_20182_(), 18);
            return creature;
        } finally { restoring = false; }
    }

    static boolean valid(ServerLevel level, Mob creature) {
        // A spot passes only if its block position is loaded, the box lies inside the world
        // border, the feet are above the minimum build height, the head is below the maximum, and
        // the box collides with nothing.
        return level.m_46805_(BlockPos.m_274446_(creature.m_20182_())) && level.m_6857_().m_61935_(creature.m_20191_())
            && creature.m_20186_() > level.m_141937_() && creature.m_20186_() + creature.m_20206_() < level.m_151558_()
            && level.m_45756_(creature, creature.m_20191_());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("OriginalCreature", original);
        if (magician != null) tag.m_128362_("Magician", magician);
        tag.m_128356_("SpellDeadline", until);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing OriginalCreature yields an empty tag, which leaves a plain rabbit after
        // loading.
        original = tag.m_128469_("OriginalCreature");
        if (tag.m_128403_("Magician")) magician = tag.m_128342_("Magician");
        until = tag.m_128454_("SpellDeadline");
    }
}
