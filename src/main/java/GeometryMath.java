/*
 * Supplies the float maths and small test geometry that the scene code uses. It covers orthonormal
 * frame matrices for placing cameras and objects, cubic Bezier evaluation and its own arctangent.
 * lookAtMatrix and orientedFrameMatrix build the same 16-float row-major layout, which M3G's
 * Transform.set accepts, with the eye or origin as the translation column. atan2 reduces each
 * quadrant to atanApprox, and ChaseView uses it to turn a matrix into scroll offsets. Every method
 * is static and none keeps state.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GeometryMath {

    // Avoids division by zero when a length is used as a divisor.
    public static final float nonZero(float v) { return v == 0f ? 1e-9f : v; }

    // Two crossed quads (red and green) used as a debug marker.
    public static Group createMarkerGroup() {
        
        final byte[] AXIS_LIMITS = { -1, 1 };
        // segX spans x from -1 to 1 at y 0 with z 0 and -1, a quad flat in the XZ plane. segY uses
        // the same z values with y from -1 to 1, a quad in the YZ plane, so the two quads cross
        // along the Z axis.
        short[] segX = new short[] {
            AXIS_LIMITS[0], 0, 0,
            AXIS_LIMITS[1], 0, 0,
            AXIS_LIMITS[0], 0, AXIS_LIMITS[0],
            AXIS_LIMITS[1], 0, AXIS_LIMITS[0]
        };
        short[] segY = new short[] {
            0, AXIS_LIMITS[0], 0,
            0, AXIS_LIMITS[1], 0,
            0, AXIS_LIMITS[0], AXIS_LIMITS[0],
            0, AXIS_LIMITS[1], AXIS_LIMITS[0]
        };

        // Three components of 2 bytes each, matching the short arrays. There are no per-vertex
        // colours, so setDefaultColor supplies the quad's colour.
        VertexArray posA = new VertexArray(segX.length / 3, 3, 2);
        posA.set(0, segX.length / 3, segX);
        VertexBuffer vbA = new VertexBuffer();
        vbA.setPositions(posA, 1.0f, null);
        vbA.setDefaultColor(0xFFFF0000);

        int[] stripLengths = {4};
        int[] indices = {0, 1, 2, 3};
        // One strip of four vertices in the order 0, 1, 2, 3 makes two triangles, and both meshes
        // share this strip and the appearance.
        TriangleStripArray strip = new TriangleStripArray(indices, stripLengths);

        VertexArray posB = new VertexArray(segY.length / 3, 3, 2);
        posB.set(0, segY.length / 3, segY);
        VertexBuffer vbB = new VertexBuffer();
        vbB.setPositions(posB, 1.0f, null);
        vbB.setDefaultColor(0xFF00FF00);

        PolygonMode pm = new PolygonMode();
        // Culling is off, so each quad is visible from either side.
        pm.setCulling(PolygonMode.CULL_NONE);

        Appearance app = new Appearance();
        app.setPolygonMode(pm);

        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.REPLACE);
        app.setCompositingMode(cm);
        // Layer 50 places the marker after meshes with lower layers, because M3G renders in
        // ascending layer order.
        app.setLayer(50);

        Mesh mA = new Mesh(vbA, strip, app);
        Mesh mB = new Mesh(vbB, strip, app);

        Group g = new Group();
        g.addChild(mA);
        g.addChild(mB);
        return g;
    }

    // Builds a row-major 4x4 look-at matrix with per-axis scaling.
    public static float[] lookAtMatrix(float eyeX, float eyeY, float eyeZ,
                                       float atX, float atY, float atZ,
                                       float upX, float upY, float upZ,
                                       float sX, float sY, float sZ) {
        
        final int ROW_SIZE = 4;
        float[] M = new float[ROW_SIZE * ROW_SIZE];

        try {
            float lookX, lookY, lookZ;
            // Unit vector from eye to target. nonZero keeps a coincident eye and target from
            // dividing by zero, so look is left as zero instead.
            lookX = atX - eyeX;
            lookY = atY - eyeY;
            lookZ = atZ - eyeZ;
            {
                float invLen = 1f / nonZero((float) Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ));
                lookX *= invLen; lookY *= invLen; lookZ *= invLen;
            }

            float rightX, rightY, rightZ;
            // right is look crossed with up. If up is parallel to look, the cross product is zero
            // and stays zero after the nonZero divide.
            rightX = lookY * upZ - lookZ * upY;
            rightY = lookZ * upX - lookX * upZ;
            rightZ = lookX * upY - lookY * upX;
            {
                float invLen = 1f / nonZero((float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ));
                rightX *= invLen; rightY *= invLen; rightZ *= invLen;
            }

            // up is recomputed as right crossed with look, so the three axes are mutually
            // perpendicular even when the given up is not.
            float upOrtX = rightY * lookZ - rightZ * lookY;
            float upOrtY = rightZ * lookX - rightX * lookZ;
            float upOrtZ = rightX * lookY - rightY * lookX;

            // The columns hold right, up and minus look, each scaled, with the eye as the
            // translation, so local -Z points at the target as M3G cameras expect. For example,
            // eye at the origin, target (0,0,-1) and up (0,1,0) give right (1,0,0), up (0,1,0) and
            // -look (0,0,1), which is the identity.
            M[0] = rightX * sX; M[1] = upOrtX * sY; M[2] = -lookX * sZ; M[3] = eyeX;
            M[4] = rightY * sX; M[5] = upOrtY * sY; M[6] = -lookY * sZ; M[7] = eyeY;
            M[8] = rightZ * sX; M[9] = upOrtZ * sY; M[10] = -lookZ * sZ; M[11] = eyeZ;

            M[12] = 0; M[13] = 0; M[14] = 0; M[15] = 1;
        } catch (Exception e) {
            System.out.println("111" + e);
        }
        return M;
    }

    // Point on a cubic Bezier curve given four control points.
    public static float[] bezierPoint(float t, float[][] cp) {
        float[] p = new float[3];
        try {
            float oneMinusT = 1.0f - t;
            
            // Bernstein weights that sum to 1; at t 0.5 they are 0.125, 0.375, 0.375 and 0.125. t
            // is not clamped. cp needs four rows of at least three values; otherwise the exception
            // is printed and p keeps the values written so far, with zeros elsewhere.
            float w0 = oneMinusT * oneMinusT * oneMinusT;      
            float w1 = 3.0f * t * oneMinusT * oneMinusT;      
            float w2 = 3.0f * t * t * oneMinusT;              
            float w3 = t * t * t;                             
            p[0] = cp[0][0] * w0 + cp[1][0] * w1 + cp[2][0] * w2 + cp[3][0] * w3;
            p[1] = cp[0][1] * w0 + cp[1][1] * w1 + cp[2][1] * w2 + cp[3][1] * w3;
            p[2] = cp[0][2] * w0 + cp[1][2] * w1 + cp[2][2] * w2 + cp[3][2] * w3;
        } catch (Exception e) {
            System.out.println("333" + e);
        }
        return p;
    }

    // Arctangent approximation: range reduction in steps of pi/6, then a rational polynomial.
    public static double atanApprox(double x) {
        
        final double SQRT3 = 1.7320508075688772;
        
        final double TAN_SCALE = SQRT3;
        
        final double TAN_LIMIT = 0.2617993877991494;
        
        final double HALF_PI = Math.PI / 2.0;
        
        final double SIXTH_PI = Math.PI / 6.0;

        // The sign is split off and any x above 1 is inverted, so the loop only sees values from 0
        // to 1. The last two steps of the method undo both changes.
        boolean neg = false;
        boolean recip = false;
        int steps = 0;

        if (x < 0) { x = -x; neg = true; }
        if (x > 1) { x = 1.0 / x; recip = true; }

        // Each pass applies tan(a - pi/6) = (x*sqrt3 - 1)/(x + sqrt3), lowering the angle by pi/6
        // and counting it in steps. For x = 1, one pass gives 0.2679, which is still above the
        // limit, and a second gives -0.268, so steps ends at 2.
        while (x > TAN_LIMIT) {
            steps++;
            x = (x * TAN_SCALE - 1.0) * (1.0 / (x + TAN_SCALE));
        }

        // The rational polynomial approximates atan near zero. With x = -0.268 it gives about
        // -0.2619, and adding back two sixths of pi then yields about 0.7853, which is pi/4.
        double x2 = x * x;
        double a = 0.55913709;
        double b = (a / (x2 + 1.4087812)) + 0.60310579;
        double y = b - x2 * 0.05160454;
        y *= x;

        while (--steps >= 0) y += SIXTH_PI;

        // atan(x) = pi/2 - atan(1/x) for positive x undoes the inversion, and then the sign is
        // restored.
        if (recip) y = HALF_PI - y;
        if (neg) y = -y;

        return y;
    }

    // Full-circle arctangent of y / x built on atanApprox.
    public static double atan2(float y, float x) {
        
        final double HALF_PI = Math.PI / 2.0;

        // When both are zero the method returns 0 instead of an undefined angle.
        if (y == 0 && x == 0) return 0.0;
        if (x > 0) return atanApprox(y / x);
        // For x < 0 the result is pi minus the reference angle of |y/x|, negated when y < 0, so
        // results fall in (-pi, pi]. For example, atan2(1, -1) = pi - atan(1) = 3pi/4, and y = 0
        // gives pi.
        if (x < 0) {
            if (y < 0) return -(Math.PI - atanApprox(y / x));
            else return Math.PI - atanApprox(-y / x);
        }
        // With x zero the direction is straight up or down, giving plus or minus pi/2.
        if (y < 0) return -HALF_PI;
        return HALF_PI;
    }

    // Same frame as lookAtMatrix, taking vectors as arrays.
    public static float[] orientedFrameMatrix(float[] origin,
                                              float[] targetPos,
                                              float[] worldUp,
                                              float[] scale) {
        // Same arithmetic as lookAtMatrix, but the lengths are not passed through nonZero, and
        // each argument array needs three entries, with scale giving the per-axis factors.
        float[] M = new float[16];
        try {
            float lookX, lookY, lookZ;
            lookX = targetPos[0] - origin[0];
            lookY = targetPos[1] - origin[1];
            lookZ = targetPos[2] - origin[2];
            float invLen = 1f / (float) Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
            lookX *= invLen; lookY *= invLen; lookZ *= invLen;

            float upX = worldUp[0], upY = worldUp[1], upZ = worldUp[2];
            float posX = origin[0], posY = origin[1], posZ = origin[2];

            float rightX = lookY * upZ - lookZ * upY;
            float rightY = lookZ * upX - lookX * upZ;
            float rightZ = lookX * upY - lookY * upX;
            invLen = 1f / (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
            rightX *= invLen; rightY *= invLen; rightZ *= invLen;

            float upOrtX = rightY * lookZ - rightZ * lookY;
            float upOrtY = rightZ * lookX - rightX * lookZ;
            float upOrtZ = rightX * lookY - rightY * lookX;

            M[0] = rightX * scale[0]; M[1] = upOrtX * scale[1]; M[2] = -lookX * scale[2]; M[3] = posX;
            M[4] = rightY * scale[0]; M[5] = upOrtY * scale[1]; M[6] = -lookY * scale[2]; M[7] = posY;
            M[8] = rightZ * scale[0]; M[9] = upOrtZ * scale[1]; M[10] = -lookZ * scale[2]; M[11] = posZ;
            M[12] = 0; M[13] = 0; M[14] = 0; M[15] = 1;
        } catch (Exception e) {
            System.out.println("111" + e);
        }
        return M;
    }

    // Cubic Bezier point with control points given as separate coordinates.
    public static float[] bezierPointCurve(float t,
                                           float x0, float y0, float z0,
                                           float x1, float y1, float z1,
                                           float x2, float y2, float z2,
                                           float x3, float y3, float z3) {
        float[] p = new float[3];
        // When t is exactly 0 or 1, the first or last control point is returned directly, without
        // the weighted sum.
        if (t == 0.0f) {
            p[0] = x0; p[1] = y0; p[2] = z0;
            return p;
        }
        if (t == 1.0f) {
            p[0] = x3; p[1] = y3; p[2] = z3;
            return p;
        }
        try {
            // Same Bernstein weights as bezierPoint.
            float omt = 1.0f - t;
            float w0 = omt * omt * omt;
            float w1 = 3.0f * t * omt * omt;
            float w2 = 3.0f * t * t * omt;
            float w3 = t * t * t;
            p[0] = x0 * w0 + x1 * w1 + x2 * w2 + x3 * w3;
            p[1] = y0 * w0 + y1 * w1 + y2 * w2 + y3 * w3;
            p[2] = z0 * w0 + z1 * w1 + z2 * w2 + z3 * w3;
        } catch (Exception e) {
            System.out.println("333" + e);
        }
        return p;
    }
}
