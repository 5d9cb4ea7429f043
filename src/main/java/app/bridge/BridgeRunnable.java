/*
 * Provides one Runnable type whose run dispatches on kind to a small job against owner. The jobs
 * include opening, refreshing, reopening and closing camera devices, releasing outputs and
 * processors, and completing or cancelling futures. Others flush batched requests, deliver
 * registry entries, load emoji font metadata, send process lifecycle pause and stop events, and
 * perform engine and platform view tasks. Each kind casts owner to its own type, so kind and owner
 * must be paired at construction. An unlisted kind falls to the default, which raises the thread
 * priority to -3 and runs owner as a Runnable.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.camera2.CameraDevice;
import android.os.Trace;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.wallet.ConnectivityChannelHandler;

import camera.capture.PendingCapture;
import camera.compat.AvailabilityWrapper;
import camera.device.DeviceStateHolder;
import camera.effects.ReleasableProcessor;
import camera.impl.DeferredRelease;
import camera.impl.OutputHolder;
import camera.impl.PendingUpdate;
import camera.processing.OutputEntry;
import camera.processing.OutputMap;
import camera.processing.ReleasableNode;
import camera.processing.SurfaceOutputEntry;
import camera.session.CameraController;
import camera.session.CameraState;
import camera.session.OpenRetryCallback;
import camera.session.ReopenTask;
import camera.session.RequestBatcher;
import camera.session.SessionCallback;

import concurrent.CompleterFuture;
import concurrent.FutureCompleter;

import embedding.EngineHost;

import emoji.FontLoader;

import engine.EngineStartup;

import fonts.FontInfo;
import fonts.FontProviderHelper;

import io.flutter.plugin.platform.PlatformViewController;

import java.nio.MappedByteBuffer;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import kotlin.jvm.internal.Intrinsics;

import registry.Dispatcher;
import registry.Entry;
import registry.EntryKey;
import registry.Subscriber;

import scanner.ScannerState;

import state.StateHolder;

import support.Checks;
import support.FileMapping;
import support.LoadCallback;
import support.MetadataParser;

import tracing.TraceState;

import typeface.TypefaceHelper;

public final class BridgeRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public BridgeRunnable(int taskKind, Object taskOwner) {
        this.kind = taskKind;
        this.owner = taskOwner;
    }

    private final void stopSensors() {
        ScheduledAction exposureController = (ScheduledAction) this.owner;
        exposureController.perform();
    }

    /**
     * Kind 23 does nothing once the task is cancelled. Otherwise it checks that the camera is
     * still in a reopening state and opens it, forcing the open when the scheduler asks for it.
     */
    private final void closeDevice() {
        ReopenTask captureProcessor = (ReopenTask) this.owner;
        if (!captureProcessor.cancelled) {
            Checks.checkState(null, captureProcessor.scheduler.camera.state == CameraState.REOPENING || captureProcessor.scheduler.camera.state == CameraState.REOPENING_QUIRK);
            if (captureProcessor.scheduler.shouldForceOpen()) {
                captureProcessor.scheduler.camera.forceOpenDevice(true);
            } else {
                captureProcessor.scheduler.camera.openDevice(true);
            }
        }
    }

    /**
     * Kind 14 calls prepare first. Then, under the dispatcher lock, it delivers the entry for each
     * of the subscriber's keys, or for every entry when keys is null. Keys without an entry are
     * skipped, and delivery runs while the lock is held.
     */
    private final void applyMask() {
        Subscriber shaper = (Subscriber) this.owner;
        shaper.prepare();
        Dispatcher mask = shaper.registry;
        Set ids = shaper.keys;
        synchronized (mask.lock) {
            Set keys = ids == null ? mask.entries.keySet() : ids;
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                EntryKey id = (EntryKey) iterator.next();
                if (mask.entries.containsKey(id)) {
                    mask.deliver((Entry) mask.entries.get(id));
                }
            }
        }
    }

    /**
     * Kind 21 returns early when no callback is registered. The fetch and build run outside the
     * lock. A non-OK result code, a missing typeface or buffer, or any exception reaches onFailed,
     * and cleanUp runs after both outcomes.
     */
    private final void loadFonts() {
        FontLoader loader = (FontLoader) this.owner;
        synchronized (loader.lock) {
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontInfo request = loader.fetchFont();
            int code = request.resultCode;
            if (code == 2) {
                synchronized (loader.lock) {
                }
            }
            if (code != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + code + ")");
            }
            // Each Trace.beginSection is matched by an endSection in a finally, inner first, so
            // sections stay balanced when parsing throws.
            EmojiMetadata metadata;
            try {
                int trace = TraceState.level;
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontProviderHelper fontFamily = loader.fontHelper;
                Context context = loader.context;
                fontFamily.getClass();
                FontInfo[] entries = {request};
                Typeface typeface = TypefaceHelper.impl.createTypeface(context, entries, 0);
                MappedByteBuffer buffer = FileMapping.map(loader.context, request.uri);
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    metadata = new EmojiMetadata(typeface, MetadataParser.parse(buffer));
                } finally {
                    int innerTrace = TraceState.level;
                    Trace.endSection();
                }
            } finally {
                int outerTrace = TraceState.level;
                Trace.endSection();
            }
            // The callback is read again under the lock because it may have changed while the
            // fetch ran outside it.
            synchronized (loader.lock) {
                LoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(metadata);
                }
            }
            loader.cleanUp();
        } catch (Throwable failure) {
            synchronized (loader.lock) {
                LoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(failure);
                }
            }
            loader.cleanUp();
        }
    }

    private final void cancelTarget() {
        CompleterFuture future = (CompleterFuture) this.owner;
        future.cancel(true);
    }

    private final void closeStream() {
        SurfaceOutputEntry stream = (SurfaceOutputEntry) this.owner;
        stream.close();
    }

    /**
     * Kind 24 submits all pending requests in one call and empties the list even when submit
     * throws, so a failed batch is not resubmitted by the next flush.
     */
    private final void flushPending() {
        RequestBatcher request = (RequestBatcher) this.owner;
        synchronized (request.lock) {
            if (!request.pending.isEmpty()) {
                try {
                    request.submit(request.pending);
                } finally {
                    request.pending.clear();
                }
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
            CaptureStage captureNode = (CaptureStage) ((BridgeListener) this.owner).owner;
            captureNode.getClass();
            break;
        }
        case 1: {
            stopSensors();
            break;
        }
        case 2: {
            // Opens only from PENDING_OPEN or OPENING_WITH_ERROR; in any other state this run does
            // nothing.
            OpenRetryCallback device = (OpenRetryCallback) this.owner;
            if (device.camera.state == CameraState.PENDING_OPEN || device.camera.state == CameraState.OPENING_WITH_ERROR) {
                device.camera.openDevice(false);
            }
            break;
        }
        case 3: {
            DeviceStateHolder session = (DeviceStateHolder) this.owner;
            // The device is refreshed only when the camera is OPENED.
            if (((CameraController) session.camera).state == CameraState.OPENED) {
                ((CameraController) session.camera).refreshDevice();
            }
            break;
        }
        case 4: {
            cancelTarget();
            break;
        }
        case 5: {
            ((FutureCompleter) this.owner).set(null);
            break;
        }
        case 6: {
            ((ScheduledFuture) this.owner).cancel(true);
            break;
        }
        case 7: {
            closeStream();
            break;
        }
        case 8: {
            ReleasableNode writer = (ReleasableNode) this.owner;
            // The flag is set before releaseIfDone so that call sees the release request; kind 12
            // below does the same for a processor.
            writer.releaseRequested = true;
            writer.releaseIfDone();
            break;
        }
        case 9: {
            ((DeferredRelease) this.owner).release();
            break;
        }
        case 10: {
            ((PendingUpdate) this.owner).apply();
            break;
        }
        case 11: {
            AbstractMap streams = (OutputMap) ((CaptureStage) this.owner).outputs;
            // Outputs may be null; otherwise every output entry in the map is released. Kind 13
            // does the same for an OutputHolder.
            if (streams != null) {
                for (OutputEntry stream : (Collection<OutputEntry>) streams.values()) {
                    stream.release();
                }
            }
            break;
        }
        case 12: {
            ReleasableProcessor writer = (ReleasableProcessor) this.owner;
            writer.releaseRequested = true;
            writer.releaseIfDone();
            break;
        }
        case 13: {
            AbstractMap streams = (OutputMap) ((OutputHolder) this.owner).outputs;
            if (streams != null) {
                for (OutputEntry stream : (Collection<OutputEntry>) streams.values()) {
                    stream.release();
                }
            }
            break;
        }
        case 14: {
            applyMask();
            break;
        }
        case 15: {
            ConnectivityChannelHandler handler = (ConnectivityChannelHandler) this.owner;
            handler.emitStatus(handler.currentStatus());
            break;
        }
        case 16: {
            StateHolder store = (StateHolder) this.owner;
            store.getClass();
            break;
        }
        case 17: {
            ((ScannerState) this.owner).locked = false;
            break;
        }
        case 18: {
            ProcessLifecycleOwner dispatcher = (ProcessLifecycleOwner) this.owner;
            Intrinsics.checkNotNullParameter(dispatcher, "this$0");
            // With resumedCounter 0 and startedCounter 0, both ON_PAUSE and ON_STOP are sent. With
            // resumedCounter 0 and startedCounter 1, only ON_PAUSE is sent.
            int foregroundCount = dispatcher.resumedCounter;
            LifecycleRegistry registry = dispatcher.registry;
            // The pause check runs first because it can set pauseSent, which the stop check reads.
            // Swapping them would skip ON_STOP in the same run.
            if (foregroundCount == 0) {
                dispatcher.pauseSent = true;
                registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }
            if (dispatcher.startedCounter == 0 && dispatcher.pauseSent) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                dispatcher.stopSent = true;
            }
            break;
        }
        case 19: {
            ((EngineHost) ((EngineStartup) this.owner).host).flutterJni.prefetchDefaultFontManager();
            break;
        }
        case 20: {
            ((PlatformViewController) this.owner).setVisible(false);
            break;
        }
        case 21: {
            loadFonts();
            break;
        }
        case 22: {
            ((CameraDevice) this.owner).close();
            break;
        }
        case 23: {
            closeDevice();
            break;
        }
        case 24: {
            flushPending();
            break;
        }
        case 25: {
            // Walks the set in insertion order, and each callback dispatches with itself as the
            // argument.
            for (SessionCallback reporter : (LinkedHashSet<SessionCallback>) this.owner) {
                reporter.getClass();
                reporter.dispatch(reporter);
            }
            break;
        }
        case 26: {
            ((AvailabilityWrapper) this.owner).callback.onCameraAccessPrioritiesChanged();
            break;
        }
        case 27: {
            PendingCapture source = (PendingCapture) this.owner;
            FutureCompleter completer = source.completer;
            // The completer is set once and then cleared, so running this task again does nothing.
            if (completer != null) {
                completer.set(null);
                source.completer = null;
                break;
            }
            break;
        }
        default: {
            // On Android a negative value means higher priority; it applies to the thread running
            // this task before owner runs.
            android.os.Process.setThreadPriority(-3);
            ((Runnable) this.owner).run();
            break;
        }
        }
    }
}
