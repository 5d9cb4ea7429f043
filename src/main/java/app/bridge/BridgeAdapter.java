/*
 * Serves as many different callbacks from one class: the int kind chosen at construction picks the
 * switch branch, and owner is cast to the type that branch expects, so a mismatched pair throws
 * ClassCastException when the callback fires. Image-available branches discard, buffer or count
 * frames. Completer branches park a FutureCompleter on a camera, surface or session object, or
 * hand it to that object's executor. Method-call branches serve a connectivity and USSD channel
 * and an authentication channel backed by shared preferences. analyze, apply, onComplete and
 * onFailure ignore kind and always delegate to owner, and the camera shutdown branch builds its
 * deinit future through a nested kind-1 adapter.
 */
package app.bridge;

import app.wallet.AuthHost;
import app.wallet.ConnectivityChannelHandler;
import app.wallet.SessionAuthTask;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import camera.core.AnalyzedFrame;
import camera.core.CameraRuntime;
import camera.core.FrameAnalyzer;
import camera.core.ImageFrame;
import camera.core.MetadataReader;
import camera.impl.CameraRegistry;
import camera.impl.ImageAvailableListener;
import camera.impl.ImageSource;
import camera.impl.ReleasableCamera;
import camera.impl.ResultRunnable;
import camera.processing.PendingResult;
import camera.processing.SurfaceOutputEntry;
import camera.session.AvailabilityMonitor;
import camera.session.RequestCompletion;
import camera.session.SessionController;
import camera.session.ZslControl;

import cleanup.ClosableResource;

import com.cydevia.somipay_mobile.MainActivity;

import concurrent.CompleterFuture;
import concurrent.CompleterResolver;
import concurrent.FutureCompleter;

import functions.ValueFunction;

import futures.AsyncTransform;
import futures.CompletedFutures;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import listenable.ObservableFuture;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

import scanner.ErrorHandler;
import scanner.FrameHandler;
import scanner.SuccessHandler;

import support.CameraLogger;
import support.ExecutorProvider;
import support.FutureAdapter;
import support.ThreadChecks;

import tasks.CompleteListener;
import tasks.FailureListener;
import tasks.PendingTask;
import tasks.SuccessListener;

import text.StringHelpers;

// Each instance acts as one of several callbacks, selected by kind.
public final class BridgeAdapter implements ImageAvailableListener, CompleterResolver, AsyncTransform, MethodChannel.MethodCallHandler, CompleteListener, SuccessListener, FailureListener, BasicMessageChannel.Reply, FrameAnalyzer {
    /**
     * Selects the branch in each switch-based callback. A value no switch lists falls to that
     * switch's default branch, so an unexpected kind is handled as the default owner type rather
     * than rejected.
     */
    public final int kind;
    /**
     * Target of the callback; its runtime type must match the cast in the branch chosen by kind.
     * For reply it is another BridgeAdapter, and the KeyEventResponder is that adapter's own
     * owner.
     */
    public final Object owner;

    public BridgeAdapter(int adapterKind, Object adapterOwner) {
        this.kind = adapterKind;
        this.owner = adapterOwner;
    }

    /**
     * Used only through kind 1. It stores the completer on the registry under the registry lock,
     * so other code holding that lock can later finish the deinit future. The returned string only
     * labels the future.
     */
    private final Object attachDeinitCompleter(FutureCompleter completer) {
        CameraRegistry cameraRepository = (CameraRegistry) this.owner;
        synchronized (cameraRepository.lock) {
            cameraRepository.deinitCompleter = completer;
            return "CameraRepository-deinit";
        }
    }

    /**
     * Ignores kind: every frame goes straight to the owner's FrameHandler.
     */
    @Override
    public void analyze(AnalyzedFrame capture) {
        ((FrameHandler) this.owner).analyze(capture);
    }

    /**
     * Ignores kind and treats owner as a function; a result that is not an ObservableFuture fails
     * the cast.
     */
    @Override
    public ObservableFuture apply(Object input) {
        return (ObservableFuture) ((ValueFunction) this.owner).call(input);
    }

    /**
     * The whole switch sits inside a catch that rethrows through sneakyThrow. This lets the
     * checked Exception from AutoCloseable.close escape even though this method does not declare
     * it.
     */
    @Override
    public void onImageAvailable(ImageSource image) {
        try {
            switch (this.kind) {
            // Kind 0 keeps no frames. Any image that was acquired is closed at once, and an
            // IllegalStateException from acquireLatestImage is swallowed without logging.
            case 0: {
                CaptureStage captureNode = (CaptureStage) this.owner;
                // Throws NullPointerException for a null owner before any image is acquired.
                captureNode.getClass();
                try {
                    AutoCloseable extra = image.acquireLatestImage();
                    if (extra != null) {
                        ThreadChecks.checkThread();
                        CameraLogger.debug("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + extra);
                        extra.close();
                    }
                } catch (IllegalStateException ignored) {
                }
                break;
            }
            // Kind 17 puts the latest frame into the zslControl image buffer; null means no frame
            // was ready. Unlike kind 0, an acquisition failure is logged instead of silently
            // dropped.
            case 17: {
                ZslControl zslControl = (ZslControl) this.owner;
                zslControl.getClass();
                try {
                    ImageFrame frame = image.acquireLatestImage();
                    if (frame != null) {
                        zslControl.imageBuffer.enqueue(frame);
                    }
                } catch (IllegalStateException failure) {
                    CameraLogger.error("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + failure.getMessage());
                }
                break;
            }
            // Every other kind counts the acquisition under the reader's lock before handing the
            // source on. The count therefore rises even when handleImage later throws.
            default: {
                MetadataReader session = (MetadataReader) this.owner;
                synchronized (session.lock) {
                    session.acquiredCount++;
                }
                session.handleImage(image);
                break;
            }
            }
        } catch (Throwable failure) {
            // sneakyThrow never returns. Its RuntimeException return type only lets it follow
            // throw, so the compiler accepts this as the end of the path.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Kind 8 gives the value to a SuccessHandler. Every other kind treats owner as a ValueFunction
     * and discards what it returns.
     */
    @Override
    public void onSuccess(Object value) {
        switch (this.kind) {
        case 8: {
            SuccessHandler cleaner = (SuccessHandler) this.owner;
            cleaner.handle(value);
            break;
        }
        default: {
            ValueFunction transform = (ValueFunction) this.owner;
            transform.call(value);
            break;
        }
        }
    }

    /**
     * Closes the owner resource however the task ended, success or failure. A null task fails the
     * parameter check before close runs.
     */
    @Override
    public void onComplete(PendingTask input) {
        Intrinsics.checkNotNullParameter(input, "it");
        ((ClosableResource) this.owner).close();
    }

    /**
     * Falls back to toString when the exception has no localized message, so the handler never
     * gets null. For example, an exception built with no message yields just its class name.
     */
    @Override
    public void onFailure(Exception failure) {
        String message = failure.getLocalizedMessage();
        if (message == null) {
            message = failure.toString();
        }
        ((ErrorHandler) this.owner).handle(message);
    }

    /**
     * Each branch stores or forwards the completer and returns a string that only tags the future.
     * Kinds 14 and 16 pass the completer to a task on the owner's executor, so this method returns
     * before that work runs.
     */
    @Override
    public Object attachCompleter(FutureCompleter completer) {
        switch (this.kind) {
        case 1: {
            return attachDeinitCompleter(completer);
        }
        // The tag includes the future's hash code, so tags of separate futures differ.
        case 2: {
            PendingResult future = (PendingResult) this.owner;
            future.completer = completer;
            return "SettableFuture hashCode: " + future.hashCode();
        }
        // The completer is kept on the surface entry; this branch does not complete it.
        case 3: {
            SurfaceOutputEntry surface = (SurfaceOutputEntry) this.owner;
            surface.closeCompleter = completer;
            return "SurfaceOutputImpl close future complete";
        }
        // The completer travels in a kind-21 ResultRunnable run on the session controller's
        // executor, not on the calling thread.
        case 14: {
            SessionController sessionController = (SessionController) this.owner;
            sessionController.getClass();
            Executor executor = sessionController.executor;
            ResultRunnable task = new ResultRunnable(21, sessionController, completer);
            executor.execute(task);
            return "updateSessionConfigAsync";
        }
        // Same pattern as kind 14, with a kind-26 ResultRunnable on the availability monitor's
        // executor.
        case 16: {
            AvailabilityMonitor availability = (AvailabilityMonitor) this.owner;
            Executor executor = availability.executor;
            Runnable task = new ResultRunnable(26, availability, completer);
            executor.execute(task);
            return "FetchData for CameraAvailability";
        }
        // The returned tag embeds the callback's toString.
        case 18: {
            RequestCompletion availabilityCallback = (RequestCompletion) this.owner;
            availabilityCallback.completer = completer;
            return "RequestCompleteListener[" + availabilityCallback + "]";
        }
        // Shutdown path: it stops the lifecycle handler, then starts release of every registered
        // camera under the registry lock. The caller's completer is finished only after the
        // resulting release future completes.
        default: {
            CameraRuntime cameraInstance = (CameraRuntime) this.owner;
            cameraInstance.lifecycleHandler.stop();
            CameraRegistry cameraRepository = cameraInstance.repository;
            ObservableFuture releaseFuture;
            synchronized (cameraRepository.lock) {
                // With no cameras registered, any earlier deinit future is reused, otherwise
                // CompletedFutures.NULL. A repeated shutdown therefore starts no new release work.
                if (cameraRepository.cameras.isEmpty()) {
                    ObservableFuture ready = cameraRepository.deinitFuture;
                    if (ready == null) {
                        ready = CompletedFutures.NULL;
                    }
                    releaseFuture = ready;
                } else {
                    CompleterFuture pending = cameraRepository.deinitFuture;
                    // The deinit future is created once and cached on the registry; shutdowns that
                    // find cameras while it is still set reuse it.
                    if (pending == null) {
                        pending = FutureAdapter.getFuture(new BridgeAdapter(1, cameraRepository));
                        cameraRepository.deinitFuture = pending;
                    }
                    // Cameras are copied into releasingCameras before release starts and the map
                    // is cleared at the end. A later call then finds an empty map and takes the
                    // branch above.
                    cameraRepository.releasingCameras.addAll(cameraRepository.cameras.values());
                    for (ReleasableCamera camera : (Collection<ReleasableCamera>) cameraRepository.cameras.values()) {
                        // The direct executor runs each listener on whichever thread completes
                        // that camera's release.
                        camera.release().addListener(new ResultRunnable(cameraRepository, camera), ExecutorProvider.directExecutor());
                    }
                    cameraRepository.cameras.clear();
                    releaseFuture = pending;
                }
            }
            // The completer is finished on the instance's own executor, not on the thread that
            // completes releaseFuture.
            releaseFuture.addListener(new ResultRunnable(29, cameraInstance, completer), cameraInstance.executor);
            return "CameraX shutdownInternal";
        }
        }
    }

    /**
     * Defaults to not handled when the message is null or its handled field can't be read; the
     * JSON error is logged. The responder gets exactly one answer either way.
     */
    @Override
    public void reply(Object message) {
        boolean handled = false;
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException failure) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + failure);
            }
        }
        ((KeyEventResponder) ((BridgeAdapter) this.owner).owner).respond(handled);
    }

    /**
     * Kind 5 forwards to the activity, kind 6 serves the connectivity channel, and every other
     * kind serves the authentication channel. Each path is expected to answer result once through
     * success, error or notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall callRequest, MethodChannel.Result result) throws PackageManager.NameNotFoundException, URISyntaxException, JSONException {
        switch (this.kind) {
        case 5: {
            MainActivity activity = (MainActivity) this.owner;
            MainActivity.handleCall(activity, callRequest, result);
            break;
        }
        case 6: {
            ConnectivityChannelHandler connectivityChannel = (ConnectivityChannelHandler) this.owner;
            Intrinsics.checkNotNullParameter(callRequest, "call");
            String action = callRequest.method;
            // status replies with the handler's current status string; any method name other than
            // status or openUssd gets notImplemented.
            if (Intrinsics.areEqual(action, "status")) {
                result.success(connectivityChannel.currentStatus());
            } else if (Intrinsics.areEqual(action, "openUssd")) {
                // A missing code becomes an empty string, which fails the pattern below and yields
                // invalid_code.
                String actionCode = callRequest.argument("code");
                if (actionCode == null) {
                    actionCode = "";
                }
                // matches() requires the whole code to fit: a star, 2 to 6 digits, an optional
                // star with 1 to 6 digits, then a hash. So *123# and *123*45# pass, while *1# and
                // *123 fail.
                Pattern safeUssdPattern = Pattern.compile("\\*[0-9]{2,6}(?:\\*[0-9]{1,6})?#");
                Intrinsics.checkNotNullExpressionValue(safeUssdPattern, "compile(...)");
                if (!safeUssdPattern.matcher(actionCode).matches()) {
                    result.error("invalid_code", "Le code USSD Kordo n\u2019est pas configur\u00e9.", null);
                } else {
                    // The dialer opens only when the status is exactly offline. online gives
                    // internet_available, and any other value gives network_unknown.
                    String networkStatus = connectivityChannel.currentStatus();
                    MainActivity actionActivity = connectivityChannel.activity;
                    if (networkStatus.equals("online")) {
                        result.error("internet_available", "Internet est de nouveau disponible.", null);
                    } else if (networkStatus.equals("offline")) {
                        // ACTION_DIAL only fills the dialer with the code and does not place the
                        // call. Uri.fromParts encodes the star and hash characters of the code.
                        Intent dialerIntent = new Intent("android.intent.action.DIAL", Uri.fromParts("tel", actionCode, null));
                        try {
                            // resolveActivity returns null when no app handles the intent. The
                            // catches still cover a failure of startActivity itself, with a
                            // separate error code for a SecurityException.
                            if (dialerIntent.resolveActivity(actionActivity.getPackageManager()) == null) {
                                result.error("no_dialer", "Aucun composeur t\u00e9l\u00e9phonique n\u2019est disponible sur cet appareil.", null);
                            } else {
                                actionActivity.startActivity(dialerIntent);
                                result.success(null);
                            }
                        } catch (ActivityNotFoundException unavailable) {
                            result.error("no_dialer", "Le composeur t\u00e9l\u00e9phonique est indisponible.", null);
                        } catch (SecurityException denied) {
                            result.error("dialer_denied", "L\u2019ouverture du composeur t\u00e9l\u00e9phonique a \u00e9t\u00e9 refus\u00e9e.", null);
                        }
                    } else {
                        result.error("network_unknown", "V\u00e9rification du r\u00e9seau impossible. R\u00e9essayez.", null);
                    }
                }
            } else {
                result.notImplemented();
            }
            break;
        }
        default: {
            AuthHost authChannel = (AuthHost) this.owner;
            Intrinsics.checkNotNullParameter(callRequest, "call");
            String action = callRequest.method;
            if (action != null) {
                switch (action) {
                case "clear": {
                    // Tokens are taken from requestCounter.incrementAndGet, so after this
                    // increment the counter no longer equals any earlier request's token.
                    // Cancelling the signal stops any biometric operation that holds it.
                    authChannel.requestCounter.incrementAndGet();
                    CancellationSignal clearSignal = authChannel.cancellationSignal;
                    if (clearSignal != null) {
                        clearSignal.cancel();
                    }
                    // commit writes synchronously, so both entries are removed before the locked
                    // event and the reply.
                    authChannel.prefs.edit().remove("session").remove("biometric").commit();
                    authChannel.events.notifyLocked();
                    result.success(null);
                    break;
                }
                case "deviceName": {
                    String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                    result.success(StringHelpers.limit(deviceName, 80));
                    break;
                }
                case "hint": {
                    JSONObject hintSession = authChannel.loadSession("session");
                    JSONObject hintAccount;
                    String hintPhone;
                    String hint;
                    // Gives null when the session, its account object or the phone is absent.
                    // optString returns an empty string rather than null for a missing phone, so
                    // an account without one still reaches toHint.
                    if (hintSession != null && (hintAccount = hintSession.optJSONObject("account")) != null && (hintPhone = hintAccount.optString("phone")) != null) {
                        hint = StringHelpers.toHint(hintPhone);
                    } else {
                        hint = null;
                    }
                    result.success(hint);
                    break;
                }
                case "unlockDevice": {
                    // A missing pin becomes an empty string. The token comes from the incremented
                    // counter, and result goes to the task on the channel executor, so this branch
                    // returns without answering.
                    String pin = callRequest.argument("pin");
                    String unlockPin = pin == null ? "" : pin;
                    long unlockToken = authChannel.requestCounter.incrementAndGet();
                    Runnable unlockTask = new SessionAuthTask(unlockPin, authChannel, unlockToken, result, 1);
                    authChannel.executor.execute(unlockTask);
                    break;
                }
                // bind and restore share one path: the task gets the whole call with final
                // argument 0, where unlockDevice passes only the pin with 1.
                case "bind":
                case "restore": {
                    long requestToken = authChannel.requestCounter.incrementAndGet();
                    Runnable authTask = new SessionAuthTask(callRequest, authChannel, requestToken, result, 0);
                    authChannel.executor.execute(authTask);
                    break;
                }
                case "device": {
                    JSONObject deviceSession = authChannel.getStoredSession();
                    Map device;
                    if (deviceSession != null) {
                        // getJSONObject and getString throw JSONException when account, phone or
                        // the device id is missing, and that exception leaves onMethodCall with no
                        // answer sent. A missing name becomes an empty string.
                        device = MapsKt.mapOf(new Pair("phone", deviceSession.getJSONObject("account").getString("phone")), new Pair("name", deviceSession.getJSONObject("account").optString("name")), new Pair("deviceId", deviceSession.getJSONObject("device").getString("id")));
                    } else {
                        device = null;
                    }
                    result.success(device);
                    break;
                }
                case "lock": {
                    // Works like clear except that the stored session and biometric entries are
                    // kept.
                    authChannel.requestCounter.incrementAndGet();
                    CancellationSignal signal = authChannel.cancellationSignal;
                    if (signal != null) {
                        signal.cancel();
                    }
                    authChannel.events.notifyLocked();
                    result.success(null);
                    break;
                }
                case "biometrics": {
                    // enabled is true only when the biometric record's deviceId equals the id of
                    // the stored session's device. areEqual returns false when there is no stored
                    // session or it has no device object.
                    Boolean biometricAvailable = authChannel.isBiometricAvailable();
                    Pair available = new Pair("available", biometricAvailable);
                    JSONObject biometricSession = authChannel.loadSession("biometric");
                    boolean enabled;
                    if (biometricSession == null) {
                        enabled = false;
                    } else {
                        String biometricDevice = biometricSession.optString("deviceId");
                        JSONObject storedSession = authChannel.getStoredSession();
                        JSONObject sessionDevice;
                        String currentDevice;
                        if (storedSession != null && (sessionDevice = storedSession.optJSONObject("device")) != null) {
                            currentDevice = sessionDevice.optString("id");
                        } else {
                            currentDevice = null;
                        }
                        enabled = Intrinsics.areEqual(biometricDevice, currentDevice);
                    }
                    Boolean enabledValue = enabled;
                    result.success(MapsKt.mapOf(available, new Pair("enabled", enabledValue)));
                    break;
                }
                case "enableBiometric": {
                    // Unlike unlockDevice, a missing pin is passed on as null.
                    authChannel.authenticateBiometric(true, (String) callRequest.argument("pin"), result);
                    break;
                }
                case "biometricUnlock": {
                    authChannel.authenticateBiometric(false, null, result);
                    break;
                }
                case "disableBiometric": {
                    // Removes only the biometric record; unlike clear and lock, it leaves
                    // requestCounter unchanged.
                    CancellationSignal biometricSignal = authChannel.cancellationSignal;
                    if (biometricSignal != null) {
                        biometricSignal.cancel();
                    }
                    authChannel.prefs.edit().remove("biometric").commit();
                    result.success(null);
                    break;
                }
                case "recovery": {
                    JSONObject recoverySession = authChannel.loadSession("recovery");
                    Map recovery;
                    if (recoverySession != null) {
                        // getString throws JSONException when id or receipt is absent;
                        // onMethodCall declares it and sends no answer on that path.
                        recovery = MapsKt.mapOf(new Pair("id", recoverySession.getString("id")), new Pair("receipt", recoverySession.getString("receipt")));
                    } else {
                        recovery = null;
                    }
                    result.success(recovery);
                    break;
                }
                case "saveRecovery": {
                    // The record keeps the current API base URI next to id and receipt.
                    // JSONObject.put with a null value removes the key, so a missing argument is
                    // simply absent from the saved record.
                    String recoveryServer = authChannel.getApiBaseUri().toString();
                    JSONObject recoverySession = new JSONObject().put("server", recoveryServer).put("id", callRequest.argument("id")).put("receipt", callRequest.argument("receipt"));
                    Intrinsics.checkNotNull(recoverySession);
                    authChannel.saveSession(recoverySession, "recovery");
                    result.success(null);
                    break;
                }
                case "clearRecovery": {
                    authChannel.prefs.edit().remove("recovery").commit();
                    result.success(null);
                    break;
                }
                default: {
                    result.notImplemented();
                    break;
                }
                }
            } else {
                // A call with a null method name also gets notImplemented.
                result.notImplemented();
            }
            break;
        }
        }
    }

    // Rethrows any throwable unchanged, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime.
        // The original throwable, checked or not, is thrown as is.
        throw (T) thrown;
    }
}
