package net.milator.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Faceted Tech Jacket helmet for TechJacketHelmet.mesh, in the helmet part's frame (the head's,
 * y down, face toward -z), in sixteenths of a block.
 *
 * Each row is {direction, x0,y0,z0, x1,y1,z1, x2,y2,z2, x3,y3,z3}. The direction picks a material
 * cell of the jacket sheet, the same 64-pixel cells the suit's cubes use: 0 plate, 1 chevron, 2
 * undersuit, 3 edge trim, 4 lens glow, 5 helmet lights, 7 bevel. Only 4 and 5 glow.
 */
public final class TechJacketHelmetGeometry {
    /**
     * Octagonal rings from the neck up, as {y, half width, chamfer}. Every ring from the neck to
     * the crown edge (y 0.3 to -8.5) has 2 × half width − chamfer of at least 8.2, so the
     * chamfers never cut into the corners of the 8-wide head; only the top ring, above the head,
     * narrows.
     */
    static final float[][] RINGS = {
            {0.3F, 4.4F, 0.5F}, {-2.0F, 4.6F, 0.9F}, {-4.1F, 4.6F, 0.9F}, {-5.3F, 4.6F, 0.9F},
            {-6.2F, 4.6F, 0.9F}, {-8.5F, 4.6F, 1.0F}, {-9.2F, 3.4F, 1.0F}
    };
    /**
     * Material of each band between two rings: {sides and back, front}. The front is the face
     * segment and its two chamfers: the mouth plate, the visor at eye height, the brow.
     */
    static final int[][] BANDS = {{7, 7}, {0, 3}, {0, 4}, {0, 3}, {0, 0}, {1, 1}};

    public static final float[][] FACES;

    static {
        List<float[]> faces = new ArrayList<>();
        for (int band = 0; band < BANDS.length; band++) {
            float[][] low = ring(RINGS[band]), high = ring(RINGS[band + 1]);
            for (int i = 0; i < 8; i++) {
                int next = (i + 1) % 8;
                // Segments 7, 0 and 1 face forward.
                boolean front = i == 0 || i == 1 || i == 7;
                faces.add(face(BANDS[band][front ? 1 : 0], low[i], low[next], high[next], high[i]));
            }
        }
        // The crown is closed with three quads: front trapezoid, middle rectangle, back trapezoid.
        float[][] top = ring(RINGS[RINGS.length - 1]);
        faces.add(face(0, top[1], top[2], top[7], top[0]));
        faces.add(face(0, top[2], top[3], top[6], top[7]));
        faces.add(face(0, top[3], top[4], top[5], top[6]));
        // A light on each temple at visor height, 0.06 proud of the side plate.
        for (float side : new float[]{-1, 1}) {
            float x = side * 4.66F;
            faces.add(face(5, new float[]{x, -5.3F, -1.5F}, new float[]{x, -5.3F, 1.0F},
                    new float[]{x, -4.1F, 1.0F}, new float[]{x, -4.1F, -1.5F}));
        }
        FACES = faces.toArray(new float[0][]);
    }

    /**
     * The eight corners of a ring, going from the right end of the front edge around through the
     * left side and the back. Corner i to corner i + 1 is segment i.
     */
    static float[][] ring(float[] ring) {
        float y = ring[0], a = ring[1], c = a - ring[2];
        return new float[][]{
                {c, y, -a}, {-c, y, -a}, {-a, y, -c}, {-a, y, c},
                {-c, y, a}, {c, y, a}, {a, y, c}, {a, y, -c}
        };
    }

    /**
     * One row, wound so the normal TechJacketHelmet derives from the first two edges points away
     * from the middle of the head (0, -4.5, 0).
     */
    static float[] face(int direction, float[] a, float[] b, float[] c, float[] d) {
        float[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, e2 = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        float nx = e1[1] * e2[2] - e1[2] * e2[1], ny = e1[2] * e2[0] - e1[0] * e2[2], nz = e1[0] * e2[1] - e1[1] * e2[0];
        float mx = (a[0] + b[0] + c[0] + d[0]) / 4, my = (a[1] + b[1] + c[1] + d[1]) / 4 + 4.5F, mz = (a[2] + b[2] + c[2] + d[2]) / 4;
        float[][] corners = nx * mx + ny * my + nz * mz < 0 ? new float[][]{d, c, b, a} : new float[][]{a, b, c, d};
        float[] row = new float[13];
        row[0] = direction;
        for (int i = 0; i < 4; i++) System.arraycopy(corners[i], 0, row, 1 + i * 3, 3);
        return row;
    }
}
