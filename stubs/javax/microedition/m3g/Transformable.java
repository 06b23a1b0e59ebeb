/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

/**
 * Stores translation, orientation, scale and a set matrix, and composes them in M3G's order;
 * unlike M3G, which resets to identity, setTransform(null) throws here.
 */
public abstract class Transformable extends Object3D {
    private float[] translation = { 0.0f, 0.0f, 0.0f };
    private float[] scale = { 1.0f, 1.0f, 1.0f };
    private Transform orientation = new Transform();
    private Transform transform = new Transform();

    public void setTransform(Transform t) {
        transform = new Transform();
        transform.set(t.matrix);
    }

    /** The composite is translation, then orientation, then scale, then the set transform. */
    public void getCompositeTransform(Transform t) {
        t.set(new Transform().matrix);
        t.postTranslate(translation[0], translation[1], translation[2]);
        t.postMultiply(orientation.matrix);
        t.postMultiply(new float[] { scale[0], 0, 0, 0, 0, scale[1], 0, 0, 0, 0, scale[2], 0, 0, 0, 0, 1 });
        t.postMultiply(transform.matrix);
    }

    public void setTranslation(float x, float y, float z) {
        translation = new float[] { x, y, z };
    }

    public void translate(float x, float y, float z) {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void setScale(float x, float y, float z) {
        scale = new float[] { x, y, z };
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = new Transform();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        Transform rotated = new Transform();
        rotated.set(orientation.matrix);
        rotated.postRotate(angle, ax, ay, az);
        orientation = rotated;
    }
}
