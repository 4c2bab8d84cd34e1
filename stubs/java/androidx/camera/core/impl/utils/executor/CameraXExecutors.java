// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): the executor that runs callbacks on the main thread.
package androidx.camera.core.impl.utils.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class CameraXExecutors {
    public static Executor mainThreadExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
