// Stand-in for the bundled camera library (CameraX-like, not in this project): an action run on schedule.
package app.bridge;

public interface ScheduledAction {
    void perform();
}
