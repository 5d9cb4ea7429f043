/*
 * Receives ConnectivityManager network callbacks and hands each to the main handler as a
 * NetworkStatusTask. Availability uses kind 1, capability changes kind 2 and loss kind 0, so all
 * status decisions and emits happen on the main looper. The currentNetwork box is shared with the
 * handler's onListen, which seeds it, and with every task, which reads and replaces it.
 */
package app.wallet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    /**
     * One box per listen, shared by every task this callback posts, so tasks see each other's
     * updates in posting order.
     */
    public final Ref.ObjectRef<Network> currentNetwork;
    public final ConnectivityChannelHandler state;

    public NetworkStateCallback(ConnectivityChannelHandler handler, Ref.ObjectRef<Network> currentNetwork) {
        this.state = handler;
        this.currentNetwork = currentNetwork;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        ConnectivityChannelHandler handler = this.state;
        // Kind 1 reaches NetworkStatusTask's default branch, the availability case.
        handler.mainHandler.post(new NetworkStatusTask(handler, this.currentNetwork, network, 1));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        ConnectivityChannelHandler handler = this.state;
        // The capabilities object is passed along for the task to test, with no query to the
        // manager.
        handler.mainHandler.post(new NetworkStatusTask(handler, this.currentNetwork, network, networkCapabilities, 2));
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        ConnectivityChannelHandler handler = this.state;
        // Kind 0 is loss. The task ignores it on API 24+ unless it names the tracked network.
        handler.mainHandler.post(new NetworkStatusTask(handler, this.currentNetwork, network, 0));
    }
}
