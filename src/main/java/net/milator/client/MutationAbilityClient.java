/*
 * Runs the client side of mutation abilities: a key press asks MutationNetwork to activate, effect
 * packets are checked by valid and queued, ticks advance a local clock and drop expired entries,
 * and the render hook draws each queued effect as world-space lines. The queue, the level it
 * belongs to and the clock are static state shared by effect, tick and render; each of them calls
 * prepare first, which clears all three whenever the client level changes. checks is a self-test
 * that builds sample models and geometry and throws if any result is missing or out of bounds.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.MutationGenome;
import net.milator.MutationNetwork;
import net.milator.MutationNetwork.Fx;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MutationAbilityClient {

    public static void checks() {
        // For each of the six forms, uuid counts up from 1 until the genome built from it has that
        // form, so each sample model uses the first such uuid.
        for (int form = 0; form < 6; form++) {
            long uuid = 1;
            while (MutationGenome.from(uuid).form() != form) { uuid++; }
            for (boolean slim : new boolean[] { false, true }) {
                MutationModel model = new MutationModel(uuid, slim);
                BufferBuilder bytes = new BufferBuilder(256 * 1024);
                bytes.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                model.root.m_104301_(new PoseStack(), bytes, 0xf000f0, OverlayTexture.f_118083_);
                BufferBuilder.RenderedBuffer mesh = bytes.m_231175_();
                // Each rendered model must emit at least 500 vertices, or the form is treated as
                // missing its anatomy.
                if (mesh.m_231198_().f_85734_() < 500) { throw new IllegalStateException("Missing mutant anatomy " + form); }
                mesh.m_231200_();
            }
        }
        BufferBuilder bytes = new BufferBuilder(256 * 1024);
        bytes.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Both origin and camera sit far from zero, so this draws at large world coordinates while
        // staying near the camera.
        Vec3 origin = new Vec3(250_000, 75, -300_000);
        for (Vec3 axis : List.of(new Vec3(0, 1, 0), new Vec3(0, 0, 1), new Vec3(1, 0, 0))) {
            ring(new PoseStack(), bytes, origin.m_82520_(1, 1, 1), axis, origin, 1, 1, 0xffffff, 0);
            shard(new PoseStack(), bytes, origin.m_82520_(1, 1, 1), axis, origin, 0.5, 1, 0xffffff);
        }
        BufferBuilder.RenderedBuffer finite = bytes.m_231175_();
        // Each axis adds one ring of 12 segments and one shard of 2 lines, 42 lines in all, so 168
        // vertices means four per line.
        if (finite.m_231198_().f_85734_() != 168) { throw new IllegalStateException("Missing mutation effect geometry"); }
        finite.m_231200_();
        for (int kind = 0; kind <= 8; kind++) {
            if (!valid(new Fx(1, kind, Vec3.f_82478_, new Vec3(1, 1, 1), 8, 0xffffff))) {
                throw new IllegalStateException("Invalid built-in effect");
            }
        }
        // Both must be rejected: a NaN endpoint fails the finite check, and an endpoint 33 away
        // gives a squared distance of 1089, above the 1024 limit.
        if (valid(new Fx(1, 3, Vec3.f_82478_, new Vec3(Double.NaN, 0, 0), 8, 0))
                || valid(new Fx(1, 3, Vec3.f_82478_, new Vec3(33, 0, 0), 8, 0))) {
            throw new IllegalStateException("Unbounded mutation effect");
        }
        // The default key code must be 86, the code that the pass message below reports as V.
        if (KEY.m_90861_().m_84873_() != 86) { throw new IllegalStateException("Missing mutation control"); }
        System.out.println("SKIPZ_MUTATION_CLIENT_PASS: six Steve/Alex anatomies, finite world-space geometry, bounded effects and configurable V control");
        Minecraft.m_91087_().m_91395_();
    }

    public static final KeyMapping KEY = new KeyMapping("key.sbs.mutation", InputConstants.Type.KEYSYM,
            86, "key.categories.sbs");

    record Effect(Fx packet, long born) { }
    /**
     * Oldest effects are at the head; effect caps the queue at 128 and render walks it in arrival
     * order.
     */
    static final ArrayDeque<Effect> effects = new ArrayDeque<>();
    static ClientLevel world; static long clock;
    /**
     * Keeps effects tied to one level: on a level change, or when the level becomes null, the
     * queue is emptied and the clock restarts at 0.
     */
    static void prepare() { ClientLevel current = Minecraft.m_91087_().f_91073_; if (current != world) { effects.clear(); world = current; clock = 0; } }

    /**
     * Accepts kinds 0 to 8 and durations 1 to 160 ticks, with both endpoints inside the coordinate
     * bounds and at most 32 apart (squared distance up to 1024).
     */
    public static boolean valid(Fx fx) { return fx.kind() >= 0 && fx.kind() <= 8 && fx.duration() > 0 && fx.duration() <= 160
            && finite(fx.from()) && finite(fx.to()) && fx.from().m_82557_(fx.to()) <= 1024; }
    /**
     * The horizontal limits are 30,000,032 and the vertical limit 20,000,032; NaN and infinities
     * fail before the bounds are compared.
     */
    static boolean finite(Vec3 value) { return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_)
            && Math.abs(value.f_82479_) <= 30_000_032 && Math.abs(value.f_82481_) <= 30_000_032 && Math.abs(value.f_82480_) <= 20_000_032; }
    /**
     * A kind 0 effect replaces any earlier kind 0 of the same owner, and the oldest entries are
     * dropped until there is room under 128; the effect's birth is the current clock.
     */
    public static void effect(Fx fx) { prepare(); if (world == null || !valid(fx)) { return; } if (fx.kind() == 0) { effects.removeIf(e -> e.packet.owner() == fx.owner() && e.packet.kind() == 0); } while (effects.size() >= 128) { effects.removeFirst(); } effects.addLast(new Effect(fx, clock)); }

    /**
     * All queued clicks are consumed in the same tick, but activation is sent only while a player
     * exists and the field checked for null is null.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent tick) { if (tick.phase != TickEvent.Phase.END) { return; } prepare(); while (KEY.m_90859_()) { if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91080_ == null) { MutationNetwork.activate(); } }
        // The clock stands still while the game is paused, so effects neither age nor expire then;
        // one with duration 8 born at clock 10 is removed once the clock reaches 19.
        if (world != null && !Minecraft.m_91087_().m_91104_()) { clock++; } effects.removeIf(e -> clock - e.born > e.packet.duration()); }

    static void line(PoseStack pose, VertexConsumer c, Vec3 a, Vec3 b, Vec3 camera, double w, float alpha, int color) {
        ScarletClient.line(pose, c, a, b, camera, w, alpha, color); }
    /**
     * Crosses the direction with straight up; when they are nearly parallel the squared length
     * falls under .001, so (0,1,0) falls back to (1,0,0).
     */
    static Vec3 side(Vec3 linear) { Vec3 value = linear.m_82537_(new Vec3(0,1,0)); return value.m_82556_() < .001 ? new Vec3(1,0,0) : value.m_82541_(); }
    static void ring(PoseStack pose, VertexConsumer c, Vec3 center, Vec3 normal, Vec3 camera, double radius, float alpha, int color, float phase) {
        Vec3 a = side(normal), b = normal.m_82537_(a).m_82541_(); Vec3 previous = null;
        // Thirteen points at 30 degree steps make 12 segments, and the last point lands at 2π plus
        // phase, closing the loop on the first.
        for (int i = 0; i <= 12; i++) { double t = i * Math.PI / 6 + phase; Vec3 point = center.m_82549_(a.m_82490_(Math.cos(t) * radius)).m_82549_(b.m_82490_(Math.sin(t) * radius));
            if (previous != null) { line(pose,c,previous,point,camera,.025,alpha,color); } previous = point; }
    }
    static void shard(PoseStack pose, VertexConsumer c, Vec3 center, Vec3 normal, Vec3 camera, double radius, float alpha, int color) {
        // Draws a thick line from 0.35 of the radius behind center to a full radius ahead, then a
        // thinner pale line from 0.25 behind to 0.8 ahead.
        Vec3 n = normal.m_82541_().m_82490_(radius); line(pose,c,center.m_82546_(n.m_82490_(.35)),center.m_82549_(n),camera,.055,alpha,color);
        line(pose,c,center.m_82546_(n.m_82490_(.25)),center.m_82549_(n.m_82490_(.8)),camera,.018,alpha*.9f,0xe6e3c6);
    }

    /**
     * Draws after particles, in one line batch for all effects.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent stage) { if (stage.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) { return; } prepare();
        if (world == null || effects.isEmpty()) { return; }
        Minecraft mc = Minecraft.m_91087_(); Vec3 camera = stage.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_(); VertexConsumer c = buffers.m_6299_(YakaTrailRenderType.LINE);
        PoseStack pose = stage.getPoseStack(); float partial = stage.getPartialTick();
        // Age counts partial ticks and p is capped at 1; fade stays 1 until p reaches 2/3, then
        // falls to 0, so with duration 8 and age 6, p is .75 and fade is .75.
        for (Effect effect : effects) { Fx fx = effect.packet; float age = clock - effect.born + partial; float p = Math.min(1, age / fx.duration()); float fade = Math.min(1, (1-p)*3); Entity owner = world.m_6815_(fx.owner()); Vec3 from = fx.from(), to = fx.to(); int color = fx.color();
            // Effects whose start lies more than 80 blocks from the camera are skipped.
            if (from.m_82557_(camera) > 80*80) { continue; }
            // Drawn around the owner's interpolated position raised by 1, and skipped unless the
            // owner exists, m_6084_ is true and m_20145_ is false.
            if (fx.kind() == 0) { if (owner == null || !owner.m_6084_() || owner.m_20145_()) { continue; } Vec3 mid = owner.m_20318_(partial).m_82520_(0,1,0);
                // Three ridges of eight blades sit at heights -0.52, 0 and 0.52 on a radius of
                // .64, with the middle ridge turned by 22.5 degrees.
                for (int ridge=0; ridge<3; ridge++) for(int i=0;i<8;i++) { double t=i*Math.PI/4+(ridge%2)*Math.PI/8; Vec3 base=mid.m_82520_(Math.cos(t)*.64,(ridge-1)*.52,Math.sin(t)*.64); Vec3 tangent=new Vec3(Math.cos(t),.05,Math.sin(t)); Vec3 blade=new Vec3(-tangent.f_82481_,0,tangent.f_82479_).m_82490_(.20); Vec3 up=base.m_82520_(0,.22,0), low=base.m_82520_(0,-.22,0);
                    for(Vec3 ridgetip:List.of(base.m_82549_(blade),base.m_82546_(blade))) { line(pose,c,up,ridgetip,camera,.055,fade*.85f,color); line(pose,c,ridgetip,low,camera,.055,fade*.85f,color); }
                    line(pose,c,base,base.m_82549_(tangent.m_82490_(.10)),camera,.08,fade*.5f,0xd1e4c0);
                } continue; }
            // Kind 1 follows its owner and shrinks from a radius of .5 to 0; kind 6 stays at from
            // and grows from .6 to 7.6.
            if (fx.kind() == 1 || fx.kind() == 6) { if (fx.kind() == 1 && owner != null) { from = owner.m_20318_(partial).m_82520_(0,1,0); } double r = fx.kind() == 1 ? .5*(1-p) : .6+7*p;
                // Steps of 2.399963 radians with evenly spaced heights spread 28 points over a
                // sphere, flattened vertically by .55.
                for (int i=0;i<28;i++) { double long_=i*2.399963, lat=1-2*(i+.5)/28; Vec3 d=new Vec3(Math.cos(long_)*Math.sqrt(1-lat*lat),lat*.55,Math.sin(long_)*Math.sqrt(1-lat*lat));
                    shard(pose,c,from.m_82549_(d.m_82490_(r)),d,camera,fx.kind()==1?.22:.45,fade,color); } continue; }
            if (fx.kind() == 2) { Vec3 n=to.m_82546_(from).m_82541_();
                // Six rings spaced a sixth apart travel 14 blocks along the direction and wrap
                // back with the modulo, growing from .15 to 3.95 in radius while their alpha falls
                // to 30 percent.
                for(int ring=0;ring<6;ring++) { double t=(p+ring/6.0)%1; ring(pose,c,from.m_82549_(n.m_82490_(t*14)),n,camera,.15+t*3.8,fade*(float)(1-t*.7),color,-age*.07f); }
                line(pose,c,from,from.m_82549_(n.m_82490_(1.5)),camera,.08,fade,0xddd4db); continue; }
            // The start is shifted by the owner's interpolated position minus its current one, so
            // the line moves smoothly with the owner between ticks.
            if (fx.kind() == 3) { if (owner == null || !owner.m_6084_()) { continue; } Vec3 start=fx.from().m_82549_(owner.m_20318_(partial).m_82546_(owner.m_20182_())); Vec3 delta=to.m_82546_(start); Vec3 s=side(delta.m_82541_()); Vec3 profit=start;
                // The sideways wobble is scaled by sin(uπ), which is zero at u = 0 and u = 1, so
                // both ends stay fixed.
                for(int i=1;i<=16;i++){double u=i/16.0; Vec3 node=start.m_82549_(delta.m_82490_(u)).m_82549_(s.m_82490_(Math.sin(u*Math.PI)*Math.sin(u*20-age*.4)*.05)); line(pose,c,profit,node,camera,.055,fade,color); line(pose,c,profit.m_82520_(0,.03,0),node.m_82520_(0,.03,0),camera,.012,fade*.8f,0xe4b3ac); profit=node; }
                ring(pose,c,to,delta.m_82541_(),camera,.15,fade,color,age*.1f); continue; }
            // Skipped when the endpoints are closer than about .03, where the direction could not
            // be normalised.
            if (fx.kind() == 4 || fx.kind() == 7) { Vec3 delta=to.m_82546_(from); if(delta.m_82556_()<.001)continue; Vec3 n=delta.m_82541_(), s=side(n), u=n.m_82537_(s);
                // Three helical strands, 120 degrees apart, circle the line at a radius of .2 and
                // turn as the age grows.
                for(int strand=0;strand<3;strand++){Vec3 profit=from; for(int i=1;i<=18;i++){double t=i/18.0, angle=t*12-age*.5+strand*Math.PI*2/3; Vec3 node=from.m_82549_(delta.m_82490_(t)).m_82549_(s.m_82490_(Math.cos(angle)*.2)).m_82549_(u.m_82490_(Math.sin(angle)*.2)); line(pose,c,profit,node,camera,.035,fade,0x72d4dc); profit=node;}}
                for(int i=0;i<4;i++){double t=(p+i*.25)%1; ring(pose,c,from.m_82549_(delta.m_82490_(t)),n,camera,.22+t*.35,fade*.6f,0xb0f0ee,age*.04f);} continue; }
            // Thirty-two shards spread outward from .35 to 1.55 and sink by up to .8 as p grows,
            // shrinking to nothing at p = 1; kind 5 also follows its owner when there is one.
            if (fx.kind() == 5) { if (owner != null){from=owner.m_20318_(partial).m_82520_(0,.9,0);} for(int i=0;i<32;i++){double angle=i*2.4; Vec3 base=new Vec3(Math.cos(angle),((i%7)-3)*.17,Math.sin(angle)).m_82490_(.35+p*1.2); shard(pose,c,from.m_82549_(base).m_82520_(0,-p*p*.8,0),new Vec3(Math.sin(angle),.3,Math.cos(angle)),camera,.13*(1-p),fade,color);}
                for(int r=0;r<3;r++) ring(pose,c,from.m_82520_(0,(r-1)*.4,0),new Vec3(0,1,0),camera,.45+p*.3,fade*.4f,color,age*.02f); continue; }
            // Eight shards at 45 degree steps move out to a radius of 1 and rise by .2 over the
            // effect's life.
            if (fx.kind() == 8) { for(int i=0;i<8;i++){double angle=i*Math.PI/4; shard(pose,c,from.m_82520_(Math.cos(angle)*p,.2*p,Math.sin(angle)*p),new Vec3(Math.cos(angle),.1,Math.sin(angle)),camera,.16,fade,0xe2edc8);} }
        }
        // Ends the line batch here so everything queued above is drawn during this stage.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }
}
