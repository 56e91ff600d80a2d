/*
 * A short-lived entity whose only job is to carry an effect's settings to clients as synced data.
 * trick spawns one with its open flag, kind, clamped radius, block id and end offset. Clients read
 * these back through the getters, and the server removes the entity after 24 ticks.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class CompressEffect extends Entity {
  private static final EntityDataAccessor<Boolean> OPEN = SynchedEntityData.m_135353_(CompressEffect.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(CompressEffect.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> BLOCK = SynchedEntityData.m_135353_(CompressEffect.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(CompressEffect.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Vector3f> END = SynchedEntityData.m_135353_(CompressEffect.class, EntityDataSerializers.f_268676_);
  public CompressEffect(EntityType<? extends CompressEffect> type, Level level) { super(type, level); f_19794_ = true; f_19811_ = true; }
  /**
   * These defaults apply until trick overwrites them: closed, kind 0, block 0, radius 1 and a zero
   * end offset.
   */
  @Override protected void m_8097_(){f_19804_.m_135372_(OPEN,false);f_19804_.m_135372_(KIND,0);f_19804_.m_135372_(BLOCK,0);f_19804_.m_135372_(RADIUS,1f);f_19804_.m_135372_(END,new Vector3f());}
  /**
   * A zero offset comes either from a zero end or from an end that was dropped.
   */
  public boolean opening(){return f_19804_.m_135370_(OPEN);} public int kind(){return f_19804_.m_135370_(KIND);} public int block(){return f_19804_.m_135370_(BLOCK);} public float radius(){return f_19804_.m_135370_(RADIUS);} public Vec3 end(){Vector3f v=f_19804_.m_135370_(END);return new Vec3(v.x,v.y,v.z);}
  /**
   * Kind 1 is the only kind that sets the open flag. trick clamps radius to the range 0.15 through
   * 2, so 5 becomes 2. An end offset of (3,4,0) has squared length 25 and is kept, while (6,6,0)
   * has squared length 72 and is zeroed.
   */
  public static void spawn(ServerLevel level, Vec3 pos, boolean open){trick(level,pos,open?1:0,1.0f,Vec3.f_82478_,0,-1);}
  // end is synced as an offset from pos; offsets longer than 8 blocks are dropped
  public static void trick(ServerLevel level,Vec3 pos,int kind,float radius,Vec3 end,int block,int size){CompressEffect e=new CompressEffect(SidewaysMod.COMPRESS_EFFECT.get(),level);e.m_146884_(pos);e.f_19804_.m_135381_(OPEN,kind==1);e.f_19804_.m_135381_(KIND,kind);e.f_19804_.m_135381_(RADIUS,Math.max(0.15f,Math.min(2f,radius)));e.f_19804_.m_135381_(BLOCK,block);Vec3 rel=end.equals(Vec3.f_82478_)?Vec3.f_82478_:end.m_82546_(pos);if(rel.m_82556_()>64)rel=Vec3.f_82478_;e.f_19804_.m_135381_(END,new Vector3f((float)rel.f_82479_,(float)rel.f_82480_,(float)rel.f_82481_));level.m_7967_(e);}
  /**
   * Only the server removes the entity, and clients lose it when that removal reaches them.
   */
  @Override public void m_8119_(){super.m_8119_();if(!m_9236_().f_46443_&&f_19797_>=24)m_146870_();}
  /**
   * Reading and writing NBT do nothing, so no effect state persists.
   */
  @Override public boolean m_142391_(){return false;} @Override protected void m_7378_(CompoundTag tag){} @Override protected void m_7380_(CompoundTag tag){}
  /**
   * A Forge spawn packet is used so that this modded entity type appears on clients.
   */
  @Override public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
}
