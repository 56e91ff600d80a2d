// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Entity): only what is called.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.minecraft.commands.CommandSource, net.minecraftforge.common.capabilities.ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private float yRot, xRot;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    public double f_19854_, f_19855_, f_19856_;   // xo, yo, zo
    public double f_19790_, f_19791_, f_19792_;   // xOld, yOld, zOld
    public float f_19859_, f_19860_;              // yRotO, xRotO
    public int f_19797_;                          // tickCount
    public float f_19789_;                        // fallDistance
    public boolean f_19794_;                      // noPhysics
    public boolean f_19811_;                      // noCulling
    public boolean f_19864_;                      // hurtMarked
    public boolean f_19812_;                      // hasImpulse
    protected final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();   // random
    public boolean f_19862_, f_19863_;            // horizontalCollision, verticalCollision
    public int f_19802_;                          // invulnerableTime

    private boolean shiftKeyDown, sprinting, swimming;
    private int airSupply = 300;
    private boolean onGround, noGravity, invisible, silent, invulnerable, glowing, customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.bb = this.dimensions.m_20393_(0, 0, 0);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        // Forge: the initial size goes through EntityEvent.Size as well.
        net.minecraftforge.event.entity.EntityEvent.Size size = new net.minecraftforge.event.entity.EntityEvent.Size(this, pose, dimensions, m_6380_(pose, dimensions));
        // Only EntityEvent.Size is posted here, where the Forge constructor also posts
        // EntityEvent.EntityConstructing and gathers the entity's capabilities.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(size);
        this.dimensions = size.getNewSize();
        this.eyeHeight = size.getNewEyeHeight();
        this.bb = this.dimensions.m_20393_(0, 0, 0);
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);
    public abstract Packet<ClientGamePacketListener> m_5654_();

    public void m_7350_(EntityDataAccessor<?> accessor) { }

    public void m_141965_(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) { }
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    public void m_6457_(net.minecraft.server.level.ServerPlayer player) { }
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) { }

    // Forge
    private boolean addedToWorld;
    public final boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }

    // identity
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public String m_20149_() { return uuid.toString(); }
    public Level m_9236_() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    public SynchedEntityData m_20088_() { return f_19804_; }

    // position
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return blockPosition; }
    public double m_20188_() { return position.f_82480_ + eyeHeight; }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public float m_20192_() { return eyeHeight; }
    public int m_146903_() { return blockPosition.m_123341_(); }
    public int m_146907_() { return blockPosition.m_123343_(); }
    public double m_20227_(double scale) { return position.f_82480_ + m_20206_() * scale; }
    public final Vec3 m_20318_(float partial) {
        return new Vec3(lerp(partial, f_19854_, m_20185_()), lerp(partial, f_19855_, m_20186_()), lerp(partial, f_19856_, m_20189_()));
    }
    public final Vec3 m_20299_(float partial) {
        return new Vec3(lerp(partial, f_19854_, m_20185_()), lerp(partial, f_19855_, m_20186_()) + eyeHeight, lerp(partial, f_19856_, m_20189_()));
    }
    private static double lerp(float t, double a, double b) { return a + t * (b - a); }
    public void m_146867_() {
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
    }
    public final void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        this.bb = dimensions.m_20393_(x, y, z);
    }
    public final void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.m_274561_(x, y, z);
        }
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yaw); m_146926_(pitch);
        f_19859_ = yRot; f_19860_ = xRot;
    }

    // motion
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void m_5834_() { this.f_19864_ = true; }
    /**
     * Unlike the game's push, this leaves hasImpulse unset.
     */
    public void m_5997_(double x, double y, double z) { this.deltaMovement = deltaMovement.m_82520_(x, y, z); }

    // rotation
    public float m_146908_() { return yRot; }
    /**
     * This setter and the pitch setter store any float, NaN and infinity included, where the game
     * ignores a non-finite value and keeps the old rotation.
     */
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }

    // bounding box and size
    public final AABB m_20191_() { return bb; }
    public final void m_20011_(AABB box) { this.bb = box; }
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public Pose m_20089_() { return pose; }
    /**
     * Only stores the pose, where in the game the pose is synced data whose change refreshes the
     * dimensions.
     */
    public void m_20124_(Pose pose) { this.pose = pose; }
    public void m_6210_() {
        EntityDimensions old = this.dimensions;
        EntityDimensions next = m_6972_(pose);
        net.minecraftforge.event.entity.EntityEvent.Size event = new net.minecraftforge.event.entity.EntityEvent.Size(this, pose, old, next, eyeHeight, m_6380_(pose, next));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
        this.bb = dimensions.m_20393_(m_20185_(), m_20186_(), m_20189_());
    }
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }
    public final float getEyeHeightAccess(Pose pose, EntityDimensions dimensions) { return m_6380_(pose, dimensions); }

    // state
    public boolean m_6084_() { return !m_213877_(); }
    public final boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public final void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /**
     * Only records the first reason, where the game also dismounts every passenger, leaves the
     * vehicle when the reason destroys, and tells the level.
     */
    public void m_142687_(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void m_8119_() { m_6075_(); }
    public void m_6075_() {
        f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
        if (f_19802_ > 0) f_19802_--;
        // Burning only counts down here, where the game deals 1 fire damage every 20 ticks and
        // burns a fire-immune entity out 4 ticks at a time.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (m_20186_() < (level == null ? -64 : level.m_141937_()) - 64) m_6088_();
        f_19797_++;
    }
    /** onBelowWorld: an entity 64 blocks under the world is discarded. */
    protected void m_6088_() { m_146870_(); }

    public void m_6478_(MoverType type, Vec3 motion) {
        if (f_19794_ || level == null) {
            m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
            return;
        }
        double dx = motion.f_82479_, dy = motion.f_82480_, dz = motion.f_82481_;
        AABB box = bb;
        List<AABB> blocks = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.m_186434_(this, box.m_82369_(motion)))
            blocks.addAll(shape.m_83299_());
        double cy = dy;
        for (AABB b : blocks) cy = clip(1, b, box, cy);
        box = box.m_82386_(0, cy, 0);
        // x always goes before z, where the game moves along z first when its size is the larger,
        // and there is no step-up onto blocks.
        double cx = dx;
        for (AABB b : blocks) cx = clip(0, b, box, cx);
        box = box.m_82386_(cx, 0, 0);
        double cz = dz;
        for (AABB b : blocks) cz = clip(2, b, box, cz);
        m_6034_(m_20185_() + cx, m_20186_() + cy, m_20189_() + cz);
        f_19862_ = cx != dx || cz != dz;
        f_19863_ = cy != dy;
        onGround = f_19863_ && dy < 0;
        if (cx != dx) deltaMovement = new Vec3(0, deltaMovement.f_82480_, deltaMovement.f_82481_);
        if (cz != dz) deltaMovement = new Vec3(deltaMovement.f_82479_, deltaMovement.f_82480_, 0);
        if (cy != dy) deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
        // Landing zeroes the fall distance without fall damage, where the game's checkFallDamage
        // first calls fallOn on the block landed on, which hurts the entity.
        if (onGround) f_19789_ = 0; else if (cy < 0) f_19789_ -= (float) cy;
        m_20101_();
    }

    /** How far {@code box} may move along {@code axis} (0 x, 1 y, 2 z) by {@code d} before it hits {@code b}. */
    private static double clip(int axis, AABB b, AABB box, double d) {
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_}, hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] blo = {b.f_82288_, b.f_82289_, b.f_82290_}, bhi = {b.f_82291_, b.f_82292_, b.f_82293_};
        for (int a = 0; a < 3; a++) if (a != axis && (bhi[a] <= lo[a] + 1.0E-7 || blo[a] >= hi[a] - 1.0E-7)) return d;
        if (d > 0 && blo[axis] >= hi[axis] - 1.0E-7) return Math.min(d, blo[axis] - hi[axis]);
        if (d < 0 && bhi[axis] <= lo[axis] + 1.0E-7) return Math.max(d, bhi[axis] - lo[axis]);
        return d;
    }

    /** checkInsideBlocks: each block the box overlaps is told the entity is inside it. */
    protected void m_20101_() {
        AABB box = bb;
        var at = level;
        BlockPos from = BlockPos.m_274561_(box.f_82288_ + 1.0E-7D, box.f_82289_ + 1.0E-7D, box.f_82290_ + 1.0E-7D);
        BlockPos to = BlockPos.m_274561_(box.f_82291_ - 1.0E-7D, box.f_82292_ - 1.0E-7D, box.f_82293_ - 1.0E-7D);
        for (int x = from.m_123341_(); x <= to.m_123341_(); x++)
            for (int y = from.m_123342_(); y <= to.m_123342_(); y++)
                for (int z = from.m_123343_(); z <= to.m_123343_(); z++) {
                    if (m_213877_() || at == null || level != at) return;
                    BlockPos pos = new BlockPos(x, y, z);
                    var state = level.m_8055_(pos);
                    state.m_60734_().m_7892_(state, level, pos, this);
                }
    }
    public boolean m_6090_() { return false; }

    public void m_19884_(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F, dy = (float) yaw * 0.15F;
        m_146926_(Math.max(-90F, Math.min(90F, xRot + dx)));
        m_146922_(yRot + dy);
        f_19860_ = Math.max(-90F, Math.min(90F, f_19860_ + dx));
        f_19859_ += dy;
    }
    /**
     * Returns true when not invulnerable and marks nothing, where the game's base hurt always
     * returns false and sets hurtMarked unless invulnerable.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source); }
    /**
     * Ignores the source, where the game lets types tagged bypasses_invulnerability, such as
     * generic_kill, and creative players past the flag, and also blocks fire damage for
     * fire-immune entities.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_6060_() { return remainingFireTicks > 0; }
    /**
     * No fire-protection reduction for living entities, which the game applies before comparing.
     */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public void m_20095_() { remainingFireTicks = 0; }
    public int m_146888_() { return ticksFrozen; }
    public void m_146917_(int ticks) { ticksFrozen = ticks; }
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    public void m_6123_(net.minecraft.world.entity.player.Player player) { }
    public boolean m_6097_() { return true; }
    public boolean m_6087_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_5825_() { return type != null && type.m_20672_(); }
    public boolean m_6072_() { return true; }
    public void m_6043_() { }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6069_() { return swimming; }
    public void m_20282_(boolean swimming) { this.swimming = swimming; }
    public int m_6062_() { return 300; }
    public void m_20301_(int air) { this.airSupply = air; }
    public int m_146891_() { return 140; }
    public boolean m_146890_() { return ticksFrozen >= m_146891_(); }
    public boolean m_20070_() { return m_20069_() || (level != null && level.m_46758_(blockPosition)); }
    public boolean m_20071_() { return m_20070_(); }
    public boolean m_20072_() { return m_20069_(); }
    public net.minecraft.util.RandomSource m_217043_() { return f_19796_; }
    public String m_6302_() { return m_20149_(); }
    public net.minecraft.world.scores.Team m_5647_() { return level == null ? null : level.m_6188_().m_83500_(m_6302_()); }
    public boolean m_7307_(Entity other) { return m_20031_(other.m_5647_()); }
    public boolean m_20031_(net.minecraft.world.scores.Team team) { net.minecraft.world.scores.Team mine = m_5647_(); return mine != null && mine.m_83536_(team); }
    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0, -dz);
        if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0, dz);
    }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }
    /**
     * Always empty, where a Forge entity answers from the capabilities gathered when it is built.
     */
    @Override public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        return net.minecraftforge.common.util.LazyOptional.empty();
    }
    public boolean m_20069_() { return level != null && level.m_6425_(blockPosition).m_205070_(net.minecraft.tags.FluidTags.f_13131_); }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_142391_() { return true; }
    /**
     * Always true, where the game renders only within a distance scaled from the bounding box size
     * and the view scale.
     */
    public boolean m_6783_(double distance) { return true; }

    // name
    public Component m_7755_() { return customName != null ? customName : Component.m_237113_(type == null ? getClass().getSimpleName() : type.toString()); }
    public Component m_5446_() { return m_7755_(); }
    public Component m_7770_() { return customName; }
    public void m_6593_(Component name) { this.customName = name; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    // tags and data
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // drops
    public net.minecraft.world.entity.item.ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) { return m_19983_(new net.minecraft.world.item.ItemStack(item)); }
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) { return m_5552_(stack, 0.0F); }
    public net.minecraft.world.entity.item.ItemEntity m_5552_(net.minecraft.world.item.ItemStack stack, float yOffset) {
        // No Forge drop capture: the item always goes straight into the level.
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        item.m_32060_();
        level.m_7967_(item);
        return item;
    }

    // commands
    @Override public void m_213846_(Component message) { }
    @Override public boolean m_6999_() { return false; }
    @Override public boolean m_7028_() { return false; }
    @Override public boolean m_6102_() { return false; }
    public int m_8088_() { return 0; }
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this, m_20182_(), new net.minecraft.world.phys.Vec2(xRot, yRot),
                level instanceof net.minecraft.server.level.ServerLevel server ? server : null, m_8088_(), m_7755_().getString(),
                m_5446_(), level == null ? null : level.m_7654_(), this);
    }

    // damage sources
    private static final net.minecraft.world.damagesource.DamageSources DAMAGE_SOURCES = new net.minecraft.world.damagesource.DamageSources();
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return DAMAGE_SOURCES; }

    // dimensions
    /** Forge: moves this entity to another level as a copy made by its type; the teleporter places it. */
    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel from) || m_213877_()) return null;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        m_19877_();
        Entity placed = teleporter.placeEntity(this, from, destination, yRot, spawnPortal -> {
            Entity copy = type.m_20615_(destination);
            if (copy == null) return null;
            copy.m_20361_(this);
            // The copy keeps the old position and motion, where Forge first asks the teleporter
            // for portal info, returns null without it, and places the copy at that position,
            // rotation and speed.
            copy.m_7678_(m_20185_(), m_20186_(), m_20189_(), yRot, xRot);
            copy.m_20256_(deltaMovement);
            destination.m_7967_(copy);
            return copy;
        });
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        return placed;
    }

    public void m_19877_() {
        m_8127_();
        for (Entity passenger : new ArrayList<>(passengers)) passenger.m_8127_();
    }

    public void m_20361_(Entity other) {
        CompoundTag tag = other.m_20240_(new CompoundTag());
        tag.m_128473_("Dimension");
        m_20258_(tag);
    }

    // saving
    public boolean m_20223_(CompoundTag tag) {
        // Refuses every removed entity and ignores riding, where the game skips an entity that
        // rides another and still saves one removed for a reason that allows saving, such as
        // UNLOADED_TO_CHUNK.
        if (m_213877_() || !m_142391_() || type == null || !type.m_20584_()) return false;
        tag.m_128359_("id", type.toString());
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        // The name is written as plain text, where the game stores it as JSON, and Air,
        // CustomNameVisible and TicksFrozen are not written at all.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        m_7380_(tag);
        if (!passengers.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                if (passenger.m_20223_(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6);
        net.minecraft.nbt.ListTag motion = tag.m_128437_("Motion", 6);
        net.minecraft.nbt.ListTag rotation = tag.m_128437_("Rotation", 5);
        // A Pos list without three entries leaves the position as it is, where the game reads 0
        // for missing entries and clamps the position to the world limits.
        if (pos.size() == 3) {
            m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        }
        // Motion is kept as stored, where the game zeroes any component larger than 10 in size.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (rotation.size() == 2) {
            m_146922_(rotation.m_128775_(0)); m_146926_(rotation.m_128775_(1));
            f_19859_ = yRot; f_19860_ = xRot;
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128425_("CustomName", 8) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        // Clears the tags even when none are stored, where the game keeps them then and reads at
        // most 1024.
        tags.clear();
        if (tag.m_128425_("Tags", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        m_7378_(tag);
    }

    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
        return list;
    }

    // distance and look
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_()); }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3 m_20154_() { return m_20171_(xRot, yRot); }
    public Vec3 m_20252_(float partial) {
        return m_20171_(partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial, partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial);
    }
    public net.minecraft.core.Direction m_6350_() {
        net.minecraft.core.Direction[] horizontal = {net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.EAST};
        return horizontal[(int) Math.floor(yRot / 90.0 + 0.5) & 3];
    }
    protected final Vec3 m_20171_(float pitch, float yaw) {
        float p = pitch * ((float) Math.PI / 180F), y = -yaw * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y), cp = (float) Math.cos(p), sp = (float) Math.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // riding
    public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean m_20159_() { return vehicle != null; }
    public List<Entity> m_20197_() { return passengers; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    protected boolean m_7341_(Entity vehicle) { return !m_6144_(); }
    /**
     * Skips the game's checks that the target can take a passenger and is not itself riding this
     * entity.
     */
    public boolean m_7998_(Entity target, boolean force) {
        if (target == this || target == vehicle) return false;
        if (!force && !m_7341_(target)) return false;
        if (vehicle != null) m_8127_();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean m_146965_() { return destroy; }
    }
}
