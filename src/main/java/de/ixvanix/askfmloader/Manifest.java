/*
 * Exposes one custom permission name as a constant under a nested class.
 */
package de.ixvanix.askfmloader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.exampledev.askfmloader.permission.C2D_MESSAGE";
    }
}
