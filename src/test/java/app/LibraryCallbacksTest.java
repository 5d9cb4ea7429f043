/*
 * Calls the callback classes bundled from libraries directly, the way their own library would, and
 * checks the side effects on small model objects. BridgeAdapter and BridgeRunnable take an integer
 * kind plus a target, and the kind selects what is done to that target. FutureAdapter.getFuture
 * attaches a completer through an adapter and returns the CompleterFuture it completes. The tests
 * cover the emoji font loader, camera shutdown and image routing, completer attachment, runnables
 * for camera state, registry, lifecycle, engine, scanner and key events, the priority mapping, and
 * screen capture to PNG.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.bridge.BridgeAdapter;
import app.bridge.BridgeListener;
import app.bridge.BridgeRunnable;
import app.bridge.CaptureStage;
import app.bridge.EmojiMetadata;
import app.bridge.KeyEventResponder;
import app.bridge.ScheduledAction;
import app.priority.PriorityMapping;
import app.screenshot.PixelCopyListener;
import app.screenshot.ScreenCaptureTask;
import app.view.CapturableView;
import app.wallet.AccountTask;
import app.wallet.SessionAuthTask;


import camera.capture.PendingCapture;
import camera.compat.AvailabilityWrapper;
import camera.compat.CaptureCallbackWrapper;
import camera.core.AnalyzedFrame;
import camera.core.CameraRuntime;
import camera.core.CameraUseCase;
import camera.core.ImageFrame;
import camera.core.MetadataReader;
import camera.device.DeviceStateHolder;
import camera.group.TaggedCaptureResult;
import camera.group.UseCaseSet;
import camera.impl.CameraRegistry;
import camera.impl.CaptureListener;
import camera.impl.CaptureResultData;
import camera.impl.DeferredRelease;
import camera.impl.ImageSource;
import camera.impl.PendingUpdate;
import camera.impl.ReleasableCamera;
import camera.impl.SessionSettings;
import camera.processing.OutputEntry;
import camera.processing.OutputMap;
import camera.processing.PendingResult;
import camera.processing.ReleasableNode;
import camera.processing.SurfaceOutputEntry;
import camera.session.AvailabilityMonitor;
import camera.session.CameraController;
import camera.session.CameraState;
import camera.session.OpenRetryCallback;
import camera.session.ReopenTask;
import camera.session.RequestBatcher;
import camera.session.RequestCompletion;
import camera.session.SessionCallback;
import camera.session.SessionController;
import camera.session.ZslControl;

import cleanup.ClosableResource;

import concurrent.CompleterFuture;
import concurrent.FutureCompleter;

import embedding.EngineHost;

import engine.EngineStartup;

import functions.ValueFunction;

import com.google.android.datatransport.Priority;

import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;
import io.flutter.plugin.platform.PlatformViewController;

import registry.Dispatcher;
import registry.Entry;
import registry.EntryKey;
import registry.Subscriber;

import scanner.ErrorHandler;
import scanner.FrameHandler;
import scanner.ScannerState;
import scanner.SuccessHandler;

import support.ExecutorProvider;
import support.FutureAdapter;

import tasks.PendingTask;

import emoji.FontLoader;

import fonts.FontInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import support.LoadCallback;

/** The callbacks of the bundled libraries, each called as its library would call it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallbacksTest {
    /**
     * Records the loader's outcome in order, the metadata object on success or the failure message
     * otherwise, so one list shows which path ran.
     */
    static final class Outcome implements LoadCallback {
        final List<Object> seen = new ArrayList<>();
        @Override public void onLoaded(EmojiMetadata metadata) { seen.add(metadata); }
        @Override public void onFailed(Throwable failure) { seen.add(failure.getMessage()); }
    }

    /**
     * Runs the loader synchronously through BridgeRunnable kind 21 and checks that it cleaned up
     * whichever way it ended; resultCode is the fetch result, where 1 gives the not-OK failure.
     */
    Outcome load(Uri uri, int resultCode) {
        Outcome outcome = new Outcome();
        FontLoader loader = new FontLoader(RuntimeEnvironment.getApplication(), new FontInfo(uri, resultCode), outcome);
        new BridgeRunnable(21, loader).run();
        assertTrue(loader.cleanedUp);
        return outcome;
    }

    @Test
    public void emojiFontLoad() throws Exception {
        File font = File.createTempFile("emoji", ".ttf");
        Files.write(font.toPath(), new byte[]{0, 1, 0, 0, 0, 3, 0, 32, 0, 1, 0, 1});
        // The readable file with result 0 yields metadata with a parsed count of 3; the same file
        // with result 1 fails with the code in the message, and a missing file fails when opening.
        Object loaded = load(Uri.fromFile(font), 0).seen.get(0);
        assertEquals(3, ((EmojiMetadata) loaded).parsed);
        assertEquals(List.of("fetchFonts result is not OK. (1)"), load(Uri.fromFile(font), 1).seen);
        assertEquals(List.of("Unable to open file."), load(Uri.fromFile(new File(font + ".missing")), 0).seen);
    }

    @Test
    public void cameraShutdownReleasesEveryCameraThenCompletes() {
        // Two cameras are registered, under "0" and "1", so shutdown has two releases to wait for.
        CameraRegistry registry = new CameraRegistry();
        ReleasableCamera back = new ReleasableCamera();
        ReleasableCamera front = new ReleasableCamera();
        registry.cameras.put("0", back);
        registry.cameras.put("1", front);
        CameraRuntime runtime = new CameraRuntime(registry, ExecutorProvider.directExecutor());
        // Kind 0 on a CameraRuntime starts shutdown at once: the lifecycle handler is stopped, the
        // registry emptied and each camera released once.
        CompleterFuture shutdown = FutureAdapter.getFuture(new BridgeAdapter(0, runtime));
        assertTrue(runtime.lifecycleHandler.stopped);
        assertTrue(registry.cameras.isEmpty());
        assertEquals(List.of(1, 1), List.of(back.releaseCount, front.releaseCount));
        // The shutdown future stays pending after only the first release completes and is done
        // only once both release completers are set.
        back.releaseCompleter.set(null);
        assertFalse(shutdown.done);
        front.releaseCompleter.set(null);
        assertTrue(shutdown.done);
        // A second shutdown is done immediately and does not release the cameras again, so the
        // release count stays at 1.
        assertTrue(FutureAdapter.getFuture(new BridgeAdapter(0, runtime)).done);
        assertEquals(1, back.releaseCount);
    }

    @Test
    public void imagesAndCaptureResultsAreRouted() {
        ImageSource source = new ImageSource();
        ImageFrame old = new ImageFrame(1);
        ImageFrame newest = new ImageFrame(2);
        source.queue.add(old);
        source.queue.add(newest);
        ZslControl zsl = new ZslControl();
        // Kind 17 on the ZslControl keeps only the newest queued frame and closes the older one,
        // leaving frame 2 at the head of its buffer.
        new BridgeAdapter(17, zsl).onImageAvailable(source);
        assertTrue(old.closed);
        assertSame(newest, zsl.imageBuffer.frames.peek());
        ImageFrame stray = new ImageFrame(3);
        source.queue.add(stray);
        // Kind 0 on a CaptureStage closes the acquired image instead of keeping it.
        new BridgeAdapter(0, new CaptureStage()).onImageAvailable(source);
        assertTrue(stray.closed);
        MetadataReader reader = new MetadataReader();
        ImageFrame image = new ImageFrame(7);
        source.queue.add(image);
        // Kind 4 acquires the image into the reader; BridgeListener kind 2 then matches it with
        // the capture result carrying the same id, 7.
        new BridgeAdapter(4, reader).onImageAvailable(source);
        assertEquals(1, reader.acquiredCount);
        new BridgeListener(2, reader).onCaptureCompleted(0, new CaptureResultData(7));
        assertEquals(List.of(image), reader.matched);
        reader.closed = true;
        // Once the reader is closed, a result with id 8 is dropped instead of queued, so
        // pendingInfos stays empty.
        new BridgeListener(2, reader).onCaptureCompleted(0, new CaptureResultData(8));
        assertTrue(reader.pendingInfos.isEmpty());
        UseCaseSet useCases = new UseCaseSet();
        SessionSettings settings = new SessionSettings();
        settings.captureConfig.tags = "preview";
        List<CaptureResultData> results = new ArrayList<>();
        settings.captureConfig.callbacks.add(new CaptureListener() {
            @Override public void onCaptureCompleted(int session, CaptureResultData result) { results.add(result); }
        });
        useCases.useCases.add(new CameraUseCase(settings));
        // The single-argument BridgeListener forwards to each use case's capture callbacks,
        // wrapping the result in a TaggedCaptureResult with the session's tags while keeping
        // capture id 9.
        new BridgeListener(useCases).onCaptureCompleted(0, new CaptureResultData(9));
        assertEquals("preview", ((TaggedCaptureResult) results.get(0)).tags);
        assertEquals(9, results.get(0).captureId());
    }

    @Test
    public void completersAreAttachedByKind() {
        PendingResult pending = new PendingResult();
        // Kind 2 stores the completer in the PendingResult for a later completion.
        FutureAdapter.getFuture(new BridgeAdapter(2, pending));
        assertTrue(pending.completer != null);
        SurfaceOutputEntry surface = new SurfaceOutputEntry();
        // Kind 3 hands the future to the surface entry, and BridgeRunnable kind 7 on that same
        // entry completes it.
        CompleterFuture closed = FutureAdapter.getFuture(new BridgeAdapter(3, surface));
        new BridgeRunnable(7, surface).run();
        assertTrue(closed.done);
        // Kind 14 on a SessionController with a direct executor returns a future that is already
        // done.
        assertTrue(FutureAdapter.getFuture(new BridgeAdapter(14, new SessionController(ExecutorProvider.directExecutor()))).done);
        AvailabilityMonitor monitor = new AvailabilityMonitor(ExecutorProvider.directExecutor());
        monitor.available = "1";
        // Kind 16 completes with the monitor's current available value, here "1".
        assertEquals("1", FutureAdapter.getFuture(new BridgeAdapter(16, monitor)).value);
        RequestCompletion request = new RequestCompletion();
        // attachCompleter returns a label built from the request's toString.
        assertEquals("RequestCompleteListener[" + request + "]", new BridgeAdapter(18, request).attachCompleter(new FutureCompleter(new CompleterFuture())));
        PendingCapture capture = new PendingCapture();
        CompleterFuture captured = FutureAdapter.getFuture(new BridgeAdapter(2, new PendingResult()));
        capture.completer = new FutureCompleter(captured);
        // Kind 27 completes the capture's completer and then sets the field to null.
        new BridgeRunnable(27, capture).run();
        assertTrue(captured.done);
        assertNull(capture.completer);
    }

    @Test
    public void listenerKindsHandOnToTheirOwners() {
        List<Object> seen = new ArrayList<>();
        // Each adapter passes its argument on to the wrapped handler; the error path ends up with
        // the text "java.lang.IllegalStateException", the exception having no message.
        new BridgeAdapter(8, (SuccessHandler) seen::add).onSuccess("code");
        new BridgeAdapter(9, (ValueFunction) value -> seen.add("f:" + value)).onSuccess("x");
        new BridgeAdapter(0, (ErrorHandler) seen::add).onFailure(new IllegalStateException());
        new BridgeAdapter(0, (ClosableResource) () -> seen.add("closed")).onComplete(new PendingTask());
        AnalyzedFrame frame = new AnalyzedFrame();
        new BridgeAdapter(0, (FrameHandler) seen::add).analyze(frame);
        BridgeAdapter responder = new BridgeAdapter(0, (KeyEventResponder) seen::add);
        // Wrapping the responder adapter once more turns a reply object into a boolean: handled
        // true gives true, and a reply without the key gives false.
        new BridgeAdapter(0, responder).reply(new JSONObject(java.util.Map.of("handled", true)));
        new BridgeAdapter(0, responder).reply(new JSONObject());
        assertEquals(List.of("code", "f:x", "java.lang.IllegalStateException", "closed", frame, true, false), seen);
    }

    @Test
    public void cameraStateRunnables() {
        CameraController camera = new CameraController();
        // Before the camera is opened a kind-3 refresh does nothing; after kind 2 opens it, the
        // same refresh is counted once.
        new BridgeRunnable(3, new DeviceStateHolder(camera)).run();
        assertEquals(0, camera.refreshCount);
        new BridgeRunnable(2, new OpenRetryCallback(camera)).run();
        assertEquals(CameraState.OPENED, camera.state);
        new BridgeRunnable(3, new DeviceStateHolder(camera)).run();
        assertEquals(1, camera.refreshCount);
        ReopenTask reopen = new ReopenTask(new ReopenTask.Scheduler(camera));
        // Kind 23 throws IllegalStateException unless the camera is in a reopening state;
        // returning normally fails the test.
        try {
            new BridgeRunnable(23, reopen).run();
            throw new AssertionError("reopen outside a reopening state");
        } catch (IllegalStateException expected) {
        }
        camera.state = CameraState.REOPENING_QUIRK;
        reopen.scheduler.forceOpen = true;
        // In REOPENING_QUIRK with forceOpen set, the reopen forces the camera open.
        new BridgeRunnable(23, reopen).run();
        assertTrue(camera.forced);
        RequestBatcher batcher = new RequestBatcher();
        batcher.pending.add("a");
        batcher.pending.add("b");
        // Kind 24 submits every pending request as one batch; the second run finds nothing pending
        // and submits nothing, leaving the single batch [a, b].
        new BridgeRunnable(24, batcher).run();
        new BridgeRunnable(24, batcher).run();
        assertEquals(List.of(List.of("a", "b")), batcher.submitted);
        ReleasableNode node = new ReleasableNode();
        node.inFlight = 1;
        // Kind 8 releases the node only once nothing is in flight.
        new BridgeRunnable(8, node).run();
        assertFalse(node.released);
        node.inFlight = 0;
        new BridgeRunnable(8, node).run();
        assertTrue(node.released);
        CaptureStage stage = new CaptureStage();
        // Kind 11 with no output map yet must not fail; once a map exists its entries are
        // released.
        new BridgeRunnable(11, stage).run();
        stage.outputs = new OutputMap();
        stage.outputs.put("jpeg", new OutputEntry());
        new BridgeRunnable(11, stage).run();
        assertTrue(stage.outputs.get("jpeg").released);
    }

    @Test
    public void registryLifecycleEngineAndPriorityRunnables() {
        Dispatcher registry = new Dispatcher();
        EntryKey present = new EntryKey();
        Entry entry = new Entry();
        registry.entries.put(present, entry);
        registry.entries.put(new EntryKey(), new Entry());
        // Kind 14 delivers only entries whose keys are registered: one of the two given keys is
        // present, so one entry is delivered.
        new BridgeRunnable(14, new Subscriber(registry, java.util.Set.of(present, new EntryKey()))).run();
        assertEquals(List.of(entry), registry.delivered);
        // A null key set delivers all registered entries, adding both for a total of 3.
        new BridgeRunnable(14, new Subscriber(registry, null)).run();
        assertEquals(3, registry.delivered.size());
        ProcessLifecycleOwner process = new ProcessLifecycleOwner();
        // In both runs ON_PAUSE is dispatched; ON_STOP follows only when startedCounter is 0.
        process.startedCounter = 1;
        new BridgeRunnable(18, process).run();
        assertEquals(List.of(Lifecycle.Event.ON_PAUSE), process.registry.events);
        process.startedCounter = 0;
        new BridgeRunnable(18, process).run();
        assertEquals(List.of(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), process.registry.events);
        EngineHost engine = new EngineHost();
        // Kind 19 prefetches the engine's font manager through its flutterJni holder.
        new BridgeRunnable(19, new EngineStartup(engine)).run();
        assertTrue(engine.flutterJni.fontManagerPrefetched);
        PlatformViewController platformView = new PlatformViewController();
        // Kind 20 leaves the platform view not visible.
        new BridgeRunnable(20, platformView).run();
        assertEquals(false, platformView.visible);
        ScannerState scanner = new ScannerState();
        scanner.locked = true;
        // Kind 17 clears the scanner's locked flag.
        new BridgeRunnable(17, scanner).run();
        assertFalse(scanner.locked);
        List<String> ran = new ArrayList<>();
        // Kind 99 with a plain Runnable just runs it.
        new BridgeRunnable(99, (Runnable) () -> ran.add("task")).run();
        assertEquals(List.of("task"), ran);
        KeyEmbedderResponder keys = new KeyEmbedderResponder();
        KeyEvent event = new KeyEvent(1234L, 1234L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // The first event recorded by the responder is expected to start with 0, then the key
        // pair's value, 42 and the event time 1234, in that order.
        new SessionAuthTask(keys, new KeyboardMap.KeyPair(0x70004L), 42L, event, 3).run();
        assertEquals(List.of(0L, 0x70004L, 42L, 1234L), List.of(keys.events.get(0)[0], keys.events.get(0)[1], keys.events.get(0)[2], keys.events.get(0)[3]));
    }

    @Test
    public void delegatingRunnablesAndTheLostBuffer() {
        List<Object> seen = new ArrayList<>();
        // Kind 1 performs the scheduled action, kind 4 cancels the future, kind 5 sets the
        // completer's future without cancelling it, kind 9 releases and kind 10 applies the
        // update, as the assertions at the end check.
        new BridgeRunnable(1, (ScheduledAction) () -> seen.add("perform")).run();
        CompleterFuture cancelled = new CompleterFuture();
        new BridgeRunnable(4, cancelled).run();
        CompleterFuture set = new CompleterFuture();
        new BridgeRunnable(5, new FutureCompleter(set)).run();
        DeferredRelease release = new DeferredRelease();
        new BridgeRunnable(9, release).run();
        PendingUpdate update = new PendingUpdate();
        new BridgeRunnable(10, update).run();
        SessionCallback first = new SessionCallback();
        SessionCallback second = new SessionCallback();
        // Kind 25 dispatches to each callback in the set exactly once.
        new BridgeRunnable(25, new java.util.LinkedHashSet<>(List.of(first, second))).run();
        // Kind 26 forwards an access-priorities change to the wrapped availability callback.
        new BridgeRunnable(26, new AvailabilityWrapper(new CameraManager.AvailabilityCallback() {
            @Override public void onCameraAccessPrioritiesChanged() { seen.add("priorities"); }
        })).run();
        // AccountTask forwards a lost buffer to the wrapped capture callback, passing its frame
        // number 77 through.
        new AccountTask(new CaptureCallbackWrapper(new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frame) { seen.add(frame); }
        }), null, null, null, 77L).run();
        assertEquals(List.of("perform", "priorities", 77L), seen);
        assertTrue(cancelled.cancelled && set.done && !set.cancelled && release.released && update.applied);
        assertEquals(List.of(1, 1), List.of(first.dispatched, second.dispatched));
    }

    @Test
    public void priorityMappingBothWays() {
        // Every priority survives a round trip through its integer value, so toValue and fromValue
        // are inverse for all known priorities.
        for (Priority priority : Priority.values()) {
            assertSame(priority, PriorityMapping.fromValue(PriorityMapping.toValue(priority)));
        }
        assertEquals(2, PriorityMapping.toValue(Priority.HIGHEST));
        try {
            // A value with no priority throws IllegalArgumentException naming the value; below, a
            // null priority throws IllegalStateException instead.
            PriorityMapping.fromValue(9);
            throw new AssertionError();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown Priority for value 9", e.getMessage());
        }
        try {
            PriorityMapping.toValue(null);
            throw new AssertionError();
        } catch (IllegalStateException e) {
            assertEquals("PriorityMapping is missing known Priority value null", e.getMessage());
        }
    }

    @Test
    public void screenCaptureGivesPngBytesOrNamesTheCopyResult() {
        Channels app = new Channels();
        CapturableView view = new CapturableView(app.activity);
        view.setBackgroundColor(0xff2e7d32);
        // The view is given a 40 by 30 layout and the looper idled, so it has a size before the
        // capture.
        app.activity.setContentView(view, new android.view.ViewGroup.LayoutParams(40, 30));
        shadowOf(Looper.getMainLooper()).idle();
        Channels.Reply png = new Channels.Reply();
        Handler main = new Handler(Looper.getMainLooper());
        new ScreenCaptureTask(true, view, png, main, main, 0).run();
        // Unpausing the choreographer lets frame callbacks run while await idles the main looper,
        // which the capture needs to deliver its bytes.
        ShadowChoreographer.setPaused(false);
        byte[] bytes = (byte[]) png.await().value;
        // The first two bytes are checked against the start of the PNG signature, 0x89 followed by
        // 'P'.
        assertEquals(0x89, bytes[0] & 0xff);
        assertEquals('P', bytes[1]);
        Channels.Reply failed = new Channels.Reply();
        // A non-zero copy result is answered with an error whose message carries that number.
        new PixelCopyListener(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888), failed).onPixelCopyFinished(2);
        assertEquals("PixelCopy failed with result 2.", failed.await().message);
    }
}
