/*
 * Turns one network callback into a status emit on the main thread, using the shared
 * currentNetwork box to follow a single network. From API 24 only changes to the tracked network
 * count: availability of a new network replaces it and reports "checking", capability changes
 * report "online" or "offline", and loss clears it and reports "offline". Below API 24 every kind
 * just re-reads currentStatus.
 */
package app.wallet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Runs on the main handler. Kind 0 means the network was lost, 2 means its capabilities
 * changed; any other value means it became available.
 */
public final class NetworkStatusTask implements Runnable {
    public final int kind;
    public final ConnectivityChannelHandler handler;
    public final Ref.ObjectRef<Network> currentNetwork;
    public final Network network;
    public final NetworkCapabilities caps;

    /**
     * Used for loss and availability, where caps stays null. Kind 2 needs the other constructor.
     */
    public NetworkStatusTask(ConnectivityChannelHandler handler, Ref.ObjectRef<Network> currentNetwork, Network network, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.currentNetwork = currentNetwork;
        this.network = network;
        this.caps = null;
    }

    /** Kind 2: the capabilities of a network changed. */
    public NetworkStatusTask(ConnectivityChannelHandler handler, Ref.ObjectRef<Network> currentNetwork, Network network, NetworkCapabilities caps, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.currentNetwork = currentNetwork;
        this.network = network;
        this.caps = caps;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Before API 24 the callback follows any network with INTERNET, not the default
                // one, so the active status is queried again instead.
                if (Build.VERSION.SDK_INT < 24) {
                    this.handler.emitStatus(this.handler.currentStatus());
                } else if (Intrinsics.areEqual(this.currentNetwork.element, this.network)) {
                    this.currentNetwork.element = null;
                    this.handler.emitStatus("offline");
                }
                break;
            case 2:
                // Only the tracked network counts; online needs INTERNET (12) and VALIDATED (16),
                // as in currentStatus.
                if (Build.VERSION.SDK_INT < 24) {
                    this.handler.emitStatus(this.handler.currentStatus());
                } else if (Intrinsics.areEqual(this.currentNetwork.element, this.network)) {
                    // caps is non-null here because NetworkStateCallback posts kind 2 only through
                    // the five-argument constructor.
                    this.handler.emitStatus(this.caps.hasCapability(12) && this.caps.hasCapability(16) ? "online" : "offline");
                }
                break;
            default:
                if (Build.VERSION.SDK_INT < 24) {
                    this.handler.emitStatus(this.handler.currentStatus());
                } else if (!Intrinsics.areEqual(this.currentNetwork.element, this.network)) {
                    this.currentNetwork.element = this.network;
                    this.handler.emitStatus("checking");
                }
                break;
        }
    }
}
