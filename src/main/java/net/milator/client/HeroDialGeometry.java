package net.milator.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Rotary dial for HeroDialItemRenderer, in sixteenths of a block around the item's centre, dial
 * face toward +z.
 *
 * Each row is {pass, symbol, x0,y0,z0, x1,y1,z1, x2,y2,z2, x3,y3,z3}. Pass 0 is the base plate
 * and the finger stop; pass 1 is the finger wheel, turned about z by the dial spin. Symbol -1
 * maps position to the dial art (the wheel face and the plate face share it, so the plate shows
 * the numbers through the holes); symbols 0, 1 and 2 are the rim, hole wall and finger stop
 * colours.
 */
public final class HeroDialGeometry {
    /** Plate radius, wheel inner and outer radius, hole ring radius and hole radius. */
    static final float PLATE = 8F, INNER = 4F, OUTER = 7.2F, RING = 5.625F, HOLE = 1.25F;
    /** Depths: plate back and front, wheel back and front, top of the finger stop. */
    static final float BACK = -1F, FACE = 0F, WHEEL_BACK = 0.3F, WHEEL_FACE = 0.9F, STOP = 1.7F;

    public static final float[][] FACES;

    static {
        List<float[]> faces = new ArrayList<>();
        // Plate: front and back discs as twelve 30-degree sectors, and the rim between them.
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30);
            float[] o = {0, 0, FACE}, ob = {0, 0, BACK};
            faces.add(face(0, -1, 0, 0, 1, o, polar(PLATE, a - Math.PI / 12, FACE), polar(PLATE, a, FACE),
                    polar(PLATE, a + Math.PI / 12, FACE)));
            faces.add(face(0, 0, 0, 0, -1, ob, polar(PLATE, a - Math.PI / 12, BACK), polar(PLATE, a, BACK),
                    polar(PLATE, a + Math.PI / 12, BACK)));
        }
        rim(faces, 0, 0, PLATE, BACK, FACE, 1);
        // Wheel: twelve sectors, each holding one hole centred on its middle line.
        for (int i = 0; i < 12; i++) sector(faces, Math.toRadians(i * 30));
        rim(faces, 1, 0, OUTER, WHEEL_BACK, WHEEL_FACE, 1);
        rim(faces, 1, 0, INNER, WHEEL_BACK, WHEEL_FACE, -1);
        // Finger stop: a static block over the wheel's edge between hole 11 and hole 0, at -15
        // degrees, standing proud of the wheel face.
        stop(faces, Math.toRadians(-15));
        FACES = faces.toArray(new float[0][]);
    }

    static float[] polar(double radius, double angle, float z) {
        return new float[]{(float) (Math.cos(angle) * radius), (float) (Math.sin(angle) * radius), z};
    }

    /** 24 quads round a cylinder wall; side 1 faces outward, -1 toward the axis. */
    static void rim(List<float[]> faces, int pass, int symbol, float radius, float z0, float z1, int side) {
        for (int i = 0; i < 24; i++) {
            double a = Math.toRadians(i * 15), b = Math.toRadians(i * 15 + 15), m = (a + b) / 2;
            faces.add(face(pass, symbol, (float) Math.cos(m) * side, (float) Math.sin(m) * side, 0,
                    polar(radius, a, z0), polar(radius, b, z0), polar(radius, b, z1), polar(radius, a, z1)));
        }
    }

    /**
     * One 30-degree wheel sector around the hole at the given angle. The sector outline is taken
     * at eight points (its corners and the middles of its sides); each is joined to the point of
     * the hole's edge in the same direction from the hole's centre, giving eight quads of face
     * and eight of hole wall.
     */
    static void sector(List<float[]> faces, double angle) {
        double half = Math.PI / 12;
        float[][] outline = {
                polar(OUTER, angle, WHEEL_FACE), polar(OUTER, angle + half, WHEEL_FACE),
                polar(RING, angle + half, WHEEL_FACE), polar(INNER, angle + half, WHEEL_FACE),
                polar(INNER, angle, WHEEL_FACE), polar(INNER, angle - half, WHEEL_FACE),
                polar(RING, angle - half, WHEEL_FACE), polar(OUTER, angle - half, WHEEL_FACE)
        };
        float[] centre = polar(RING, angle, WHEEL_FACE);
        float[][] edge = new float[8][], edgeBack = new float[8][];
        for (int k = 0; k < 8; k++) {
            double dx = outline[k][0] - centre[0], dy = outline[k][1] - centre[1], length = Math.hypot(dx, dy);
            edge[k] = new float[]{centre[0] + (float) (dx / length * HOLE), centre[1] + (float) (dy / length * HOLE), WHEEL_FACE};
            edgeBack[k] = new float[]{edge[k][0], edge[k][1], WHEEL_BACK};
        }
        for (int k = 0; k < 8; k++) {
            int n = (k + 1) % 8;
            faces.add(face(1, -1, 0, 0, 1, edge[k], outline[k], outline[n], edge[n]));
            // The wall faces into the hole, toward its centre line.
            float mx = (edge[k][0] + edge[n][0]) / 2 - centre[0], my = (edge[k][1] + edge[n][1]) / 2 - centre[1];
            faces.add(face(1, 1, -mx, -my, 0, edge[k], edge[n], edgeBack[n], edgeBack[k]));
        }
    }

    /**
     * A block 0.7 wide and 0.75 tall, on the line between two holes, reaching from radius 6.4 out
     * past the plate's rim to 8.3.
     */
    static void stop(List<float[]> faces, double angle) {
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            float r = (i & 1) == 0 ? 6.4F : 8.3F, t = (i & 2) == 0 ? -0.35F : 0.35F, z = (i & 4) == 0 ? WHEEL_FACE + 0.05F : STOP;
            c[i] = new float[]{cos * r - sin * t, sin * r + cos * t, z};
        }
        // Corner bits: 1 outer end, 2 counter-clockwise side, 4 top.
        faces.add(face(0, 2, 0, 0, 1, c[4], c[5], c[7], c[6]));
        faces.add(face(0, 2, 0, 0, -1, c[0], c[1], c[3], c[2]));
        faces.add(face(0, 2, cos, sin, 0, c[1], c[3], c[7], c[5]));
        faces.add(face(0, 2, -cos, -sin, 0, c[0], c[2], c[6], c[4]));
        faces.add(face(0, 2, -sin, cos, 0, c[2], c[3], c[7], c[6]));
        faces.add(face(0, 2, sin, -cos, 0, c[0], c[1], c[5], c[4]));
    }

    /**
     * One row, wound so that the normal HeroDialItemRenderer derives from the first two edges
     * points along the given outward direction.
     */
    static float[] face(int pass, int symbol, float ox, float oy, float oz, float[] a, float[] b, float[] c, float[] d) {
        float[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, e2 = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        float nx = e1[1] * e2[2] - e1[2] * e2[1], ny = e1[2] * e2[0] - e1[0] * e2[2], nz = e1[0] * e2[1] - e1[1] * e2[0];
        float[][] corners = nx * ox + ny * oy + nz * oz < 0 ? new float[][]{d, c, b, a} : new float[][]{a, b, c, d};
        float[] row = new float[14];
        row[0] = pass;
        row[1] = symbol;
        for (int i = 0; i < 4; i++) System.arraycopy(corners[i], 0, row, 2 + i * 3, 3);
        return row;
    }
}
