// Stand-in for the engine's platform view controller (the Flutter host is not in this project).
package io.flutter.plugin.platform;

public class PlatformViewController {
    public Boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
