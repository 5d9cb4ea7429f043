/*
 * Holds a single static flag, false until some caller sets it.
 */
package app.state;

public abstract class ScreenFlags {
    public static boolean active;
}
