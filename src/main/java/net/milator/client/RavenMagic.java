/*
 * Draws spell effects as feather-and-curve line art into a caller-supplied vertex consumer. draw
 * maps a kind string to one figure routine. Each figure routine builds points from a centre, an
 * elapsed age and an alpha, then hands them to wings, curve, feather and stroke, which end in
 * RavenClient.line or direct vertex emission. Every point is passed alongside cam, and feather
 * subtracts cam before emitting, so all routines share one camera-relative space. frame supplies
 * the right/up/forward bases that orient the figures.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** Procedural magic figuralized into feather calligraphy. */
final class RavenMagic {
	/**
	 * One full turn in radians, used to space items evenly around rings.
	 */
	private static final double TAU = Math.PI * 2.0;

	/**
	 * A three-axis basis; at offsets an origin by x along right, y along up and z along forward.
	 */
	record Frame(Vec3 right, Vec3 up, Vec3 forward) {
		Vec3 at(Vec3 origin, double x, double y, double z) { return origin.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y)).m_82549_(forward.m_82490_(z)); }
	}

	/**
	 * A near-zero input (below the 1e-8 threshold) falls back to a fixed forward. The helper axis
	 * is swapped when forward's second component exceeds 0.96 in magnitude, so the helper is never
	 * nearly parallel to forward and the right axis derived from it stays usable.
	 */
	static Frame frame(Vec3 v) {
		Vec3 f = v.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : v.m_82541_();
		Vec3 helper = Math.abs(f.f_82480_) > 0.96 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		Vec3 r = helper.m_82537_(f).m_82541_();
		return new Frame(r, f.m_82537_(r).m_82541_(), f);
	}

	static void stroke(VertexConsumer b, PoseStack p, Vec3 a, Vec3 c, Vec3 cam, float alpha, double width, boolean blessed) { RavenClient.line(b, p, a, c, cam, alpha, width, blessed); }

	/**
	 * Samples a three-point curve in 12 segments, weighting the points u*u, 2*u*t and t*t. Width
	 * tapers with sin(pi*t): the mid segment (t=0.5) gets the full width, the last (t=1) gets 0.22
	 * of it, and the first (t=1/12) gets about 0.42.
	 */
	static void curve(VertexConsumer b, PoseStack p, Vec3 a, Vec3 control, Vec3 c, Vec3 cam, float alpha, double width, boolean blessed) {
		Vec3 previous = a;
		for (int i = 1; i <= 12; i++) {
			double t = i / 12.0, u = 1 - t;
			Vec3 point = a.m_82490_(u * u).m_82549_(control.m_82490_(2 * u * t)).m_82549_(c.m_82490_(t * t));
			stroke(b, p, previous, point, cam, alpha, width * (0.22 + 0.78 * Math.sin(Math.PI * t)), blessed);
			previous = point;
		}
	}

	/**
	 * Emits a four-vertex vane, then three strokes for shaft, edge and a barb. The tip sits 0.62
	 * of length ahead of base and the root 0.52 behind. Left reaches 0.2 to one side and right
	 * only 0.13, giving an asymmetric outline.
	 */
	static void feather(VertexConsumer b, PoseStack p, Vec3 base, Vec3 dir, Vec3 cam, double length, float alpha, boolean blessed) {
		if (alpha <= 0f || length <= 0.0) return;
		Vec3 axis = dir.m_82556_() < 1.0e-8 ? new Vec3(0, 1, 0) : dir.m_82541_();
		// The side axis comes from the feather axis and the base-to-camera direction; when these
		// are degenerate, frame's right axis is used instead.
		Vec3 side = axis.m_82537_(cam.m_82546_(base)); if (side.m_82556_() < 1.0e-8) side = frame(axis).right();
		side = side.m_82541_();
		Vec3 tip = base.m_82549_(axis.m_82490_(length * .62)), root = base.m_82546_(axis.m_82490_(length * .52));
		Vec3 left = base.m_82549_(side.m_82490_(length * .2)), right = base.m_82546_(side.m_82490_(length * .13));
		// Positions are written minus cam, and colour depends only on blessed, at 0.68 of alpha.
		for (Vec3 v : new Vec3[]{root, left, tip, right}) b.m_252986_(p.m_85850_().m_252922_(), (float)(v.f_82479_-cam.f_82479_), (float)(v.f_82480_-cam.f_82480_), (float)(v.f_82481_-cam.f_82481_)).m_85950_(blessed ? .64f : .055f, blessed ? .59f : .025f, blessed ? .87f : .12f, alpha * .68f).m_5752_();
		stroke(b,p,root,tip,cam,alpha,.009,blessed);
		stroke(b,p,left,tip,cam,alpha*.6f,.008,blessed);
		stroke(b,p,base,base.m_82549_(axis.m_82490_(length*.23)).m_82549_(side.m_82490_(length*.1)),cam,alpha*.5f,.006,blessed);
	}

	/**
	 * Drawn twice, mirrored by side -1 and 1: an arm curve from shoulder through wrist to tip,
	 * then five hanging feathers. Their stems sit at t = 0, 0.2 … 0.8 between wrist and tip. Pitch
	 * raises wrist and tip. Feather curves fade 7% per index, so index 4 draws at 0.72 alpha.
	 */
	static void wings(VertexConsumer b, PoseStack p, Vec3 root, Frame f, Vec3 cam, double size, double pitch, float age, float alpha, boolean blessed) {
		for (int side : new int[]{-1, 1}) {
			Vec3 shoulder = f.at(root, side * size * .08, 0, 0), wrist = f.at(root, side * size * .48, size * (.3 + pitch * .22), 0),
					tip = f.at(root, side * size, size * (.15 + pitch * .6), size * .08);
			curve(b,p,shoulder,wrist,tip,cam,alpha,.026,blessed);
			for (int i = 0; i < 5; i++) {
				double t = i / 5.0, sway = Math.sin(age * .16 + i * .7) * .025;
				Vec3 stem = wrist.m_165921_(tip, t),
						vane = f.at(root, side * (.42 + t * .65) * size, size * (-.6 + t * .32 + pitch * .45 + sway), -size * .12);
				curve(b,p,stem,stem.m_165921_(vane,.4).m_82549_(f.right().m_82490_(side*size*.12)),vane,cam,alpha*(1-i*.07f),.018,blessed);
				feather(b,p,vane,vane.m_82546_(stem),cam,size*.29,alpha*.75f,blessed);
			}
		}
	}

	/**
	 * Nonpositive alpha and unknown kinds draw nothing. For grasp, the height difference is
	 * clamped to 0.8–4, so a difference of 10 gives 4 and 0.3 gives 0.8.
	 */
	static void draw(String kind, Vec3 from, Vec3 to, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a) {
		if (a <= 0) return;
		switch (kind) {
			case "grasp" -> grasp(from, Math.max(.8, Math.min(4, to.f_82480_ - from.f_82480_)), cam, p, lines, age, a);
			case "ward" -> ward(from, cam, p, lines, age, a);
			case "empathy" -> empathy(from, to, cam, p, lines, age, a);
			case "meditate" -> meditate(from, cam, p, lines, age, a);
			case "blink", "realm" -> portal(kind, from, to, cam, p, lines, age, a);
			case "white", "nova" -> burst(from, cam, p, lines, age, a, kind.equals("white"));
			case "calm" -> calm(from, cam, p, lines, age, a);
			case "soul_hit", "ward_hit" -> impact(from, cam, p, lines, age, a, kind.equals("ward_hit"));
			default -> {}
		}
	}

	/**
	 * Five tendrils; lift reaches full height at age 9. Spread grows with h, so h=4 gives 1.04.
	 * Tips alternate between 0.62 and 0.80 of the lifted height by index parity.
	 */
	static void grasp(Vec3 c, double h, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a) {
		double lift = Math.min(1, age / 9.0), spread = .52 + h * .13;
		for (int i = 0; i < 5; i++) {
			double angle = TAU * i / 5 + Math.sin(age * .035) * .09;
			Vec3 rooted = c.m_82520_(Math.cos(angle)*spread*1.25,.04,Math.sin(angle)*spread*1.25),
					controlled = c.m_82520_(Math.cos(angle)*spread*1.3,h*lift*.9,Math.sin(angle)*spread*1.3),
					tip = c.m_82520_(Math.cos(angle+.2)*spread*.55,h*lift*(.62+i%2*.18),Math.sin(angle+.2)*spread*.55);
			curve(lines,p,rooted,controlled,tip,cam,a,.04,false);
			stroke(lines,p,tip,tip.m_82520_(-Math.cos(angle)*.13,-.22,-Math.sin(angle)*.13),cam,a,.025,false);
			// The feather slides along the root-to-control chord and wraps back to the start once
			// the fraction passes 1.
			feather(lines,p,rooted.m_165921_(controlled,(age*.015+i*.2)%1),controlled.m_82546_(rooted),cam,.25,a*.6f,false);
		}
	}

	/**
	 * Six panels rotate slowly around c. Each frame faces outward with a slight upward lean of
	 * 0.06 and carries one arc plus three feathered ribs.
	 */
	static void ward(Vec3 c, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a) {
		for (int i = 0; i < 6; i++) {
			double angle = i * TAU / 6 + age * .014; Frame f = frame(new Vec3(Math.cos(angle),.06,Math.sin(angle)));
			Vec3 low = f.at(c,0,-.85,1.05), high = f.at(c,0,.85,.85);
			curve(lines,p,low,f.at(c,.5,.12,1.38),high,cam,a*.8f,.024,false);
			for (int r = 0; r < 3; r++) {
				Vec3 base = f.at(c,-.15,.62-r*.42,1.02), tip = f.at(c,.37,-.08-r*.39,1.2);
				curve(lines,p,base,f.at(c,.5,.42-r*.42,1.28),tip,cam,a*.48f,.018,false);
				feather(lines,p,tip,tip.m_82546_(base),cam,.32,a*.65f,false);
			}
		}
	}

	/**
	 * Two strands offset by half a turn in phase and mirrored sideways by rotation. The sin(pi*t)
	 * profile pins both ends of each strand to a and b.
	 */
	static void empathy(Vec3 a, Vec3 b, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float al) {
		if (a.m_82557_(b) < .4) { // An unobtrusive breathing glyph replaces a nearly collapsed helix.
			meditate(b.m_82520_(0,-.85,0),cam,p,lines,age,al); return;
		}
		Frame f = frame(b.m_82546_(a));
		for (int strand = 0; strand < 2; strand++) {
			Vec3 previous = a; double rotation = strand == 0 ? -1 : 1;
			for (int i = 1; i <= 24; i++) {
				double t = i / 24.0, phase = t * TAU * 1.4 - age * .12 + strand * Math.PI,
						profile = Math.sin(Math.PI * t), width = .32 + Math.sin(phase) * .1;
				Vec3 point = a.m_165921_(b,t).m_82549_(f.up().m_82490_(profile * width)).m_82549_(f.right().m_82490_(rotation * profile * .22));
				stroke(lines,p,previous,point,cam,al,.018,true); previous = point;
			}
			for (int i = 0; i < 4; i++) {
				// Four feathers per strand, spaced 0.25 apart and drifting with age; the second
				// strand is shifted by 0.12.
				double t = (i*.25+age*.018+strand*.12)%1;
				feather(lines,p,a.m_165921_(b,t).m_82549_(f.up().m_82490_(Math.sin(t*Math.PI)*.35)).m_82549_(f.right().m_82490_(rotation*Math.sin(t*Math.PI)*.2)),f.forward(),cam,.16,al*.7f,true);
			}
		}
	}

	static void meditate(Vec3 c, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a) {
		// breath swings between 0.90 and 1.02.
		double breath = .96 + Math.sin(age*.07)*.06;
		for (int i = 0; i < 3; i++) {
			double angle = TAU*i/3 + age*.027; Vec3 tip = c.m_82520_(Math.cos(angle)*.8*breath,.7+Math.sin(angle*2)*.32,Math.sin(angle)*.8*breath);
			feather(lines,p,tip,new Vec3(-Math.sin(angle)*.3,1,Math.cos(angle)*.3),cam,.42,a,false);
			curve(lines,p,c.m_82520_(Math.cos(angle-.5)*.8,.12,Math.sin(angle-.5)*.8),c.m_82520_(Math.cos(angle)*1.1,.25,Math.sin(angle)*1.1),tip,cam,a*.38f,.012,false);
		}
		// Three small chevrons at radius 0.87 counter-rotate against the orbiting feathers.
		for (int i = 0; i < 3; i++) {
			double angle = TAU*i/3 - age*.012; Frame f = frame(new Vec3(Math.sin(angle),0,Math.cos(angle)));
			Vec3 b0 = f.at(c,0,.045,.87); stroke(lines,p,f.at(b0,-.12,0,0),f.at(b0,0,0,.18),cam,a*.6f,.012,false); stroke(lines,p,f.at(b0,0,0,.18),f.at(b0,.12,0,0),cam,a*.6f,.012,false);
		}
	}

	/**
	 * realm draws one wing set at a, facing the camera horizontally. blink draws wings at both
	 * ends with opposite pitch. open rises to 1 at half duration and returns to 0: for blink, the
	 * peak is at age 14 and the value is zero from age 28 on.
	 */
	static void portal(String k, Vec3 a, Vec3 b, Vec3 cam, PoseStack p, VertexConsumer l, float age, float al) {
		boolean realm = k.equals("realm");
		Frame f = frame(realm ? cam.m_82546_(a).m_82542_(1,0,1) : b.m_82546_(a));
		double open = Math.sin(Math.min(1,age/(realm?40.0:28.0))*Math.PI);
		for (int i = 0; i < (realm?1:2); i++) {
			Vec3 c = (i==0?a:b).m_82520_(0,1,0); wings(l,p,c,f,cam,.6+open*.85,(i==0?-1:1)*Math.min(1,age/10.0),age,al*(float)(.4+open*.6),false);
			for (int j = 0; j < 5; j++) { double ang = TAU*j/5+age*.09; feather(l,p,f.at(c,Math.cos(ang)*(.5+open*.5),Math.sin(ang)*(1+open*.2),0),f.at(Vec3.f_82478_,-Math.sin(ang),Math.cos(ang),0),cam,.28,al*.7f,false); }
		}
		// Only blink, before age 12: seven trail feathers at t=(i+age*.6)/14, skipped past the far
		// end and fading linearly to zero at age 12.
		if (!realm && age < 12) for (int i = 0; i < 7; i++) { double t = (i + age*.6)/14; if (t>1) continue; feather(l,p,a.m_165921_(b,t).m_82520_(0,.7+Math.sin(i*1.7)*.25,0),b.m_82546_(a),cam,.26,al*(1-age/12f),false); }
	}

	static void burst(Vec3 c, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a, boolean white) {
		// Cubic ease-out reaching 1 at age 22, e.g. age 11 gives 1-0.5^3 = 0.875.
		double t = 1 - Math.pow(1 - Math.min(1,age/22.0),3); Frame f = frame(cam.m_82546_(c).m_82542_(1,0,1));
		if (age < 25) wings(lines,p,c,f,cam,.7+t*3.3,Math.sin(Math.min(1,age/20.0)*Math.PI),age,a*(1-age/25f),white);
		for (int i = 0; i < 18; i++) {
			// Ring radius grows from 0.35 to 3.35 for white and to 7.85 for nova. Feather length
			// shrinks from 0.75 to 0.25.
			double ang = TAU*i/18, r = .35 + t*(white?3:7.5), drift = Math.sin(ang*3+age*.08)*.22; Vec3 dir = new Vec3(Math.cos(ang),.18+Math.sin(i*2.1)*.2,Math.sin(ang));
			Vec3 pos = c.m_82549_(dir.m_82490_(r)).m_82520_(0,drift,0); feather(lines,p,pos,dir,cam,.25+.5*(1-t),a*.85f,white);
			curve(lines,p,pos.m_82546_(dir.m_82490_(.55)),pos.m_82520_(0,.13,0),pos.m_82549_(dir.m_82490_(.2)),cam,a*.35f,.016,white);
		}
	}

	static void calm(Vec3 c, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a) {
		// The ring expands 0.28 per age unit and stops at 9, reached near age 32.
		double fall = Math.min(9,age*.28);
		for (int i = 0; i < 12; i++) {
			double ang = TAU*i/12, sway=Math.sin(age*.11+i)*.11; Vec3 dir=new Vec3(Math.cos(ang),0,Math.sin(ang)); Vec3 pos=c.m_82549_(dir.m_82490_(fall)).m_82520_(0,.18+sway,0); feather(lines,p,pos,new Vec3(Math.cos(ang)*.25,-1,Math.sin(ang)*.25),cam,.32,a*.65f,true);
			curve(lines,p,pos.m_82546_(dir.m_82490_(.4)),pos.m_82520_(0,.16,0),pos.m_82549_(dir.m_82490_(.3)),cam,a*.4f,.012,true);
		}
	}

	static void impact(Vec3 c, Vec3 cam, PoseStack p, VertexConsumer lines, float age, float a, boolean shield) {
		// Quadratic ease-out over 18 age units. The shield variant spreads to 0.9 instead of 1.6,
		// and each even index (5 of the 10) adds a stroke.
		double t = 1-Math.pow(1-Math.min(1,age/18.0),2);
		for (int i=0;i<10;i++) {
			double ang=TAU*i/10; Vec3 dir=new Vec3(Math.cos(ang),Math.sin(i*2.2)*.7,Math.sin(ang)).m_82541_(); Vec3 pos=c.m_82549_(dir.m_82490_(.15+t*(shield?.9:1.6)));
			feather(lines,p,pos,dir.m_82520_(0,-age*.013,0),cam,.35-t*.13,a,false); if(i%2==0) stroke(lines,p,pos.m_82546_(dir.m_82490_(.24)),pos,cam,a*.5f,.015,false);
		}
	}

	static void soulWake(PoseStack p, VertexConsumer l, float age) {
		// Two feathered wakes drawn relative to a fixed viewpoint.
		double length = Math.min(2.8,age*.8); Vec3 cam=new Vec3(0,1,6);
		for (int side : new int[]{-1,1}) {
			Vec3 shoulder=new Vec3(side*.55,0,-.22), tail=new Vec3(side*.18,Math.sin(age*.13)*.07,-length);
			curve(l,p,shoulder,new Vec3(side*.68,.07,-length*.55),tail,cam,.45f,.021,false);
			for (int i=0;i<4;i++) { double t=(i*.25+age*.055)%1; feather(l,p,new Vec3(side*(.45-t*.28),Math.sin(age*.14+i)*.06,-.3-t*length),new Vec3(side*.1,-.05,-1),cam,.32*(1-t*.6),(float)(.65*(1-t)),false); }
		}
	}
}
