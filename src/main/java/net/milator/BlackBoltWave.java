/*
 * Moves sonic waves through each server level a few block planes per tick, damaging entities and
 * breaking blocks inside a cone that widens along the owner's look direction. launch queues a wave
 * in its level's deque, the level tick splits a shared budget across all queued waves, and advance
 * resumes each wave's scan from the fields u, v, plane and prepared. Entities are tested once per
 * plane in hitEntities, and blocks are tested cell by cell with within and fracture. A wave leaves
 * the queue when it passes its range, reaches a rejected position, or its owner fails the liveness
 * or level checks.
 */
package net.milator;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class BlackBoltWave {

    /**
     * Identity keys tie each queue to one level instance; unload drops a level's queue with it.
     */
    private static final Map<ServerLevel, ArrayDeque<BlackBoltWave>> WAVES = new IdentityHashMap<>();

    private final ServerPlayer owner;
    private final Vec3 origin;
    private final Vec3 direction;
    private final BlackBoltPower.Strength strength;
    private final Set<UUID> hit = new HashSet<>();

    private final Direction.Axis major;
    private final double component;
    private int plane;
    private int u;
    private int v;
    private int extent;
    private boolean prepared;

    private BlackBoltWave(ServerPlayer owner, BlackBoltPower.Strength strength) {
        this.owner = owner;
        this.strength = strength;
        this.direction = owner.m_20154_().m_82541_();
        // The wave starts 0.45 blocks ahead of the owner's eyes. Its planes are stepped along the
        // dominant axis of the direction, whose component is therefore at least about 0.577 in
        // magnitude.
        this.origin = owner.m_146892_().m_82549_(direction.m_82490_(0.45D));
        this.major = Direction.m_122366_(direction.f_82479_, direction.f_82480_, direction.f_82481_).m_122434_();
        this.component = direction.m_82507_(major);
        this.plane = (int) Math.floor(origin.m_82507_(major));
    }

    static boolean launch(ServerPlayer owner, BlackBoltPower.Strength strength) {
        ArrayDeque<BlackBoltWave> world = WAVES.computeIfAbsent(owner.m_284548_(), ignored -> new ArrayDeque<>());
        // Caps each level at 48 queued waves; a refusal makes speak() leave the cooldown
        // untouched.
        if (world.size() >= 48) {
            return false;
        }
        BlackBoltWave wave = new BlackBoltWave(owner, strength);
        world.addLast(wave);
        BlackBoltFX.send(owner, wave.origin, wave.direction, strength);
        owner.m_9236_().m_5594_(
                null,
                owner.m_20183_(),
                BlackBoltFX.SOUNDS_BY_LEVEL.get(strength.ordinal()).get(),
                SoundSource.PLAYERS,
                1.6F + strength.ordinal(),
                0.98F + owner.m_217043_().m_188501_() * 0.04F
        );
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel world)) {
            return;
        }
        ArrayDeque<BlackBoltWave> waves = WAVES.get(world);
        if (waves == null || waves.isEmpty()) {
            return;
        }
        int count = waves.size();
        // The per-tick budget is shared, so with 5 waves each gets min(3200, 2400) = 2400 cells
        // and min(220, 128) = 128 block breaks.
        int vectors = Math.min(3_200, 12_000 / count);
        int blocks = Math.min(220, 640 / count);
        // Pops exactly the waves present at the start and re-appends the unfinished ones, which
        // keeps their order.
        for (int index = 0; index < count; index++) {
            BlackBoltWave wave = waves.removeFirst();
            if (wave.owner.m_6084_() && !wave.owner.m_213877_() && wave.owner.m_9236_() == world
                    && !wave.advance(world, vectors, blocks)) {
                waves.addLast(wave);
            }
        }
        if (waves.isEmpty()) {
            WAVES.remove(world);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel world) {
            WAVES.remove(world);
        }
    }

    /**
     * Returns true when the wave is finished. Up to four planes are processed per call, and a
     * budget exhausted mid-plane leaves u and v where they stopped, so the next tick resumes that
     * plane.
     */
    private boolean advance(ServerLevel world, int vectors, int blocks) {
        for (int step = 0; step < 4 && vectors > 0 && blocks > 0; step++) {
            // Distance along the ray to where it crosses the centre of the current plane.
            double distance = (plane + 0.5D - origin.m_82507_(major)) / component;
            if (distance > strength.range + 0.85D) {
                return true;
            }
            Vec3 center = origin.m_82549_(direction.m_82490_(distance));
            BlockPos centerPos = BlockPos.m_274446_(center);
            if (!world.m_46805_(centerPos)) {
                return true;
            }
            if (!prepared) {
                double radius = strength.radius(Math.max(0D, distance));
                // Dividing by the axis component enlarges the grid for oblique rays. For WORD at
                // distance 0, radius 0.75 gives extent 2 (a 5 × 5 grid) when component is 1, and
                // extent 3 when component is 0.6.
                extent = (int) Math.ceil((radius + 1D) / Math.abs(component));
                u = -extent;
                v = -extent;
                prepared = true;
                // Entities are tested once per plane, when its scan begins.
                hitEntities(world, center, distance);
            }
            boolean terrain = ServerConfig.on(ServerConfig.BLACK_BOLT_TERRAIN) && owner.m_36326_();
            while (terrain && u <= extent && vectors > 0 && blocks > 0) {
                BlockPos pos = switch (major) {
                    case X -> BlockPos.m_274561_(plane, center.f_82480_ + u, center.f_82481_ + v);
                    case Y -> BlockPos.m_274561_(center.f_82479_ + u, plane, center.f_82481_ + v);
                    case Z -> BlockPos.m_274561_(center.f_82479_ + u, center.f_82480_ + v, plane);
                };
                if (++v > extent) {
                    v = -extent;
                    u++;
                }
                vectors--;
                if (within(pos.m_252807_(), 0.25D) && fracture(world, pos)) {
                    blocks--;
                }
            }
            // Here the budget ran out, so the plane is not advanced; the loop condition then ends
            // the call.
            if (terrain && u <= extent) {
                continue;
            }
            prepared = false;
            plane += component > 0D ? 1 : -1;
        }
        return false;
    }

    /**
     * Projects the point onto the ray and compares the squared perpendicular distance with the
     * cone radius plus the margin; points behind the origin or past range are excluded.
     */
    private boolean within(Vec3 point, double margin) {
        Vec3 offset = point.m_82546_(origin);
        double forward = offset.m_82526_(direction);
        if (forward < 0D || forward > strength.range) {
            return false;
        }
        double reach = strength.radius(forward) + margin;
        return offset.m_82556_() - forward * forward <= reach * reach;
    }

    private boolean fracture(ServerLevel world, BlockPos pos) {
        if (world.m_151570_(pos) || !world.m_46805_(pos)
                || !world.m_6857_().m_61937_(pos)) {
            return false;
        }
        BlockState state = world.m_8055_(pos);
        // Rejects air, unbreakable blocks, a specific excluded block and anything whose blast
        // resistance exceeds 12, 120 or 1300 for WHISPER, WORD and SCREAM, as well as anything the
        // owner may not modify.
        if (state.m_60795_() || state.m_278721_() || state.m_60800_(world, pos) < 0F
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60734_().m_7325_()
                > (strength == BlackBoltPower.Strength.SCREAM ? 1_300F
                : strength == BlackBoltPower.Strength.WORD ? 120F : 12F)
                || !world.m_7966_(owner, pos)) {
            return false;
        }
        // A cancelled Forge break event leaves the block in place.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(world, pos, state, owner))) {
            return false;
        }
        return world.m_7471_(pos, false);
    }

    private void hitEntities(ServerLevel world, Vec3 center, double distance) {
        int radius = extent + 2;
        AABB area = new AABB(center, center).m_82400_(radius);
        List<LivingEntity> entities = world.m_6443_(
                LivingEntity.class,
                area,
                candidate -> candidate != owner && !hit.contains(candidate.m_20148_())
        );
        for (LivingEntity entity : entities) {
            Vec3 body = entity.m_20191_().m_82399_();
            // Keeps only bodies whose centre lies within max(1, half their height) of this plane
            // and inside the cone, widened by half the body width.
            if (Math.abs(body.m_82507_(major) - plane - 0.5D) > Math.max(1D, entity.m_20206_() * 0.5D)
                    || !within(body, entity.m_20205_() * 0.5D)) {
                continue;
            }
            if (!ShowtimePower.target(owner, entity)) {
                continue;
            }
            // The UUID is recorded before damage, so an entity that refuses the hit is still never
            // tried again by this wave.
            hit.add(entity.m_20148_());
            // Damage falls to 70% at full range; SCREAM at distance 40 deals 180 × 0.85 = 153.
            double falloff = 1D - 0.3D * Math.max(0D, distance) / strength.range;
            float damage = (float) (strength.damage * falloff);
            if (!entity.m_6469_(owner.m_269291_().m_269036_(owner, owner), damage)) {
                continue;
            }
            // Push strength is 1.1, 2.25 or 3.4 by level, plus 0.22 upward.
            Vec3 force = direction.m_82490_(1.1D + strength.ordinal() * 1.15D);
            entity.m_5997_(force.f_82479_, force.f_82480_ + 0.22D, force.f_82481_);
            entity.f_19864_ = true;
        }
    }
}
