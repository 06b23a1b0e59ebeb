/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

/** A row-major 4x4 matrix, the identity when new. */
public class Transform {
    float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    public void set(float[] values) {
        System.arraycopy(values, 0, matrix, 0, 16);
    }

    public void get(float[] values) {
        System.arraycopy(matrix, 0, values, 0, 16);
    }

    public void postTranslate(float x, float y, float z) {
        postMultiply(new float[] { 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1 });
    }

    /** Rotates by angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        final float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        final float x = ax / length, y = ay / length, z = az / length;
        final float c = (float) Math.cos(Math.toRadians(angle));
        final float s = (float) Math.sin(Math.toRadians(angle));
        final float t = 1 - c;
        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
    }

    void postMultiply(float[] right) {
        final float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    product[row * 4 + col] += matrix[row * 4 + k] * right[k * 4 + col];
                }
            }
        }
        matrix = product;
    }
}
