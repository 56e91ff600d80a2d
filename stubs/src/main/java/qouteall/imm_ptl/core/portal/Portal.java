// Stand-in for Immersive Portals (qouteall.imm_ptl.core.portal.Portal): a flat rectangle at an origin that maps
// points on its side to a destination in a destination level, turned by its rotation. Only what is called.
package qouteall.imm_ptl.core.portal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import qouteall.q_misc_util.my_util.DQuaternion;

public class Portal extends Entity {
    public static final EntityType<Portal> ENTITY_TYPE = EntityType.Builder.<Portal>m_20704_(Portal::new, MobCategory.MISC).m_20699_(1, 1).m_20712_("immersive_portals:portal");

    public Vec3 axisW = new Vec3(1, 0, 0), axisH = new Vec3(0, 1, 0);
    public double width = 1, height = 1;
    public ResourceKey<Level> dimensionTo;
    private Vec3 destination = Vec3.f_82478_;
    public DQuaternion rotation;
    public String portalTag;
    public boolean interactable = true, teleportChangesScale = true, teleportChangesGravity = true, teleportable = true;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
        dimensionTo = level.m_46472_();
    }

    public void setOriginPos(Vec3 origin) { m_146884_(origin); }
    public Vec3 getOriginPos() { return m_20182_(); }
    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW.m_82541_(); this.axisH = axisH.m_82541_(); this.width = width; this.height = height;
    }
    public Vec3 getNormal() { return axisW.m_82537_(axisH).m_82541_(); }
    public void setDestinationDimension(ResourceKey<Level> dimension) { dimensionTo = dimension; }
    public void setDestination(Vec3 destination) { this.destination = destination; }
    public Vec3 getDestPos() { return destination; }
    public void setRotation(DQuaternion rotation) { this.rotation = rotation; }
    public void setInteractable(boolean interactable) { this.interactable = interactable; }
    public void setTeleportChangesScale(boolean value) { teleportChangesScale = value; }
    public void setTeleportChangesGravity(boolean value) { teleportChangesGravity = value; }

    /** A vector relative to the portal, turned as it comes out of the destination side. */
    public Vec3 transformLocalVec(Vec3 local) { return rotation == null ? local : rotation.rotate(local); }
    /**
     * No scale factor applies here; Immersive Portals' portal also multiplies offsets by its
     * scaling.
     */
    public Vec3 transformPoint(Vec3 point) { return destination.m_82549_(transformLocalVec(point.m_82546_(getOriginPos()))); }

    /** Whether the portal may move this entity through it. */
    public boolean canTeleportEntity(Entity entity) { return teleportable && entity != this && !(entity instanceof Portal); }

    @Override protected void m_8097_() {}
    /**
     * Nothing is read here, nor written by the next method; Immersive Portals stores a portal's
     * shape, destination and rotation in the entity's save data.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
