/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    /** A copy of the same class; a copied Group gets copies of its children. */
    public final Object3D duplicate() {
        try {
            return copy();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    Object3D copy() throws CloneNotSupportedException {
        return (Object3D) clone();
    }
}
