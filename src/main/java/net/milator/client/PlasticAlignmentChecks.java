/*
 * Self-test over every combination of three body yaws, two rolls, sneaking, slim, left and two
 * modes, 96 cases in all. Each case builds a view matrix and a `PoseStack` chain, then asks
 * `PlasticClient.stretchTarget` for a wrist point. It checks that this point, and the wrist of the
 * mesh built by `PlasticClient.armMesh`, land within 1e-8 squared distance of where the view
 * transform puts the hit point relative to the tracked camera. Three invalid inputs must then
 * return null. Any failure throws `IllegalStateException`; success prints the count and calls
 * `Minecraft.m_91087_().m_91395_()`.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class PlasticAlignmentChecks {
    static void run() {
        int checked = 0;
        for (float body : new float[]{0F, 0.85F, (float) Math.PI}) {
            for (float roll : new float[]{0F, 1.4F}) {
                for (boolean sneak : new boolean[]{false, true}) {
                    for (boolean slim : new boolean[]{false, true}) {
                        for (boolean left : new boolean[]{false, true}) {
                            for (int mode : new int[]{1, 2}) {
                                // Positions in the millions keep the test far from the origin.
                                // `expected` subtracts them in double before casting to float, so
                                // the match also tests precision at large coordinates.
                                Vec3 cameraBase = new Vec3(12_000_000.25, 180, -9_500_000.5);
                                // Sneaking lowers the tracked camera by 0.125 and moves the hit
                                // point by −2 instead of +4.
                                Vec3 trackedCamera = cameraBase.m_82520_(0, sneak ? -0.125 : 0, 0);
                                Matrix4f bodyRotation = new Matrix4f()
                                    .rotateX(sneak ? -0.6F : 0.35F)
                                    .rotateY(body);
                                Vec3 localCamera = new Vec3(2, 1.3, -4);
                                Matrix4f view = new Matrix4f(bodyRotation)
                                    .translate((float) localCamera.f_82479_, (float) localCamera.f_82480_, (float) localCamera.f_82481_);

                                PoseStack stack = new PoseStack();
                                // The stack starts from `view` and then takes roll, a (−1,−1,1)
                                // flip, a 0.9375 scale and a −1.501 offset. `stretchTarget` gets
                                // both `view` and this resulting matrix.
                                stack.m_85850_().m_252922_().set(view);
                                stack.m_85850_().m_252943_().set(new Matrix3f(bodyRotation));
                                stack.m_252781_(Axis.f_252436_.m_252961_(roll));
                                stack.m_85841_(-1, -1, 1);
                                stack.m_85841_(0.9375F, 0.9375F, 0.9375F);
                                stack.m_85837_(0, -1.501, 0);

                                Vec3 actual = new Vec3(
                                    cameraBase.f_82479_ + (mode == 1 ? 9 : -7),
                                    cameraBase.f_82480_ + (sneak ? -2 : 4),
                                    cameraBase.f_82481_ + (mode == 1 ? -13 : 11)
                                );
                                // A null result means no usable target. Every case here is valid,
                                // so null fails the run.
                                Vec3 wrist = PlasticClient.stretchTarget(view, stack.m_85850_().m_252922_(), trackedCamera, actual);
                                if (wrist == null) {
                                    throw new IllegalStateException("Valid punch target missing");
                                }

                                // The mesh space adds 1.5 back, leaving a net local offset of
                                // −0.001, and then flips y. `meshWrist` maps the wrist through
                                // this final matrix.
                                stack.m_85837_(0, 1.5, 0);
                                stack.m_85850_().m_252922_().scale(1, -1, 1);
                                stack.m_85850_().m_252943_().scale(1, -1, 1);
                                // Applies `view`'s own transform, which is `bodyRotation` after
                                // translating by `localCamera`, to the target's offset from the
                                // tracked camera.
                                Vector3f expected = bodyRotation.transformPosition(new Vector3f(
                                    (float) (localCamera.f_82479_ + actual.f_82479_ - trackedCamera.f_82479_),
                                    (float) (localCamera.f_82480_ + actual.f_82480_ - trackedCamera.f_82480_),
                                    (float) (localCamera.f_82481_ + actual.f_82481_ - trackedCamera.f_82481_)
                                ));
                                Vector3f meshWrist = stack.m_85850_().m_252922_().transformPosition(
                                    new Vector3f((float) wrist.f_82479_, (float) wrist.f_82480_, (float) wrist.f_82481_)
                                );
                                // A squared limit of 1e-8 allows a distance of 1e-4.
                                if (meshWrist.distanceSquared(expected) > 1e-8) {
                                    throw new IllegalStateException("Third-person punch misses server hit after camera/body rotation: "
                                        + meshWrist + " / " + expected);
                                }

                                Vertices vertices = new Vertices();
                                Vec3 shoulder = new Vec3(left ? 0.3 : -0.3, 1.4, 0);
                                boolean wallop = mode == 1;
                                // Mode 1 passes 8 and mode 2 passes 24. The other arguments stay
                                // fixed in every case.
                                PlasticClient.armMesh(stack, vertices, shoulder, wrist,
                                    mode, wallop ? 8F : 24F, left, slim, 32F, 0xF000F0);
                                // first of the four vertices averaged into the rendered wrist point
                                int first = 516;
                                Vec3 centroid = Vec3.f_82478_;
                                for (int i = first; i < first + 4; i++) {
                                    centroid = centroid.m_82549_(vertices.points.get(i).m_82490_(.25));
                                }
                                // The recorded positions are compared with `expected` directly, so
                                // they must already be in the transformed space.
                                if (centroid.m_82557_(new Vec3(expected.x, expected.y, expected.z)) > 1e-8) {
                                    throw new IllegalStateException("Rendered wrist does not meet target at contact");
                                }
                                checked++;
                            }
                        }
                    }
                }
            }
        }
        // Must reject a null view, a pose matrix scaled to zero, and a NaN target.
        if (PlasticClient.stretchTarget(null, new Matrix4f(), Vec3.f_82478_, Vec3.f_82478_) != null
            || PlasticClient.stretchTarget(new Matrix4f(), new Matrix4f().scale(0F), Vec3.f_82478_, Vec3.f_82478_) != null
            || PlasticClient.stretchTarget(new Matrix4f(), new Matrix4f(), Vec3.f_82478_, new Vec3(Double.NaN, 0, 0)) != null) {
            throw new IllegalStateException("Invalid render context accepted");
        }
        System.out.println("SKIPZ_PLASTIC_ALIGNMENT_PASS: " + checked
            + " third-person camera/body rotations, standing/crouching, Steve/Alex, left/right jab/wallop meshes meet the server hit at contact; far-world precision and invalid contexts checked; no preview generated");
        Minecraft.m_91087_().m_91395_();
    }

    /**
     * Records positions only, in call order, so the mesh can be looked up by index. All other
     * vertex attributes are ignored.
     */
    static final class Vertices implements VertexConsumer {
        final ArrayList<Vec3> points = new ArrayList<>();

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            // Throwing here makes any NaN or infinite vertex fail the whole run.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalStateException("Nonfinite stretched arm");
            }
            points.add(new Vec3(x, y, z));
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { }
        @Override public void m_7404_(int a, int b, int c, int d) { }
        @Override public void m_141991_() { }
    }
}
