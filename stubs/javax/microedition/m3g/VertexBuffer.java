/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray coords, float scale, float[] bias) {
        texCoords[index] = coords;
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        return texCoords[index];
    }

    public void setDefaultColor(int argb) {
    }
}
