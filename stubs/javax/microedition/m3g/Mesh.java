/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertexBuffer;
    IndexBuffer[] indexBuffers;
    Appearance[] appearances;

    /** For the Loader, which sets the buffers after the node fields. */
    Mesh() {
    }

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        vertexBuffer = vertices;
        indexBuffers = new IndexBuffer[]{submesh};
        appearances = new Appearance[]{appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return indexBuffers[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
