// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads only the vertex positions of OBJ and MD2 models; a null stream gives an empty object. */
public final class Loader {
    /** "IDP2" read as a little-endian int. */
    private static final int MD2_IDENT = 0x32504449;
    private static final int MD2_HEADER_SIZE = 68;

    private Loader() {
    }

    /** Reads the "v x y z" lines, multiplied by scale, into one object; the material stream is only closed. */
    public static Object3D[] loadOBJ(InputStream obj, InputStream mtl, float scale) {
        List<Float> coordinates = new ArrayList<Float>();
        try {
            if (obj != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(obj, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 4 && parts[0].equals("v")) {
                        for (int i = 1; i <= 3; i++) {
                            coordinates.add(Float.parseFloat(parts[i]) * scale);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(obj);
            close(mtl);
        }
        float[] vertices = new float[coordinates.size()];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = coordinates.get(i);
        }
        // Always one object with no polygons, while jPCT-AE returns one object per group and
        // builds polygons from the face lines that are skipped here.
        return new Object3D[] {new Object3D(vertices)};
    }

    /** Reads the first frame's vertices (scale * v + translate, then times scale); a file without the MD2 ident gives an empty object. */
    public static Object3D loadMD2(InputStream md2, float scale) {
        if (md2 == null) {
            return new Object3D(new float[0]);
        }
        ByteBuffer data;
        try {
            data = ByteBuffer.wrap(md2.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(md2);
        }
        if (data.limit() < MD2_HEADER_SIZE || data.getInt(0) != MD2_IDENT) {
            return new Object3D(new float[0]);
        }
        int vertexCount = data.getInt(24);
        int frameOffset = data.getInt(56);
        // Only frame 0's vertex positions are read, while jPCT-AE also reads the triangles,
        // texture coordinates and the other animation frames.
        float[] vertices = new float[vertexCount * 3];
        for (int v = 0; v < vertexCount; v++) {
            for (int axis = 0; axis < 3; axis++) {
                float frameScale = data.getFloat(frameOffset + axis * 4);
                float frameTranslate = data.getFloat(frameOffset + 12 + axis * 4);
                int packed = data.get(frameOffset + 40 + v * 4 + axis) & 0xFF;
                vertices[v * 3 + axis] = (packed * frameScale + frameTranslate) * scale;
            }
        }
        return new Object3D(vertices);
    }

    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
