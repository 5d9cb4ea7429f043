/*
 * When the prompt's negative button is pressed, answers the MethodChannel with a "cancelled" error
 * whose message points the user to the PIN; the dialog and button index are ignored.
 */
package app.wallet;

import android.content.DialogInterface;

import io.flutter.plugin.common.MethodChannel;

public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final MethodChannel.Result callback;

    public NegativeClickListener(MethodChannel.Result callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.error("cancelled", "Utilisez votre PIN Novafund.", null);
    }
}
