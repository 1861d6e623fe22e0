// Stand-in for the jPCT-AE 3D engine (a renderer): only the members this app calls; drawing does nothing.
package com.threed.jpct.util;

public final class MemoryHelper {
    private MemoryHelper() {
    }

    /**
     * Does nothing here; jPCT-AE's runs garbage collection.
     */
    public static void compact() {
    }
}
