/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
