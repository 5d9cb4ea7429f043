// Stand-in for the bundled camera library (CameraX-like, not in this project): holds a camera device.
package camera.device;

public class DeviceStateHolder {
    public final Object camera;

    public DeviceStateHolder(Object camera) {
        this.camera = camera;
    }
}
