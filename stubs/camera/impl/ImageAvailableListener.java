// Stand-in for the bundled camera library (CameraX-like, not in this project): told when an image source has an image.
package camera.impl;

public interface ImageAvailableListener {
    void onImageAvailable(ImageSource source);
}
