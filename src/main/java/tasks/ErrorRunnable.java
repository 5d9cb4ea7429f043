package tasks;

import app.wallet.AuthHost;

import errors.UserException;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports a failed account action on the UI thread (kind 5). Nothing is reported once the host is
 * cancelled; a UserException shows its own message, any other failure a generic one.
 */
public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final AuthHost host;
    public final MethodChannel.Result callback;
    public final Exception error;

    public ErrorRunnable(AuthHost host, MethodChannel.Result callback, Exception error, int kind) {
        this.kind = kind;
        this.host = host;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        if (!this.host.cancelled) {
            this.callback.error("account", this.error instanceof UserException ? this.error.getMessage() : "Opération indisponible. Vérifiez le réseau puis réessayez.", null);
        }
    }
}
