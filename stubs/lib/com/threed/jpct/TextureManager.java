// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The single, thread-safe registry of named textures. */
public class TextureManager {
    private static final TextureManager INSTANCE = new TextureManager();

    private final Map<String, Texture> textures = new HashMap<String, Texture>();

    private TextureManager() {
    }

    public static TextureManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addTexture(String name, Texture texture) {
        // A name already in use is overwritten here, while jPCT-AE reports a texture declared
        // twice as an error.
        textures.put(name, texture);
    }

    public synchronized void replaceTexture(String name, Texture texture) {
        textures.put(name, texture);
    }

    public synchronized boolean containsTexture(String name) {
        return textures.containsKey(name);
    }

    public synchronized void removeTexture(String name) {
        textures.remove(name);
    }

    /** Returns a copy, so callers may remove textures while they go through it. */
    public synchronized HashSet<String> getNames() {
        return new HashSet<String>(textures.keySet());
    }
}
