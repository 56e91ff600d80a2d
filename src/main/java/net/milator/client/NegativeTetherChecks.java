/*
 * Runs the tether anchoring and drawing helpers of NegativeClient and NegativeElectric on fixed
 * inputs and throws IllegalStateException at the first mismatch, so one failure ends the run. It
 * first sweeps event transforms through chestOffset and spiritAnchor, seeding and clearing the
 * shared CHEST_OFFSETS map around each call. It then checks the fallbacks for an out-of-range
 * offset, an old timestamp, the first-person flag, a singular matrix and a missing body entity.
 * Last it feeds tethers into a counting consumer, prints a pass line with the number of transform
 * cases and calls m_91395_ on the Minecraft instance.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class NegativeTetherChecks {

    static void run() {
        int tested = 0;
        // Three yaws, three pitches, two scales and two calibration flags give 36 cases, each
        // counted in tested; the scale of 65 checks that a large entity scale cancels as well as a
        // unit one.
        for (float bodyYaw : new float[] {0f, 0.8f, 2.4f}) for (float flightPitch : new float[] {-0.7f, 0f, 0.8f}) for (float entityScale : new float[] {1f, 65f}) for (boolean rarelyCalibratedPlayer : new boolean[] {false, true}) {
            Matrix4f vanillaEvent = new Matrix4f()
                    .rotateX(flightPitch)
                    .rotateY(bodyYaw)
                    .translate(31f, 7f, -46f)
                    .scale(entityScale);
            // The model chest transform is composed on top of the event matrix;
            // the recovered chest offset must not depend on that event matrix.
            Matrix4f modelChest = new Matrix4f()
                    .rotateY(0.63f).rotateX(rarelyCalibratedPlayer ? -1.45f : 0f)
                    .scale(-0.9375f, -0.9375f, 0.9375f).translate(0f, -1.501f, 0f);
            // The reference is the point (0, 0.3, 0) taken through the model chest matrix alone,
            // with no event matrix applied.
            Vector3f expectedChest = modelChest.transformPosition(new Vector3f(0f, 0.3f, 0f));
            // chestOffset gets the bare event matrix and the event-times-model product; a null
            // result, or one more than 1.0e-8 from the reference under m_82557_, fails the case.
            Vec3 cached = NegativeClient.chestOffset(vanillaEvent, new Matrix4f(vanillaEvent).mul(modelChest));
            if (cached == null || cached.m_82557_(new Vec3(expectedChest.x, expectedChest.y, expectedChest.z)) > 1.0e-8) {
                throw new IllegalStateException("Tether chest depends on camera/GUI transform: " + cached + " / " + expectedChest);
            }
            // Coordinates in the millions check that only the cached offset is added to the player
            // position.
            Vec3 playerInstance = new Vec3(12_000_000.25, 180.0, -9_500_000.5);
            UUID instance = new UUID(0L, 1L);
            // Stamping the anchor with the current clock makes it fresh, so spiritAnchor takes the
            // cached path; removing it afterwards keeps each case from seeing the previous entry.
            NegativeClient.CHEST_OFFSETS.put(instance, new NegativeClient.ChestAnchor(cached, NegativeClient.clock));
            Vec3 world = NegativeClient.spiritAnchor(instance, playerInstance, 1.62, false);
            if (world.m_82557_(playerInstance.m_82549_(cached)) > 1.0e-8) throw new IllegalStateException("World anchor adds the camera or world origin twice");
            NegativeClient.CHEST_OFFSETS.remove(instance);
            tested++;
        }

        // An offset of 40,000 blocks must be rejected and give the same fallback of player plus
        // (0, 0.9, 0) that the stale entry below gets.
        UUID farInstance = new UUID(0L, 2L);
        Vec3 farPlayer = new Vec3(100.0, 70.0, 100.0);
        NegativeClient.CHEST_OFFSETS.put(farInstance, new NegativeClient.ChestAnchor(
                new Vec3(40_000.0, 0.0, 0.0), NegativeClient.clock));
        if (NegativeClient.spiritAnchor(farInstance, farPlayer, 1.62, false)
                .m_82557_(farPlayer.m_82520_(0.0, 0.9, 0.0)) > 1.0e-8) {
            throw new IllegalStateException("Invalid cached chest did not fall back");
        }
        // A plausible offset stamped four clock steps back must count as stale.
        NegativeClient.CHEST_OFFSETS.put(farInstance, new NegativeClient.ChestAnchor(
                new Vec3(0.0, 1.2, 0.0), NegativeClient.clock - 4));
        if (NegativeClient.spiritAnchor(farInstance, farPlayer, 1.62, false)
                .m_82557_(farPlayer.m_82520_(0.0, 0.9, 0.0)) > 1.0e-8) {
            throw new IllegalStateException("Stale chest did not expire");
        }
        // With the last argument true the result must be player plus (0, 1.27, 0) even though a
        // cache entry exists.
        if (NegativeClient.spiritAnchor(farInstance, farPlayer, 1.62, true)
                .m_82557_(farPlayer.m_82520_(0.0, 1.27, 0.0)) > 1.0e-8) {
            throw new IllegalStateException("First-person anchor uses third-person cache");
        }
        NegativeClient.CHEST_OFFSETS.remove(farInstance);
        // A zero-scaled event matrix has no inverse, so chestOffset must return null.
        if (NegativeClient.chestOffset(new Matrix4f().scale(0f), new Matrix4f()) != null) {
            throw new IllegalStateException("Singular render matrix accepted");
        }
        // Without a body entity the anchor may only come from the tracked body
        // coordinates, never from the world origin.
        CompoundTag farNbt = new CompoundTag();
        // With a null entity and a tag lacking x, y and z, bodyAnchor must return null.
        Vec3 noBody = NegativeClient.bodyAnchor(null, farInstance, farNbt, 0f);
        if (noBody != null) throw new IllegalStateException("Missing body jumps to world origin");
        // Once the tag holds (100, 70, 100), equal to farPlayer, the anchor must be those
        // coordinates raised by 0.3.
        farNbt.m_128347_("x", 100.0);
        farNbt.m_128347_("y", 70.0);
        farNbt.m_128347_("z", 100.0);
        Vec3 fallback = NegativeClient.bodyAnchor(null, farInstance, farNbt, 0f);
        if (fallback.m_82557_(farPlayer.m_82520_(0.0, 0.3, 0.0)) > 1.0e-8) {
            throw new IllegalStateException("Tracked-body fallback moved");
        }

        // A valid tether emits enough finite vertices near its endpoints; far or
        // non-finite targets emit none.
        CptCountingConsumer consumer = new CptCountingConsumer();
        // The target is sqrt(30² + 10² + 40²) ≈ 51 blocks away, so the 53 bound leaves about two
        // blocks of spread, and at least 100 vertices must be emitted.
        NegativeElectric.tether(new PoseStack(), consumer, Vec3.f_82478_, new Vec3(30.0, 10.0, 40.0), 71L, 24f, 0.5f);
        if (consumer.vertices < 100 || consumer.maxDistance > 53.0) {
            throw new IllegalStateException("Valid tether missing or unbounded");
        }
        // Later calls share this consumer, so this count is the baseline they must leave
        // unchanged.
        int afterValid = consumer.vertices;
        // A 10,000-block target and a NaN target must add no vertices.
        NegativeElectric.tether(new PoseStack(), consumer, Vec3.f_82478_, new Vec3(10_000.0, 0.0, 0.0), 71L, 24f, 0f);
        NegativeElectric.tether(new PoseStack(), consumer, Vec3.f_82478_, new Vec3(Double.NaN, 0.0, 0.0), 71L, 24f, 0f);
        if (consumer.vertices != afterValid) throw new IllegalStateException("Invalid tether produced distant vertices");
        System.out.println("SKIPZ_NEGATIVE_TETHER_PASS: " + tested + " camera/GUI/flight transforms, far-world coordinates, stale/invalid caches, first-person anchor, missing-body fallback and bounded native tether vertices; no preview generated");
        Minecraft.m_91087_().m_91395_();
    }

    /** Vertex consumer that counts vertices and tracks their largest distance from the origin. */
    static final class CptCountingConsumer implements VertexConsumer {
        /**
         * Only m_5483_ updates these counters; every other consumer method returns without
         * recording.
         */
        int vertices;
        double maxDistance;
        public VertexConsumer m_5483_(double x, double y, double z) {
            // A NaN would otherwise pass through Math.max into maxDistance, and NaN > 53.0 is
            // false, so the bound check would not catch it.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalStateException("Nonfinite tether vertex");
            }
            vertices++; maxDistance = Math.max(maxDistance, Math.sqrt(x * x + y * y + z * z));
            return this;
        }
        public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        public VertexConsumer m_7421_(float u, float v) { return this; }
        public VertexConsumer m_7122_(int u, int v) { return this; }
        public VertexConsumer m_7120_(int u, int v) { return this; }
        public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        public void m_5752_() {}
        public void m_7404_(int quad, int light, int overlay, int color) { }
        public void m_141991_() { }
    }
}
