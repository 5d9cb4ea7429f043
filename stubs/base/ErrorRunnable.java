// Stand-in for the engine's host activity (the Flutter host is not in this project): gives the app a messenger when created.
package base;

import android.app.Activity;
import android.os.Bundle;

import B0.a_2;

public abstract class ErrorRunnable extends Activity {
    public a_2 messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new a_2();
        configureChannels(messenger);
    }

    public abstract void configureChannels(a_2 messenger);
}
