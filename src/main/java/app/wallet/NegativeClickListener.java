package app.wallet;

import android.content.DialogInterface;

import app.channel.AuthResultCallback;

/**
 * The negative button ends the flow with a "cancelled" error that points the user to the PIN.
 */
public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final AuthResultCallback callback;

    public NegativeClickListener(AuthResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.error("cancelled", "Utilisez votre PIN Novafund.", null);
    }
}
