/*
 * Sends particle trails from server players. muzzle finds a point just ahead of the hand in use;
 * heat, gust and spring draw a 33-point spiral between two points; and lightning draws zig-zag
 * bolts rising from a center. A larger g adds turns or radius to spirals and adds bolts to
 * lightning.
 */
package net.milator;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class RoguesEffects {
    private static final DustParticleOptions HOT=dust(1f,.35f,.045f), STORM=dust(.45f,1f,.93f), SPRING=dust(.86f,.77f,1f);
    private static DustParticleOptions dust(float r,float g,float b)
    {return new DustParticleOptions(new Vector3f(r,g,b),.8f);}
    /**
     * side is +0.3 for the hand on the player's right, so at yaw 0 that hand is offset 0.3 toward
     * -x and 0.24 below the eyes, then moved 0.6 along the look.
     */
    static Vec3 muzzle(ServerPlayer s, InteractionHand h){double yaw=Math.toRadians(s.m_146908_()),side=(h==InteractionHand.MAIN_HAND)==(s.m_5737_()==HumanoidArm.RIGHT)?.3:-.3;
        return s.m_146892_().m_82520_(-Math.cos(yaw)*side,-.24,-Math.sin(yaw)*side).m_82549_(s.m_20154_().m_82490_(.6));}
    static void heat(ServerPlayer s,Vec3 from,Vec3 to,int g){spiral(s,from,to,HOT,2+g,.04,.28+g*.07);} static void gust(ServerPlayer s,Vec3 from,Vec3 to,int g){spiral(s,from,to,ParticleTypes.f_123796_,1.4,.14,1+g*.2);}
    static void spring(ServerPlayer s,Vec3 from,Vec3 to,int g){spiral(s,from,to,SPRING,5+g,.13,.18);}
    static void lightning(ServerPlayer s,Vec3 center,int g){for(int b=0;b<=g;b++){Vec3 a=center;for(int y=1;y<=5;y++){Vec3 n=center.m_82520_((y%2==0?-.34:.4)+b*(b==1?.33:-.29)*y,y*.92,Math.sin(y+b)*.38);for(int p=1;p<=4;p++)point(s,STORM,a.m_165921_(n,p/4.0));a=n;}}}
    /**
     * side and up span the plane across the path, using x as the reference axis when the path is
     * near vertical. Heat with g of 1 makes 3 turns, widening from 0.04 to 0.35.
     */
    private static void spiral(ServerPlayer s,Vec3 from,Vec3 to,ParticleOptions d,double turns,double close,double far){Vec3 axis=to.m_82546_(from).m_82541_(),side=axis.m_82537_(Math.abs(axis.f_82480_)>.9?new Vec3(1,0,0):new Vec3(0,1,0)).m_82541_(),up=axis.m_82537_(side);for(int i=0;i<=32;i++){double p=i/32.0,ring=p*turns*Math.PI*2,r=close+(far-close)*p;Vec3 v=from.m_165921_(to,p).m_82549_(side.m_82490_(Math.cos(ring)*r)).m_82549_(up.m_82490_(Math.sin(ring)*r));point(s,d,v);}}
    private static void point(ServerPlayer s,ParticleOptions d,Vec3 v){s.m_284548_().m_8767_(d,v.f_82479_,v.f_82480_,v.f_82481_,1,0,0,0,0);}
}
