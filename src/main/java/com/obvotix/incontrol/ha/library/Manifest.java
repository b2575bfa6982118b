/*
 * Holds one constant: the permission name string for C2D messages.
 */
package com.obvotix.incontrol.ha.library;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.Mls.InControl.permission.C2D_MESSAGE";
    }
}
