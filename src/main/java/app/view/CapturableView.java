package app.view;

import android.content.Context;
import android.view.View;

/**
 * A view that the screen capture can copy.
 */
public class CapturableView extends View {
    public AccelerationInfo accelerationInfo = new AccelerationInfo(this);

    public CapturableView(Context context) {
        super(context);
    }
}
