/*
 * Reports the end of a failed or empty session check to Flutter on the UI thread. Kind 0 resets
 * events and answers success with null; any other kind resets events and returns an authentication
 * error. Nothing is sent when the host is cancelled, and a request id that no longer matches the
 * counter's current value gets a "cancelled" error instead.
 */
package app.wallet;

import io.flutter.plugin.common.MethodChannel;

public final class AuthResultNotifier implements Runnable {
    public final int kind;
    public final AuthHost owner;
    public final long requestId;
    public final MethodChannel.Result callback;

    public AuthResultNotifier(AuthHost authHost, long requestId, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.owner = authHost;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // SessionAuthTask uses this kind when no usable saved session exists, so the caller
            // learns there is nothing to restore rather than getting an error.
            case 0: {
                AuthHost authHost = this.owner;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = this.callback;
                if (!authHost.cancelled) {
                    if (requestId != authHost.requestCounter.get()) {
                        resultCallback.error("cancelled", "Connexion annulée.", null);
                        return;
                    } else {
                        authHost.events.reset();
                        resultCallback.success(null);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Covers every kind other than 0, such as the 1 that SessionAuthTask passes when a
            // bind or restore throws.
            default: {
                AuthHost authHost = this.owner;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = this.callback;
                if (!authHost.cancelled) {
                    if (requestId != authHost.requestCounter.get()) {
                        resultCallback.error("cancelled", "Connexion annulée.", null);
                        return;
                    } else {
                        authHost.events.reset();
                        resultCallback.error("authentication", "Connexion impossible. Vérifiez le réseau ou reconnectez-vous.", null);
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }
}
