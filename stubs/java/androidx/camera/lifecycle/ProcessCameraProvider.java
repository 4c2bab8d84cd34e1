// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): binds use cases to the device's back or front camera while a lifecycle lives.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.CameraInternal;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final CameraInternal back = new CameraInternal(CameraSelector.LENS_FACING_BACK);
    private final CameraInternal front = new CameraInternal(CameraSelector.LENS_FACING_FRONT);
    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Any selector not asking for the back lens gets the front camera in this stub; CameraX
        // throws IllegalArgumentException when no camera matches the selector.
        CameraInternal camera = selector.getLensFacing() == CameraSelector.LENS_FACING_BACK ? back : front;
        for (UseCase useCase : useCases) {
            useCase.bindToCamera(camera);
            bound.add(useCase);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // Only destruction unbinds in this stub; CameraX also detaches the use cases from the
            // camera when the lifecycle stops and reattaches them when it starts.
            if (event == Lifecycle.Event.ON_DESTROY) unbind(Arrays.asList(useCases));
        });
        return camera;
    }

    public void unbindAll() {
        unbind(new ArrayList<>(bound));
    }

    private void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) useCase.bindToCamera(null);
        }
        for (CameraInternal camera : new CameraInternal[]{back, front}) {
            boolean inUse = false;
            for (UseCase useCase : bound) inUse |= useCase.getCamera() == camera;
            if (!inUse) camera.close();
        }
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        return Arrays.asList(back, front);
    }
}
