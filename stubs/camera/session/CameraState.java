// Stand-in for the bundled camera library (CameraX-like, not in this project): camera states.
package camera.session;

public enum CameraState {
    PENDING_OPEN, OPENING_WITH_ERROR, REOPENING, REOPENING_QUIRK, OPENED
}
