/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public class World extends Group {

    public void setActiveCamera(Camera camera) {
    }

    public void setBackground(Background background) {
    }
}
