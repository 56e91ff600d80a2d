/*
 * A visual marker entity whose kind, start tick, lifetime, owner id and a direction offset live in
 * synched entity data, which clients read through age, kind, life, ownerId and vector. spawn fills
 * these from a ServerPlayer and adds the entity to the world. When f_46443_ is false, the tick
 * removes it once age reaches life, once the owner id no longer resolves to a ServerPlayer passing
 * m_6084_, or once the owner's RedTornadoService state stops supporting the kind. PRIME, SHIELD
 * and SCAN follow the owner one block above its position.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class RedTornadoEffectEntity extends Entity {
    /**
     * Kind codes stored in KIND. Only PRIME, SHIELD and SCAN get their own branches in the tick;
     * all other kinds just expire or fall to the RedTornadoService.active check.
     */
    public static final int BOLT=0,BEAM=1,PULSE=2,SHIELD=3,GRAVITY=4,IMPACT=5,TRAIL=6,PRIME=7,SCAN=8;
    /**
     * START is a long tick stamp, KIND, LIFE and OWNER are ints, and X, Y, Z are floats. m_8097_
     * defaults them to 0, 0, 10, -1 and zeros.
     */
    private static final EntityDataAccessor<Long> START=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_244073_); private static final EntityDataAccessor<Integer> KIND=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> LIFE=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Integer> OWNER=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_135028_); private static final EntityDataAccessor<Float> X=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_135029_),Y=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_135029_),Z=SynchedEntityData.m_135353_(RedTornadoEffectEntity.class,EntityDataSerializers.f_135029_);
    /**
     * age is current game time minus START plus the partial tick, floored at zero. With START 100,
     * time 105 and partial 0.5 it gives 5.5.
     */
    public RedTornadoEffectEntity(EntityType<? extends RedTornadoEffectEntity> t,Level l){super(t,l);this.f_19794_=true;this.f_19811_=true;} protected void m_8097_(){f_19804_.m_135372_(START,0L);f_19804_.m_135372_(KIND,0);f_19804_.m_135372_(LIFE,10);f_19804_.m_135372_(OWNER,-1);f_19804_.m_135372_(X,0f);f_19804_.m_135372_(Y,0f);f_19804_.m_135372_(Z,0f);} public float age(float partial){return Math.max(0,m_9236_().m_46467_()-f_19804_.m_135370_(START)+partial);} public int kind(){return f_19804_.m_135370_(KIND);} public int life(){return f_19804_.m_135370_(LIFE);} public int ownerId(){return f_19804_.m_135370_(OWNER);} public Vec3 vector(){return new Vec3(f_19804_.m_135370_(X),f_19804_.m_135370_(Y),f_19804_.m_135370_(Z));}
    /**
     * spawn clamps life to 1..300 and stores dir minus origin, so origin (0,64,0) and dir (3,64,4)
     * store (3,0,4). PRIME is tested before the active check and needs only "boot_at" in the
     * owner's data. SHIELD and SCAN end once "shield_until" or "repair_until" is at or before
     * RedTornadoService.now. Nothing is written on save or read on load.
     */
    public static RedTornadoEffectEntity spawn(ServerPlayer owner,int kind,Vec3 origin,Vec3 dir,int life){RedTornadoEffectEntity e=new RedTornadoEffectEntity(SidewaysMod.RED_TORNADO_EFFECT.get(),owner.m_9236_());e.m_146884_(origin);e.f_19804_.m_135381_(START,owner.m_9236_().m_46467_());e.f_19804_.m_135381_(KIND,kind);e.f_19804_.m_135381_(LIFE,Math.max(1,Math.min(300,life)));e.f_19804_.m_135381_(OWNER,owner.m_19879_());Vec3 d=dir.m_82546_(origin);e.f_19804_.m_135381_(X,(float)d.f_82479_);e.f_19804_.m_135381_(Y,(float)d.f_82480_);e.f_19804_.m_135381_(Z,(float)d.f_82481_);owner.m_284548_().m_7967_(e);return e;} @Override public void m_8119_(){super.m_8119_();if(m_9236_().f_46443_)return; if(age(0)>=life()){m_146870_();return;} Entity o=m_9236_().m_6815_(ownerId()); if(!(o instanceof ServerPlayer p)||!p.m_6084_()){m_146870_();return;} if(kind()==PRIME){if(!RedTornadoService.data(p).m_128441_("boot_at")){m_146870_();return;} m_146884_(p.m_20182_().m_82520_(0,1.0,0)); return;} if(!RedTornadoService.active(p)){m_146870_();return;} if(kind()==SHIELD||kind()==SCAN){if(RedTornadoService.data(p).m_128454_(kind()==SHIELD?"shield_until":"repair_until")<=RedTornadoService.now(p)){m_146870_();return;} m_146884_(p.m_20182_().m_82520_(0,1.0,0));}} @Override public boolean m_6783_(double d){return d<160d*160d;} @Override public boolean m_142391_(){return false;} protected void m_7378_(CompoundTag t){} protected void m_7380_(CompoundTag t){} public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
}
