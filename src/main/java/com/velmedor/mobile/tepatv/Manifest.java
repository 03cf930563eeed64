/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission.
 */
package com.velmedor.mobile.tepatv;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.velmedor.mobile.tepatv.permission.C2D_MESSAGE";
    }
}
