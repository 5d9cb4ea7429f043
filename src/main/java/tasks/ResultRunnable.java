package tasks;

import app.wallet.AuthHost;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports a failed biometric setup on the UI thread (kind 12). Like the other biometric errors,
 * nothing is reported once the host is cancelled.
 */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final AuthHost host;
    public final MethodChannel.Result callback;

    public ResultRunnable(int kind, AuthHost host, MethodChannel.Result callback) {
        this.kind = kind;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (!this.host.cancelled) {
            this.callback.error("biometric", "Empreinte indisponible. Utilisez votre PIN.", null);
        }
    }
}
