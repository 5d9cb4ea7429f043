/*
 * Bridges Android connectivity to Flutter: a method channel served by BridgeAdapter, and an event
 * channel that streams "online", "offline", "checking" or "unavailable". onListen registers a
 * NetworkStateCallback, which posts NetworkStatusTask runs onto mainHandler. Those runs and
 * onListen report through emitStatus, which drops repeats by comparing with lastStatus. onCancel,
 * and every new onListen, unregister the callback and clear the sink and any pending tasks.
 */
package app.wallet;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cydevia.somipay_mobile.MainActivity;

import app.bridge.BridgeAdapter;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.jvm.internal.Ref;

public final class ConnectivityChannelHandler implements EventChannel.StreamHandler {
    public final MainActivity activity;
    public final EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    public boolean listening;
    public final ConnectivityManager connectivityManager;
    public final MethodChannel methodChannel;
    public final Handler mainHandler;
    public NetworkStateCallback networkCallback;
    public String lastStatus;

    public ConnectivityChannelHandler(MainActivity mainActivity, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = mainActivity;
        this.connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.methodChannel = new MethodChannel(messenger, "somipay/connectivity");
        this.eventChannel = new EventChannel(messenger, "somipay/connectivity/events");
        this.eventChannel.setStreamHandler(this);
        this.methodChannel.setMethodCallHandler(new BridgeAdapter(6, this));
    }

    /**
     * Reads the active network on demand: no network gives "offline" and missing capabilities give
     * "checking". "online" needs both INTERNET (12) and VALIDATED (16). A SecurityException from
     * the manager gives "unavailable".
     */
    public final String currentStatus() {
        try {
            Network activeNetwork = this.connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return "offline";
            }
            NetworkCapabilities caps = this.connectivityManager.getNetworkCapabilities(activeNetwork);
            return caps == null ? "checking" : (caps.hasCapability(12) && caps.hasCapability(16)) ? "online" : "offline";
        } catch (SecurityException e) {
            return "unavailable";
        }
    }

    public final void emitStatus(String status) {
        // A status is sent only when listening is false, a sink exists and the status differs from
        // the last one sent. For example, "online", "online", "offline" reaches Flutter as
        // "online", "offline".
        if (this.listening || this.eventSink == null || status.equals(this.lastStatus)) {
            return;
        }
        this.lastStatus = status;
        EventChannel.EventSink sink = this.eventSink;
        if (sink != null) {
            sink.success(status);
        }
    }

    /**
     * Unregister errors are passed to ResultKt.createFailure instead of thrown. Clearing the handler removes queued
     * tasks from the old callback so they cannot emit after a cancel.
     */
    public final void unregisterCallback() {
        NetworkStateCallback networkStateCallback = this.networkCallback;
        if (networkStateCallback != null) {
            try {
                this.connectivityManager.unregisterNetworkCallback(networkStateCallback);
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
        this.networkCallback = null;
        this.eventSink = null;
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onCancel(Object arguments) {
        unregisterCallback();
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink sink) {
        ConnectivityManager manager = this.connectivityManager;
        // Unregistering first keeps a second listen from leaving two callbacks registered.
        // Resetting lastStatus makes the first status reach the new sink even if it equals the one
        // sent before.
        unregisterCallback();
        this.eventSink = sink;
        this.lastStatus = null;
        Ref.ObjectRef<Network> currentNetwork = new Ref.ObjectRef<>();
        NetworkStateCallback networkStateCallback = new NetworkStateCallback(this, currentNetwork);
        try {
            // The tracked network is seeded before registering, so a first onAvailable for the
            // same network does not emit "checking".
            currentNetwork.element = manager.getActiveNetwork();
            // From API 24 the default network is followed. Older versions register a request for
            // any network with INTERNET (12).
            if (Build.VERSION.SDK_INT >= 24) {
                manager.registerDefaultNetworkCallback(networkStateCallback);
            } else {
                manager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(12).build(), networkStateCallback);
            }
            // The callback is kept only once registration succeeded. On an exception it stays null
            // and the listener gets "unavailable".
            this.networkCallback = networkStateCallback;
            emitStatus(currentStatus());
        } catch (SecurityException e) {
            emitStatus("unavailable");
        } catch (RuntimeException e) {
            emitStatus("unavailable");
        }
    }

}
