/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertices;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
