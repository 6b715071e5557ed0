/*
 * Holds two custom permission name strings as constants in a nested class, for lookup elsewhere in
 * the app.
 */
package com.melvovio.naseba7855;

public final class Manifest {
    public static final class permission {
        /**
         * Each value is the package name, then ".permission.", then the constant's own name.
         */
        public static final java.lang.String C2D_MESSAGE = "com.melvovio.naseba7855.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "com.melvovio.naseba7855.permission.MAPS_RECEIVE";
    }
}
