// Stand-in for the engine's host activity (the Flutter host is not in this project): gives the app a messenger when created.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;

public abstract class FlutterActivity extends Activity {
    public BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        configureChannels(messenger);
    }

    public abstract void configureChannels(BinaryMessenger messenger);
}
