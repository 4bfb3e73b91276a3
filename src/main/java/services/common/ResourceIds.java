/*
 * Holds one integer constant, fixed once by a static initializer.
 */
package services.common;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131558414;
    }
}
