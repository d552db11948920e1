/*
 * Exposes the app's custom message permission name as a compile-time string constant.
 */
package net.rentatix.safeDoor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="net.rentatix.safeDoor.permission.JPUSH_MESSAGE";
    }
}
