package app.wallet;

import android.net.Network;
import android.os.Build;

import E2.k_2;

/**
 * Runs on the main handler. isAvailable 0 means the network was lost; any other value means it
 * became available.
 */
public final class NetworkStatusTask implements Runnable {
    public final int isAvailable;
    public final ConnectivityChannelHandler handler;
    public final k_2 currentNetwork;
    public final Network network;

    public NetworkStatusTask(ConnectivityChannelHandler handler, k_2 currentNetwork, Network network, int isAvailable) {
        this.isAvailable = isAvailable;
        this.handler = handler;
        this.currentNetwork = currentNetwork;
        this.network = network;
    }

    @Override
    public final void run() {
        switch (this.isAvailable) {
            case 0:
                // Below API 24 there is no tracked default network, so the status is recomputed
                // from scratch.
                if (Build.VERSION.SDK_INT < 24) {
                    this.handler.emitStatus(this.handler.currentStatus());
                } else if (E2.h_2.a(this.currentNetwork.Q, this.network)) {
                    this.currentNetwork.Q = null;
                    this.handler.emitStatus("offline");
                }
                break;
            default:
                if (Build.VERSION.SDK_INT < 24) {
                    this.handler.emitStatus(this.handler.currentStatus());
                } else if (!E2.h_2.a(this.currentNetwork.Q, this.network)) {
                    this.currentNetwork.Q = this.network;
                    this.handler.emitStatus("checking");
                }
                break;
        }
    }
}
