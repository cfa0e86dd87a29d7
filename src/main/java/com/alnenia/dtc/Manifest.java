/*
 * Declares one constant naming a custom permission, grouped under Manifest.permission.
 */
package com.alnenia.dtc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alnenia.dtc.permission.C2D_MESSAGE";
    }
}
