// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.geom.ModelPart): only what is called.
// Keeps real cubes, children and pose; render walks the tree and feeds the cube polygons to the given consumer.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public PartPose m_233566_() {
        return initialPose;
    }

    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void m_171322_(PartPose pose) {
        this.f_104200_ = pose.f_171405_;
        this.f_104201_ = pose.f_171406_;
        this.f_104202_ = pose.f_171407_;
        this.f_104203_ = pose.f_171408_;
        this.f_104204_ = pose.f_171409_;
        this.f_104205_ = pose.f_171410_;
        this.f_233553_ = 1.0F;
        this.f_233554_ = 1.0F;
        this.f_233555_ = 1.0F;
    }

    public void m_104315_(ModelPart other) {
        this.f_233553_ = other.f_233553_;
        this.f_233554_ = other.f_233554_;
        this.f_233555_ = other.f_233555_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    public boolean m_233562_(String name) {
        return children.containsKey(name);
    }

    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void m_104227_(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        this.f_104203_ = xRot;
        this.f_104204_ = yRot;
        this.f_104205_ = zRot;
    }

    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        m_104306_(pose, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) {
            for (Cube cube : cubes) cube.m_171332_(pose.m_85850_(), consumer, light, overlay, r, g, b, a);
        }
        for (ModelPart child : children.values()) child.m_104306_(pose, consumer, light, overlay, r, g, b, a);
        pose.m_85849_();
    }

    public void m_171309_(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        PoseStack.Pose last = pose.m_85850_();
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(last, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.m_85849_();
    }

    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public boolean m_171326_() {
        return cubes.isEmpty();
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        private final Polygon[] polygons;
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight, Set<Direction> faces) {
            this.f_104335_ = x;
            this.f_104336_ = y;
            this.f_104337_ = z;
            this.f_104338_ = x + width;
            this.f_104339_ = y + height;
            this.f_104340_ = z + depth;
            float maxX = x + width, maxY = y + height, maxZ = z + depth;
            x -= growX;
            y -= growY;
            z -= growZ;
            maxX += growX;
            maxY += growY;
            maxZ += growZ;
            if (mirror) {
                float swap = maxX;
                maxX = x;
                x = swap;
            }
            Vertex v7 = new Vertex(x, y, z, 0.0F, 0.0F);
            Vertex v0 = new Vertex(maxX, y, z, 0.0F, 8.0F);
            Vertex v1 = new Vertex(maxX, maxY, z, 8.0F, 8.0F);
            Vertex v2 = new Vertex(x, maxY, z, 8.0F, 0.0F);
            Vertex v3 = new Vertex(x, y, maxZ, 0.0F, 0.0F);
            Vertex v4 = new Vertex(maxX, y, maxZ, 0.0F, 8.0F);
            Vertex v5 = new Vertex(maxX, maxY, maxZ, 8.0F, 8.0F);
            Vertex v6 = new Vertex(x, maxY, maxZ, 8.0F, 0.0F);
            float u0 = texU, u1 = texU + depth, u2 = texU + depth + width, u3 = texU + depth + width + width;
            float u4 = texU + depth + width + depth, u5 = texU + depth + width + depth + width;
            float t0 = texV, t1 = texV + depth, t2 = texV + depth + height;
            java.util.List<Polygon> list = new java.util.ArrayList<>(6);
            if (faces.contains(Direction.DOWN)) list.add(new Polygon(new Vertex[]{v4, v3, v7, v0}, u1, t0, u2, t1, texWidth, texHeight, mirror, new Vector3f(0, -1, 0)));
            if (faces.contains(Direction.UP)) list.add(new Polygon(new Vertex[]{v1, v2, v6, v5}, u2, t1, u3, t0, texWidth, texHeight, mirror, new Vector3f(0, 1, 0)));
            if (faces.contains(Direction.WEST)) list.add(new Polygon(new Vertex[]{v7, v3, v6, v2}, u0, t1, u1, t2, texWidth, texHeight, mirror, new Vector3f(-1, 0, 0)));
            if (faces.contains(Direction.NORTH)) list.add(new Polygon(new Vertex[]{v0, v7, v2, v1}, u1, t1, u2, t2, texWidth, texHeight, mirror, new Vector3f(0, 0, -1)));
            if (faces.contains(Direction.EAST)) list.add(new Polygon(new Vertex[]{v4, v0, v1, v5}, u2, t1, u4, t2, texWidth, texHeight, mirror, new Vector3f(1, 0, 0)));
            if (faces.contains(Direction.SOUTH)) list.add(new Polygon(new Vertex[]{v3, v4, v5, v6}, u4, t1, u5, t2, texWidth, texHeight, mirror, new Vector3f(0, 0, 1)));
            this.polygons = list.toArray(new Polygon[0]);
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (Polygon polygon : polygons) {
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal));
                for (Vertex vertex : polygon.vertices) {
                    Vector4f position = matrix.transform(new Vector4f(vertex.x / 16.0F, vertex.y / 16.0F, vertex.z / 16.0F, 1.0F));
                    consumer.m_5954_(position.x(), position.y(), position.z(), r, g, b, a, vertex.u, vertex.v, overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    static final class Vertex {
        final float x, y, z, u, v;

        Vertex(float x, float y, float z, float u, float v) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
        }

        Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }

    static final class Polygon {
        final Vertex[] vertices;
        final Vector3f normal;

        Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float texWidth, float texHeight, boolean mirror, Vector3f normal) {
            vertices[0] = vertices[0].remap(u2 / texWidth, v1 / texHeight);
            vertices[1] = vertices[1].remap(u1 / texWidth, v1 / texHeight);
            vertices[2] = vertices[2].remap(u1 / texWidth, v2 / texHeight);
            vertices[3] = vertices[3].remap(u2 / texWidth, v2 / texHeight);
            if (mirror) {
                for (int i = 0, n = vertices.length; i < n / 2; i++) {
                    Vertex swap = vertices[i];
                    vertices[i] = vertices[n - 1 - i];
                    vertices[n - 1 - i] = swap;
                }
                normal.mul(-1.0F, 1.0F, 1.0F);
            }
            this.vertices = vertices;
            this.normal = normal;
        }
    }
}
