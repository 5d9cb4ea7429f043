// Stand-in for the engine's platform view controller (the Flutter host is not in this project).
package io.flutter.plugin.platform;

public class g_2 {
    public Boolean visible;

    public void d(boolean visible) {
        this.visible = visible;
    }
}
