/*
 * Declares permission name strings as constants, grouped in a nested permission class.
 */
package com.app.tbc;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.app.tbc.permission.C2D_MESSAGE";

        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
