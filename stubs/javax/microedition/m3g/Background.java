/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    public void setColor(int argb) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
