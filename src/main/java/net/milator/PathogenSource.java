/*
 * A synced entity that, on the server, exposes living entities around it to the pathogen once
 * every 20 ticks until it removes itself. spawn sets the owner, mode, radius and end tick, plus
 * the anchor, the captured block state and the face when given a block hit, then adds the entity
 * to the level. In mode 2 it exposes targets under its stored owner id with no owner check. Other
 * modes need a ServerPlayer owner passing PathogenService.ready and expose only targets that
 * NovaService.hostile accepts.
 */
package net.milator;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class PathogenSource extends Entity {
    /**
     * These synced values are read through the accessors below, on either side; m_8097_ supplies
     * their defaults.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(PathogenSource.class,
            EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.m_135353_(PathogenSource.class,
            EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.m_135353_(PathogenSource.class,
            EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(PathogenSource.class,
            EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Long> END =
            SynchedEntityData.m_135353_(PathogenSource.class,
            EntityDataSerializers.f_244073_);

    /**
     * Used only in mode 1. Without a hit, anchor stays BlockPos.f_121853_ and coated stays null,
     * so a mode-1 source spawned that way is removed on its first server tick.
     */
    BlockPos anchor = BlockPos.f_121853_;
    BlockState coated;

    public PathogenSource(EntityType<? extends PathogenSource> type,
                          Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(MODE, 0);
        f_19804_.m_135372_(FACE, Direction.UP.ordinal());
        f_19804_.m_135372_(RADIUS, 3f);
        f_19804_.m_135372_(END, 0L);
    }

    public UUID ownerId() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    public int mode() {
        return f_19804_.m_135370_(MODE);
    }

    public int face() {
        return f_19804_.m_135370_(FACE);
    }

    public float radius() {
        return f_19804_.m_135370_(RADIUS);
    }

    public long expires() {
        return f_19804_.m_135370_(END);
    }

    /**
     * Returns null when m_20615_ yields nothing or the level rejects the entity, so callers must
     * handle null.
     */
    public static PathogenSource spawn(ServerLevel level, UUID owner, Vec3 at,
                                       int mode, float radius, int ticks,
                                       BlockHitResult hit) {
        PathogenSource source = PathogenContent.SOURCE.get().m_20615_(level);
        if (source == null) return null;
        source.m_146884_(at);
        source.f_19804_.m_135381_(OWNER, Optional.ofNullable(owner));
        source.f_19804_.m_135381_(MODE, mode);
        source.f_19804_.m_135381_(RADIUS, radius);
        // END is absolute: if level.m_46467_() returns 1000 and ticks is 200, END is 1200, and the
        // tick check removes the source once m_46467_ reaches 1200.
        source.f_19804_.m_135381_(END, level.m_46467_() + ticks);
        if (hit != null) {
            source.anchor = hit.m_82425_();
            // The block state is captured now so each tick can compare it; any difference removes
            // a mode-1 source.
            source.coated = level.m_8055_(source.anchor);
            source.f_19804_.m_135381_(FACE, hit.m_82434_().ordinal());
        }
        return level.m_7967_(source) ? source : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All removal and exposure logic runs only where f_46443_ is false.
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();
        // Expired, submerged, or (mode 1) the coated block changed or is rained on.
        if (expires() <= level.m_46467_()
                || !level.m_6425_(m_20183_()).m_76178_()
                || mode() == 1 && (coated == null
                || !level.m_8055_(anchor).equals(coated)
                || level.m_46758_(anchor.m_7494_()))) {
            m_146870_();
            return;
        }
        // The owner is resolved from ownerId on every tick; a null id skips the lookup and leaves
        // owner null.
        Player owner = ownerId() == null ? null : level.m_46003_(ownerId());
        // Outside mode 2, the source removes itself as soon as its owner is missing, not a
        // ServerPlayer, or fails PathogenService.ready.
        if (mode() != 2 && (!(owner instanceof ServerPlayer sender)
                || !PathogenService.ready(sender))) {
            m_146870_(); return;
        }
        // The removal checks above run every tick, but exposure runs only when f_19797_ is a
        // multiple of 20.
        if (f_19797_ % 20 != 0) return;
        // Mode 1 uses the box grown by 0.65 and skips the distance test. Other modes grow it by
        // radius, then keep targets within that sphere, comparing squared values: radius 3 admits
        // squared distances up to 9.
        AABB box = mode() == 1
                ? m_20191_().m_82400_(0.65) : m_20191_().m_82400_(radius());
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class, box, PathogenService::biological)
                .stream().limit(32L).toList()) {
            // A target must also pass PathogenService.sight from this entity's position to a point
            // from its own bounding box.
            if ((mode() == 1
                    || target.m_20182_().m_82557_(m_20182_())
                    <= radius() * radius())
                    && PathogenService.sight(level, m_20182_(),
                    target.m_20191_().m_82399_())) {
                // Mode 2 exposes each such target under ownerId, which may be null; other modes
                // expose only targets NovaService.hostile allows, under the sender's id.
                if (mode() == 2) {
                    PathogenService.expose(target, ownerId());
                } else if (owner instanceof ServerPlayer sender
                        && NovaService.hostile(sender, target)) {
                    PathogenService.expose(target, sender.m_20148_());
                }
            }
        }
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    // A reloaded source expires on its next tick.
    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(END, 0L);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
