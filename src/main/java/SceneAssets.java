/*
 * Loads the scene's textures and then builds meshes that share them: a model read from a binary
 * resource, a flat dark quad and a shadow quad. The constructor must fill textures before
 * loadModel and createShadowQuad run, since both look up entries of that array by index. A texture
 * that fails to load is printed and its slot stays null, and later code takes the slot as it is.
 * All results are exposed through public fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SceneAssets {

    public Texture2D[] textures = new Texture2D[6];
    public Mesh model = null;
    public Mesh tintQuad = null;
    public Mesh shadowQuad = null;

    public SceneAssets() {

        // textureFiles and texFormats are parallel: entry i of each builds textures[i]. Slot 1 is
        // therefore the shadow image in luminance-alpha format, and the model file's texture byte
        // picks among these six slots.
        final String textureFiles[] = { "/cartext.png", "/shad.png", "/64road.png", "/tree.png", "/mount.png", "/house.png" };
        final int texFormats[] = { Image2D.RGB, Image2D.LUMINANCE_ALPHA, Image2D.RGB, Image2D.RGBA, Image2D.RGB, Image2D.RGB };

        for (int i = 0; i < textureFiles.length; i++) {
            try {
                Image2D img = new Image2D(texFormats[i], Image.createImage(textureFiles[i]));
                textures[i] = new Texture2D(img);
                // FUNC_REPLACE makes the texel colour replace the fragment colour. loadModel
                // overwrites this for the texture its file names.
                textures[i].setBlending(Texture2D.FUNC_REPLACE);
            } catch (Exception e) {
                System.out.println("Textures: " + e);
            }
        }

        model = loadModel("/super.my3");
        tintQuad = createTintQuad();
        shadowQuad = createShadowQuad(4);
    }

    // Flat textured quad drawn with the shadow texture.
    private Mesh createShadowQuad(int layer) {
        // The four corners of a 2x2 square at y 0, in strip order. u runs opposite to x and v
        // follows z.
        byte[] pos = new byte[] { -1, 0, 1, 1, 0, 1, -1, 0, -1, 1, 0, -1 };
        VertexArray posArr = new VertexArray(pos.length / 3, 3, 1);
        posArr.set(0, pos.length / 3, pos);

        byte[] uv = new byte[] { 1, 1, 0, 1, 1, 0, 0, 0 };
        VertexArray uvArr = new VertexArray(uv.length / 2, 2, 1);
        uvArr.set(0, uv.length / 2, uv);

        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(posArr, 1.0f, null);
        vb.setTexCoords(0, uvArr, 1.0f, null);

        int[] stripLengths = { 4 };
        int[] indices = { 0, 1, 2, 3 };

        TriangleStripArray idx = new TriangleStripArray(indices, stripLengths);

        Appearance app = new Appearance();
        app.setLayer(layer);
        CompositingMode cmod = new CompositingMode();
        // Alpha blending with depth test and depth write off blends the shadow over what is
        // already drawn without depth hiding it or it hiding anything. Only the layer order places
        // it.
        cmod.setBlending(CompositingMode.ALPHA);
        cmod.setDepthTestEnable(false);
        cmod.setDepthWriteEnable(false);
        cmod.setAlphaWriteEnable(false);
        app.setCompositingMode(cmod);

        PolygonMode pmod = new PolygonMode();
        pmod.setPerspectiveCorrectionEnable(false);
        // Back faces are culled, so the quad shows only from the side its winding faces.
        pmod.setCulling(PolygonMode.CULL_BACK);
        pmod.setShading(PolygonMode.SHADE_SMOOTH);
        app.setPolygonMode(pmod);

        app.setTexture(0, textures[1]);

        return new Mesh(vb, idx, app);
    }

    // Untextured dark-gray quad.
    private static Mesh createTintQuad() {
        
        final byte TINT_LIMIT = 1;
        
        final int TINT_COLOR = 0xFF222222;

        // Spans x from -1 to 1 and z from 0 to 1 at y 0, half the depth of the shadow quad.
        byte[] pos = new byte[] {
            -TINT_LIMIT, 0, 0,
            TINT_LIMIT, 0, 0,
            -TINT_LIMIT, 0, TINT_LIMIT,
            TINT_LIMIT, 0, TINT_LIMIT
        };
        VertexArray arr = new VertexArray(pos.length / 3, 3, 1);
        arr.set(0, pos.length / 3, pos);

        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(arr, 1.0f, null);
        vb.setDefaultColor(TINT_COLOR);

        int[] stripLengths = { 4 };
        int[] indices = { 0, 1, 2, 3 };

        TriangleStripArray idx = new TriangleStripArray(indices, stripLengths);

        Appearance app = new Appearance();
        app.setLayer(5);
        CompositingMode cmod = new CompositingMode();
        // REPLACE with depth off makes the quad overwrite the pixels it covers, ordered only by
        // its layer 5.
        cmod.setBlending(CompositingMode.REPLACE);
        cmod.setDepthTestEnable(false);
        cmod.setDepthWriteEnable(false);
        cmod.setAlphaWriteEnable(false);
        app.setCompositingMode(cmod);

        return new Mesh(vb, idx, app);

    }

    // Reads a mesh with its render state from a binary resource.
    public final Mesh loadModel(String path) {

        Appearance app = new Appearance();

        PolygonMode pmod = new PolygonMode();
        CompositingMode cmod = new CompositingMode();

        float sc = 0, mv = 0;

        byte[] pos = new byte[0];
        int[] idx = new int[0];

        byte[] uv = new byte[0];

        InputStream is = getClass().getResourceAsStream(path);
        DataInputStream input = new DataInputStream(is);
        try {

            // The header is read in this order: layer, texture index, perspective flag, culling,
            // blending, depth flag, wrap mode, two filter modes and texture blend function. Each
            // is one unsigned byte fed straight to an M3G setter, and a value a setter rejects
            // throws and ends reading there.
            app.setLayer(input.readUnsignedByte());
            int j = input.readUnsignedByte();

            // j indexes textures directly, so it must be from 0 to 5 and must name a slot that
            // loaded.
            app.setTexture(0, textures[j]);

            boolean flag = input.readUnsignedByte() != 0;

            pmod.setPerspectiveCorrectionEnable(flag);
            pmod.setCulling(input.readUnsignedByte());
            pmod.setShading(PolygonMode.SHADE_SMOOTH);

            cmod.setBlending(input.readUnsignedByte());
            // A zero depth byte turns depth test, depth write and alpha write off; any other value
            // turns all three on.
            flag = input.readUnsignedByte() == 0;

            if(flag) {
                cmod.setDepthTestEnable(false);
                cmod.setDepthWriteEnable(false);
            }else {
                cmod.setDepthTestEnable(true);
                cmod.setDepthWriteEnable(true);
            }
            cmod.setAlphaWriteEnable(!flag);

            int wrap = input.readUnsignedByte();

            // These settings go onto the shared Texture2D, so they also apply to every other mesh
            // that uses the same slot.
            textures[ j ].setWrapping(wrap, wrap);
            textures[ j ].setFiltering( input.readUnsignedByte(), input.readUnsignedByte());
            textures[ j ].setBlending( input.readUnsignedByte());

            app.setPolygonMode(pmod);
            app.setCompositingMode(cmod);

            // Scale and offset are stored as signed shorts in hundredths, so for example 250 reads
            // as 2.5.
            sc = input.readShort() / 100.0f;
            mv = input.readShort() / 100.0f;

            // The vertex count comes first, followed by three signed bytes per vertex.
            j = input.readUnsignedShort();

            pos = new byte[j * 3];
            for(int i = 0; i < j * 3; i++) {
                pos[i] = input.readByte();
            }

            // One unsigned byte gives the entry count and each entry is one unsigned byte, so
            // there are at most 255 entries, each up to 255.
            j = input.readUnsignedByte();

            idx = new int[j];
            for(int i = 0; i < j; i++) {
                idx[i] = input.readUnsignedByte();
            }

            j = pos.length;
            // Two texture-coordinate bytes follow per vertex, since pos.length * 2 / 3 equals the
            // vertex count times 2.
            uv = new byte[j * 2 / 3];
            for(int i = 0; i < j * 2 / 3; i++) {
                uv[i] = input.readByte();
            }

            input.close();

        } catch (Exception e) {
            System.out.println("Mesh " + e);
        }

        VertexArray posArr = new VertexArray(pos.length / 3, 3, 1);
        posArr.set(0, pos.length / 3, pos);

        VertexArray uvArr = new VertexArray(uv.length / 2, 2, 1);
        uvArr.set(0, uv.length / 2, uv);

        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(posArr, 1.0f, null);
        vb.setTexCoords(0, uvArr, 0.007874016f,  null);

        // TriangleStripArray(int, int[]) takes strip lengths, so idx holds lengths and vertices
        // are used consecutively from 0: {4, 3} draws vertices 0-3 and then 4-6. The lengths must
        // sum to no more than the vertex count.
        TriangleStripArray indices =
            new TriangleStripArray(0, idx);

        Mesh mesh = new Mesh(vb, indices, app);

        // Models other than the main one are stretched horizontally.
        if("/super.my3".equals(path)) {
            // The offset applies equally on all three axes. For other paths, X and Z get 1.4 times
            // both values, so sc 2.5 becomes 3.5 across while staying 2.5 tall.
            mesh.setScale(sc, sc, sc);
            mesh.setTranslation(mv, mv, mv);
        } else{
            mesh.setScale(sc * 1.4f, sc, sc * 1.4f);
            mesh.setTranslation(mv * 1.4f, mv, mv * 1.4f);
        } 

        System.out.println(path + "; sc=" + sc + "; mv=" + mv);

        return mesh;

    }

}
