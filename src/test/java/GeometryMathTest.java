/*
 * Compares GeometryMath's arctangents with java.lang.Math and checks its cubic Bezier and look-at
 * matrix against hand-worked values.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class GeometryMathTest {

    @Test
    public void arctangentsFollowMathInEveryQuadrant() {
        final double[] values = { -20, -1, -0.5, 0, 0.1, 0.3, 1, 3 };
        for (double x : values) {
            assertEquals(Math.atan(x), GeometryMath.atanApprox(x), 1e-4);
        }
        // atan2 takes its arguments in Math.atan2's order; the points cover all four quadrants,
        // both axes and the origin.
        final float[][] points = { { 1, 2 }, { 2, -1 }, { -1, -2 }, { -2, 1 }, { 0, -3 }, { 3, 0 },
            { 0, 0 }, { 0.5f, -0.1f } };
        for (float[] p : points) {
            assertEquals(Math.atan2(p[0], p[1]), GeometryMath.atan2(p[0], p[1]), 1e-4);
        }
    }

    @Test
    public void bezierCurvesRunFromTheirStartToTheirEnd() {
        final float[][] cp = { { 1, 2, 3 }, { 4, 0, 0 }, { 0, 4, 0 }, { 7, 8, 9 } };
        assertArrayEquals(cp[0], GeometryMath.bezierPoint(0, cp), 1e-6f);
        assertArrayEquals(cp[3], GeometryMath.bezierPoint(1, cp), 1e-6f);
        // The midpoint of a cubic Bezier is (P0 + 3P1 + 3P2 + P3) / 8: x = (1 + 12 + 0 + 7) / 8 =
        // 2.5, y = 22 / 8 = 2.75, z = 12 / 8 = 1.5.
        assertArrayEquals(new float[] { 2.5f, 2.75f, 1.5f }, GeometryMath.bezierPoint(0.5f, cp), 1e-5f);
        assertArrayEquals(GeometryMath.bezierPoint(0.3f, cp), GeometryMath.bezierPointCurve(0.3f,
                1, 2, 3, 4, 0, 0, 0, 4, 0, 7, 8, 9), 1e-5f);
        assertArrayEquals(cp[3], GeometryMath.bezierPointCurve(1, 1, 2, 3, 4, 0, 0, 0, 4, 0, 7, 8, 9), 0);
    }

    @Test
    public void lookAtMatrixHoldsRightUpAndBackColumnsAndTheEye() {
        // Looking from (1, 2, 3) along +X: right is +Z, up is +Y, and the -Z column points back.
        final float[] m = GeometryMath.lookAtMatrix(1, 2, 3, 6, 2, 3, 0, 1, 0, 1, 2, 3);
        // Read row by row: the first three columns are (0,0,1), (0,1,0) and (-1,0,0), and the
        // fourth holds the translation (1,2,3).
        assertArrayEquals(new float[] {
            0, 0, -3, 1,
            0, 2, 0, 2,
            1, 0, 0, 3,
            0, 0, 0, 1 }, m, 1e-6f);
    }
}
