// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): the camera device; binds use cases and hands them the frames a caller gives it.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private LifecycleOwner owner;
    private UseCaseGroup useCaseGroup;
    private Camera camera;
    private boolean frameOpen;

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new provider is made whenever the application context differs, while CameraX keeps one
        // provider per process.
        if (instance == null || instance.context != appContext) {
            instance = new ProcessCameraProvider(appContext);
        }
        return Futures.immediateFuture(instance);
    }

    /** The cameras of the device, as CameraManager lists them. */
    public List<CameraInfo> getAvailableCameraInfos() {
        List<CameraInfo> infos = new ArrayList<>();
        try {
            for (String id : cameraManager().getCameraIdList()) {
                infos.add(new CameraInfo(id));
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        return infos;
    }

    public synchronized void unbindAll() {
        owner = null;
        useCaseGroup = null;
        camera = null;
    }

    /**
     * Replaces any earlier binding and runs on any thread. CameraX requires the main thread and
     * adds use cases to those already bound to the same lifecycle.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCaseGroup group) {
        CameraInfo chosen = null;
        try {
            for (CameraInfo info : getAvailableCameraInfos()) {
                Integer facing = cameraManager().getCameraCharacteristics(info.cameraId).get(CameraCharacteristics.LENS_FACING);
                if (selector.cameraId != null ? selector.cameraId.equals(info.cameraId) : selector.lensFacing.equals(facing)) {
                    chosen = info;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        if (chosen == null) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        owner = lifecycleOwner;
        useCaseGroup = group;
        camera = new Camera(chosen, group);
        return camera;
    }

    /** The camera bound now, or null. A DESTROYED lifecycle unbinds it. */
    public synchronized Camera getBoundCamera() {
        // The lifecycle is checked only when this is called, where CameraX observes it and unbinds
        // at once.
        if (owner != null && owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            unbindAll();
        }
        return camera;
    }

    /**
     * A frame the camera captures goes to the bound ImageAnalysis while the lifecycle is at least STARTED and
     * the previous frame has been closed. Returns false when the frame is dropped.
     */
    public synchronized boolean deliverFrame(Image image) {
        // getBoundCamera and deliverFrame exist only in this stub. A frame arriving while the
        // previous one is still open is dropped here; CameraX's keep-only-latest strategy instead
        // holds the newest waiting frame and delivers it once the open one is closed.
        if (getBoundCamera() == null || frameOpen || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return false;
        }
        for (UseCase useCase : useCaseGroup.getUseCases()) {
            if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).analyze(new FrameProxy(image))) {
                frameOpen = true;
                return true;
            }
        }
        return false;
    }

    private CameraManager cameraManager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private class FrameProxy implements ImageProxy {
        private final Image image;

        FrameProxy(Image image) {
            this.image = image;
        }

        @Override
        public void close() {
            image.close();
            synchronized (ProcessCameraProvider.this) {
                frameOpen = false;
            }
        }

        @Override
        public Rect getCropRect() {
            return image.getCropRect();
        }

        @Override
        public int getFormat() {
            return image.getFormat();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            Image.Plane[] planes = image.getPlanes();
            PlaneProxy[] proxies = new PlaneProxy[planes.length];
            for (int i = 0; i < planes.length; i++) {
                final Image.Plane plane = planes[i];
                proxies[i] = new PlaneProxy() {
                    @Override
                    public ByteBuffer getBuffer() {
                        return plane.getBuffer();
                    }

                    @Override
                    public int getRowStride() {
                        return plane.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return plane.getPixelStride();
                    }
                };
            }
            return proxies;
        }

        @Override
        public Image getImage() {
            return image;
        }
    }
}
