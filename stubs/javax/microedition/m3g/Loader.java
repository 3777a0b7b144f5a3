/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Reads the JSR-184 file format: the file identifier, uncompressed sections, and the object types
 * Header, World, Group, Mesh, Background, VertexBuffer, VertexArray, TriangleStripArray and
 * Appearance. Any other type or a compressed section fails the load with an IOException.
 */
public class Loader {
    private static final int[] IDENTIFIER = {0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] data;
    private int pos;
    /** Object index 0 is null and 1 the header; the file's objects follow in order. */
    private Vector objects = new Vector();
    private Hashtable referenced = new Hashtable();

    private Loader(byte[] data) {
        this.data = data;
    }

    /** Returns the root objects of the named resource: those no other object refers to. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new Loader(out.toByteArray()).readFile();
    }

    private Object3D[] readFile() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (u8() != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        objects.addElement(null);
        while (pos < data.length) {
            readSection();
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            if (!referenced.containsKey(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int start = pos;
        int compression = u8();
        int end = start + u32() - 4;
        u32();
        if (compression != 0) {
            throw new IOException("compressed sections are not read");
        }
        if (end < pos || end + 4 > data.length) {
            throw new IOException("bad section length");
        }
        Adler32 checksum = new Adler32();
        checksum.update(data, start, end - start);
        while (pos < end) {
            readObject();
        }
        if (pos != end || u32() != (int)checksum.getValue()) {
            throw new IOException("bad section");
        }
    }

    private void readObject() throws IOException {
        int type = u8();
        int length = u32();
        int next = pos + length;
        Object3D o;
        switch (type) {
            case 0:
                if (u8() != 1 || u8() != 0) {
                    throw new IOException("unsupported M3G version");
                }
                objects.addElement(null);
                pos = next;
                return;
            case 3:
                o = new Appearance();
                object3D(o);
                break;
            case 4:
                Background background = new Background();
                object3D(background);
                int rgba = u32();
                // The file stores R, G, B, A; setColor takes 0xAARRGGBB.
                background.setColor((rgba & 0xFF000000) | ((rgba & 0xFF) << 16) | (rgba & 0xFF00) | ((rgba >>> 16) & 0xFF));
                background.setImage((Image2D)ref());
                background.setImageMode(u8(), u8());
                background.setCrop(u32(), u32(), u32(), u32());
                o = background;
                break;
            case 9:
                o = new Group();
                group((Group)o);
                break;
            case 11:
                o = new TriangleStripArray();
                object3D(o);
                break;
            case 14:
                Mesh mesh = new Mesh();
                node(mesh);
                mesh.vertexBuffer = (VertexBuffer)ref();
                int submeshes = u32();
                mesh.indexBuffers = new IndexBuffer[submeshes];
                mesh.appearances = new Appearance[submeshes];
                for (int i = 0; i < submeshes; i++) {
                    mesh.indexBuffers[i] = (IndexBuffer)ref();
                    mesh.appearances[i] = (Appearance)ref();
                }
                o = mesh;
                break;
            case 20:
                o = new VertexArray();
                object3D(o);
                break;
            case 21:
                VertexBuffer vertices = new VertexBuffer();
                object3D(vertices);
                // The default colour, position scale and bias, normals, colours and texture
                // coordinate sets are read past and only the positions are kept, where M3G's
                // Loader keeps them all.
                u32();
                vertices.positions = (VertexArray)ref();
                pos += 16;
                ref();
                ref();
                for (int i = u32(); i > 0; i--) {
                    ref();
                    pos += 16;
                }
                o = vertices;
                break;
            case 22:
                World world = new World();
                group(world);
                // The active camera is dropped here, while M3G's Loader sets it on the World.
                ref();
                world.setBackground((Background)ref());
                o = world;
                break;
            default:
                throw new IOException("object type " + type + " is not read by this stand-in");
        }
        if (pos > next) {
            throw new IOException("object overruns its length");
        }
        pos = next;
        objects.addElement(o);
    }

    private void object3D(Object3D o) throws IOException {
        o.setUserID(u32());
        // Animation tracks are only marked referenced and not attached, and user parameters are
        // skipped, where M3G's Loader attaches the tracks and keeps the parameters in a Hashtable
        // as the user object.
        for (int i = u32(); i > 0; i--) {
            ref();
        }
        for (int i = u32(); i > 0; i--) {
            u32();
            pos += u32();
        }
    }

    private void node(Node node) throws IOException {
        object3D(node);
        if (u8() != 0) {
            node.setTranslation(f32(), f32(), f32());
            // Scale, orientation angle and axis: not kept.
            pos += 28;
        }
        if (u8() != 0) {
            // The general transform matrix is skipped, so only the translation is kept, unlike
            // M3G.
            pos += 64;
        }
        node.setRenderingEnable(u8() != 0);
        // Picking flag, alpha factor and scope.
        pos += 6;
        // Alignment targets and references are read past and not applied to the node, unlike M3G.
        if (u8() != 0) {
            pos += 2;
            ref();
            ref();
        }
    }

    private void group(Group group) throws IOException {
        node(group);
        for (int i = u32(); i > 0; i--) {
            group.addChild((Node)ref());
        }
    }

    /** Reads an object index, which must name an object read earlier, and marks it referenced. */
    private Object3D ref() throws IOException {
        int index = u32();
        if (index == 0) {
            return null;
        }
        if (index < 2 || index >= objects.size()) {
            throw new IOException("bad object index " + index);
        }
        Object3D o = (Object3D)objects.elementAt(index);
        referenced.put(o, o);
        return o;
    }

    private int u8() throws IOException {
        if (pos >= data.length) {
            throw new IOException("unexpected end of file");
        }
        return data[pos++] & 0xFF;
    }

    private int u32() throws IOException {
        return u8() | (u8() << 8) | (u8() << 16) | (u8() << 24);
    }

    private float f32() throws IOException {
        return Float.intBitsToFloat(u32());
    }
}
