/*
 * Draws wind-coloured arcs, bands and spiral strands for the aerokenesis visuals. curl traces a
 * 24-segment arc around an axis through line, and sheet fills a matching band of quads. ride,
 * current and effect build their shapes from those two calls plus hand-built strand loops,
 * choosing the shape by an integer mode, shape or kind. ride pushes the pose before drawing and
 * pops it at the end, so the stack is left as it was found.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.milator.AerokenesisNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AerokenesisVisuals {
    public static final int WIND = 0xDCE9E5, EDGE = 0xA4BBB6;
    static void line(PoseStack p, VertexConsumer c, Vec3 a, Vec3 b, Vec3 cam, double w, float i) { ScarletClient.line(p, c, a, b, cam, w, i, WIND); }
    /**
     * Builds the second basis vector for curl and sheet from n and (0,1,0), falling back to
     * (1,0,0) when that result's m_82556_ is below 0.001.
     */
    static Vec3 side(Vec3 n) { Vec3 s = n.m_82537_(new Vec3(0, 1, 0)); return s.m_82556_() < 1.0E-3 ? new Vec3(1, 0, 0) : s.m_82541_(); }
    public static void curl(PoseStack p, VertexConsumer c, Vec3 center, Vec3 axis, Vec3 cam, double radius, double start, float intensity, double sweep) {
        Vec3 n=axis.m_82556_()<1.0E-3?new Vec3(0,1,0):axis.m_82541_(), s=side(n), tt=n.m_82537_(s);
        int segments = 24;
        // Each point is center plus s scaled by cos(angle)*radius plus tt scaled by
        // sin(angle)*radius, so the segments follow an arc in the plane of s and tt. Width is
        // 0.012 at i=0 and rises to 0.03 at i=12. Intensity follows sin((i+0.5)π/24), so both ends
        // of the arc fade out.
        for(int i=0;i<segments;i++){
            double a0=start+sweep*i/segments, a1=start+sweep*(i+1)/segments; Vec3 q0=center.m_82549_(s.m_82490_(Math.cos(a0)*radius)).m_82549_(tt.m_82490_(Math.sin(a0)*radius)), q1=center.m_82549_(s.m_82490_(Math.cos(a1)*radius)).m_82549_(tt.m_82490_(Math.sin(a1)*radius));
            line(p,c,q0,q1,cam,0.012+Math.sin(i*Math.PI/segments)*0.018,intensity*(float)Math.sin((i+0.5)*Math.PI/segments));
        }
    }
    // Emits one quad per segment between the outer radius and a narrower inner ring.
    public static void sheet(PoseStack p, VertexConsumer c, Vec3 center, Vec3 axis, Vec3 cam, double radius, double start, float intensity, double sweep) {
        Vec3 n=axis.m_82556_()<1.0E-3?new Vec3(0,0,1):axis.m_82541_(), s=side(n), tt=n.m_82537_(s); int segments=24;
        for(int i=0;i<segments;i++){
            double a0=start+sweep*i/segments,a1=start+sweep*(i+1)/segments; float alpha=intensity*(float)Math.sin((i+.5)*Math.PI/segments);
            // The inner edge pulls in most at the middle of the sweep: with radius 1.35 it is 1.30
            // at i=0 and 1.17 at i=12.
            double inner = radius - 0.05 - Math.sin(i*Math.PI/segments)*0.13;
            for(Vec3 v : List.of(center.m_82549_(s.m_82490_(Math.cos(a0)*radius)).m_82549_(tt.m_82490_(Math.sin(a0)*radius)), center.m_82549_(s.m_82490_(Math.cos(a0)*inner)).m_82549_(tt.m_82490_(Math.sin(a0)*inner)), center.m_82549_(s.m_82490_(Math.cos(a1)*inner)).m_82549_(tt.m_82490_(Math.sin(a1)*inner)), center.m_82549_(s.m_82490_(Math.cos(a1)*radius)).m_82549_(tt.m_82490_(Math.sin(a1)*radius))))
                c.m_252986_(p.m_85850_().m_252922_(),(float)(v.f_82479_-cam.f_82479_),(float)(v.f_82480_-cam.f_82480_),(float)(v.f_82481_-cam.f_82481_)).m_85950_(0.82f,0.9f,0.88f,Math.max(0,alpha)).m_5752_();
        }
    }
    public static void ride(PoseStack p, VertexConsumer c, int mode, float age, float charge, double time) {
        // Origin of the current pose in camera-relative space.
        Vector3f local=new Matrix4f(p.m_85850_().m_252922_()).invert().transformPosition(new Vector3f());
        // Every path below must reach the pop on the last line, because the translation by o has
        // to be undone. sheet subtracts o from each vertex, which cancels that translation for its
        // quads.
        Vec3 o=new Vec3(local.x,local.y,local.z); p.m_85836_(); p.m_85837_(o.f_82479_,o.f_82480_,o.f_82481_); Vec3 axis=Vec3.f_82478_;
        if(mode==1){ Vec3 above=new Vec3(0,.3,0); for(int i=0;i<4;i++) curl(p,c,above,new Vec3(Math.sin(i*1.7),i%2==0?1:.15,Math.cos(i*1.7)),o,.35+i*.025,age*.2+i*1.2,.5f,Math.PI*1.65); sheet(p,c,above,new Vec3(0,1,0),o,.42,age*.22,.17f,Math.PI*1.6); }
        else if(mode==2){ for(int strand=0;strand<2;strand++){ Vec3 prev=axis; for(int i=1;i<=28;i++){ double n=i/28.0,a=n*12+age*-.16+strand*Math.PI,r=.2+n*.23; Vec3 next=new Vec3(Math.cos(a)*r,.06+n*1.6,Math.sin(a)*r); line(p,c,prev,next,o,.021,.4f); prev=next; }}}
        else if(mode==3){ for(int i=0;i<3;i++){ sheet(p,c,new Vec3(0,.12+i*.025,0),new Vec3(0,1,0),o,.55+i*.06,-age*.1+i,.16f,Math.PI*1.7); curl(p,c,new Vec3(0,.1,0),new Vec3(0,1,0),o,.6+i*.04,age*.08+i,.42f,Math.PI*1.3); } }
        else if(mode==4){ for(int i=0;i<2;i++) curl(p,c,axis,new Vec3(0,1,0),o,.15+i*.05,age*.18+i,.35f,Math.PI*1.5); }
        p.m_85849_();
    }
    public static void current(PoseStack p, VertexConsumer vc, Vec3 start, Vec3 look, Vec3 cam, int shape, float age, float charge) {
        // A look vector that is too short falls back to (0,0,1), so the arcs still get an axis.
        Vec3 dir = look.m_82556_() > 0.001 ? look.m_82541_() : new Vec3(0,0,1);
        if(shape == 1) { sheet(p,vc,start,dir,cam,1.35,age*.06-.9,.45f*charge,Math.PI*1.3); curl(p,vc,start,dir,cam,1.4,age*.06-.9,.8f*charge,Math.PI*1.3); curl(p,vc,start.m_82546_(dir.m_82490_(.18)),dir,cam,1.1,age*.06-.7,.4f*charge,Math.PI); return; }
        // Each of the three arcs starts 0.16 further back along dir. Radii begin at 0.22, or 0.55
        // for shape 2, and grow by 0.08 per arc, while intensity drops through 0.8, 0.63 and 0.46
        // times charge.
        for(int i=0;i<3;i++) curl(p,vc,start.m_82546_(dir.m_82490_(i*.16)),dir,cam,(shape==2?.55:.22)+i*.08,age*.25+i*1.7,(.8f-i*.17f)*charge,Math.PI*1.55);
        if(shape==2) for(int i=0;i<2;i++) curl(p,vc,start,new Vec3(i==0?1:0,i==1?1:0,.4),cam,.5,age*.2+i,.6f*charge,1.8*Math.PI);
    }

    public static void effect(PoseStack p, VertexConsumer c, AerokenesisNetwork.Fx f, Vec3 cam, float pt) {
        // life fades over the last 9 ticks: with ticks 5 and pt 0.5 it is 4.5/9, which gives 0.5.
        float life = Math.max(0,Math.min(1,(f.ticks()-pt)/9f)); Vec3 a=f.from(),b=f.to();
        double prog = pt/f.ticks();
        switch(f.kind()){
            case 0,3 -> { Vec3 d=b.m_82546_(a); for(int i=0;i<3;i++) curl(p,c,a,d,cam,.18+prog*(.7+i*.1),pt*.05+i,life*(1-i*.25f),Math.PI*1.3); }
            // Three stacked rings grow with prog. Kind 6 grows by 3.6 rather than 2.1, so it
            // spreads faster.
            case 1,2,6 -> { for(int i=0;i<3;i++){ double r=.3+prog*(f.kind()==6?3.6:2.1)+i*.12; sheet(p,c,a.m_82520_(0,i*.15,0),new Vec3(0,1,0),cam,r,pt*.08+i,life*.15f,Math.PI*1.75); curl(p,c,a.m_82520_(0,i*.15,0),new Vec3(0,1,0),cam,r,pt*.08+i,life*.6f,Math.PI*1.6); } }
            // The wobble amplitude sin(nπ)*0.23 is zero at both ends and peaks at n=0.5, so the
            // three strands meet at from and to. The closing arc at to has radius 0.3 for kind 5
            // and 0.5 otherwise.
            case 4,5 -> { Vec3 d=b.m_82546_(a); if(d.m_82556_()<.001)return; Vec3 s=side(d.m_82541_()),t=d.m_82541_().m_82537_(s); for(int i=0;i<3;i++){ Vec3 prev=a; for(int j=1;j<=24;j++){ double n=j/24.0,ang=n*26-pt*.42+i*2.09,amp=Math.sin(n*Math.PI)*.23; Vec3 np=a.m_165921_(b,n).m_82549_(s.m_82490_(Math.sin(ang)*amp)).m_82549_(t.m_82490_(Math.cos(ang)*amp)); line(p,c,prev,np,cam,.012,life*.7f); prev=np; } } curl(p,c,b,d,cam,f.kind()==5?.3:.5,pt*.12,life*.45f,Math.PI*1.5); }
            // Each strand makes four turns (8π over 40 steps), and its radius widens from 0.45 to
            // 1.55.
            case 7 -> { for(int i=0;i<3;i++){ Vec3 prev=a; for(int j=1;j<=40;j++){ double n=j/40.0,ang=n*Math.PI*8-pt*.22+i*2.09,r=.45+n*1.1; Vec3 np=a.m_165921_(b,n).m_82520_(Math.cos(ang)*r,0,Math.sin(ang)*r); line(p,c,prev,np,cam,.025+n*.02,life*.65f); prev=np; } } }
            // The three arcs are placed at fractions 0, 0.5 and 1 between from and to.
            case 8 -> { for(int i=0;i<3;i++) curl(p,c,a.m_165921_(b,i/2.0),new Vec3(0,1,0),cam,.3,pt*.08+i,life*.35f,Math.PI*1.4); }
        }
    }
}
