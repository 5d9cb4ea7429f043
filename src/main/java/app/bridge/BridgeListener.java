/*
 * Handles capture callbacks according to kind. Kind 1 forwards a completed capture to every
 * capture callback of every use case in a weakly held UseCaseSet, and kind 2 records the result in
 * a MetadataReader and tries to match it with images. Kind 0 reacts only to cancellation, by
 * posting a kind-0 BridgeRunnable to the main executor. Any other kind does nothing in either
 * callback.
 */
package app.bridge;

import camera.core.CameraUseCase;
import camera.core.MetadataReader;
import camera.group.TaggedCaptureResult;
import camera.group.UseCaseSet;
import camera.impl.CaptureListener;
import camera.impl.CaptureResultData;
import camera.impl.SessionSettings;
import camera.metadata.CaptureResultInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import support.ExecutorProvider;

public final class BridgeListener extends CaptureListener {
    public final int kind;
    public final Object owner;

    public BridgeListener(int callbackKind, Object callbackOwner) {
        this.kind = callbackKind;
        this.owner = callbackOwner;
    }

    @Override
    public void onCaptureCompleted(int sessionIndex, CaptureResultData cameraCaptureSession) {
        switch (this.kind) {
        case 1: {
            // Held weakly so this listener does not keep the set alive; after it is collected,
            // completions are dropped.
            UseCaseSet provider = (UseCaseSet) ((WeakReference) this.owner).get();
            if (provider != null) {
                for (CameraUseCase useCase : (HashSet<CameraUseCase>) provider.useCases) {
                    SessionSettings inputPair = useCase.sessionConfig;
                    for (CaptureListener callback : (List<CaptureListener>) inputPair.captureConfig.callbacks) {
                        // Each callback gets the result wrapped with its own config's tags and -1
                        // as the third argument.
                        TaggedCaptureResult result = new TaggedCaptureResult(cameraCaptureSession, inputPair.captureConfig.tags, -1L);
                        callback.onCaptureCompleted(sessionIndex, result);
                    }
                }
            }
            break;
        }
        case 2: {
            MetadataReader session = (MetadataReader) this.owner;
            synchronized (session.lock) {
                // Results arriving after the reader is closed are ignored. The rest are keyed by
                // capture id before matchImages runs.
                if (!session.closed) {
                    session.pendingInfos.put(cameraCaptureSession.captureId(), new CaptureResultInfo(cameraCaptureSession));
                    session.matchImages();
                }
            }
            break;
        }
        case 0: {
            break;
        }
        }
    }

    @Override
    public void onCaptureCancelled(int sessionIndex) {
        switch (this.kind) {
        case 0: {
            ExecutorProvider.mainExecutor().execute(new BridgeRunnable(0, this));
            break;
        }
        case 2: {
            break;
        }
        case 1: {
            break;
        }
        }
    }

    /**
     * Creates kind 1 with the WeakReference that case 1 casts owner to; the general constructor
     * with kind 1 would need a WeakReference passed in.
     */
    public BridgeListener(UseCaseSet provider) {
        this.kind = 1;
        this.owner = new WeakReference(provider);
    }
}
