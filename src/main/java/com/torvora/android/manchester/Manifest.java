/*
 * Holds the package's C2D_MESSAGE permission name as a constant string for code to use.
 */
package com.torvora.android.manchester;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.torvora.android.manchester.permission.C2D_MESSAGE";
    }
}
