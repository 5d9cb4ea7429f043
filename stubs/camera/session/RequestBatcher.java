// Stand-in for the bundled camera library (CameraX-like, not in this project): submits pending requests as one batch.
package camera.session;

import java.util.ArrayList;
import java.util.List;

public class RequestBatcher {
    public final Object lock = new Object();
    public final List<Object> pending = new ArrayList<>();
    public final List<List<Object>> submitted = new ArrayList<>();

    public void submit(List<Object> batch) {
        submitted.add(new ArrayList<>(batch));
    }
}
