/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray[] texCoords = new VertexArray[2];
    private float[] texScales = new float[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray coords, float scale, float[] bias) {
        texCoords[index] = coords;
        texScales[index] = scale;
    }

    /** Gives the array of the unit and, where scaleBias is given, writes the scale into it. */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = texScales[index];
        }
        return texCoords[index];
    }

    public void setDefaultColor(int argb) {
    }
}
